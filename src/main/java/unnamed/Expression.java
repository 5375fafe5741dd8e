/*
 * Decodes a compact binary expression tree and evaluates it against chained Scope tables. read
 * loads a string table and then calls readNode, which builds nodes recursively and reads counts,
 * indexes and integers as 7-bit varints. eval walks lists by their head symbol: it calls a
 * ScriptFunction, binds a Closure's parameters, or jumps into a bound Expression.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class Expression
{
	/**
	 * Any read failure, including a truncated stream, is swallowed and returns null.
	 */
	public static final Expression read(InputStream in)
	{
		try
		{
			DataInputStream dis = new DataInputStream(in);
			int size = dis.readShort();
			String[] names = new String[size];
			int i = 0;
			if (i < size)
				do
					names[i] = dis.readUTF();
				while (++i < size);
			Expression expression;
			(expression = new Expression()).readNode(dis, names);
			dis.close();
			
			return expression;
		}
		catch(Exception _e)
		{
		}
		return null;
	}
	
	private final void readNode(DataInputStream dis, String[] names) throws IOException
	{
		// Type 1 is a list, 2 a symbol and 3 a string (both indexes into names), 4 an integer and
		// 5 a boolean; any other byte leaves value null.
		type = dis.readByte();
		switch (type)
		{
			default:
				return;
			case 1:
				int size = readVarInt(dis);
				Expression[] args = new Expression[size];
				int i = 0;
				if (i < size)
					do
					{
						(args[i] = new Expression()).readNode(dis, names);
					} while (++i < size);
				value = args;
				break;
			case 2:
				value = names[readVarInt(dis)];
				break;
			case 3:
				value = names[readVarInt(dis)];
				break;
			case 4:
				value = new Integer(readVarInt(dis));
				break;
			case 5:
				value = dis.readBoolean() ? BooleanConstants.trueValue : BooleanConstants.falseValue;
				break;
		}
	}
	
	/**
	 * The value is read as big-endian 7-bit groups, and a set high bit means more bytes follow:
	 * 0x81 then 0x05 give 1 << 7 | 5 = 133.
	 */
	private static int readVarInt(DataInputStream dis) throws IOException
	{
		int result = 0;
		
		int i;
		do
		{
			i = dis.readUnsignedByte();
			result = result << 7 | i & 127;
		} while ((i & 128) != 0);
		
		return result;
	}
	
	public final String getString()
	{
		return (String) value;
	}
	
	public final Expression[] getArray()
	{
		return (Expression[]) value;
	}
	
	/**
	 * Entering a Closure or bound Expression replaces expression and scope and loops instead of
	 * recursing, so those calls don't deepen the Java stack.
	 */
	public final Object eval(Scope scope)
	{
		Expression expression = this;
		for(;;)
			switch (expression.type)
			{
			case 0:
				return null;
			case 1:
				Expression[] array = (Expression[]) expression.value;
				if (array.length == 0)
					throw new RuntimeException("empty parenthesis");
				
				int n;
				switch ((expression = array[0]).type)
				{
				// A list headed by a list is a sequence: every element must be a list, each is
				// evaluated in order, and the last result is returned.
				case 1:
					Object result = expression.eval(scope);
					n = array.length;
					for (int i = 1; i < n; i++)
					{
						if ((expression = array[i]).type != 1)
							throw new RuntimeException("non-parenthesis element in sequence");
						result = expression.eval(scope);
					}
					return result;
				case 2:
					Object o = scope.get((String) expression.value);
					if (o == null)
						return null;
					else if (o instanceof Closure)
					{
						Closure c = (Closure) o;
						// arguments are evaluated in the caller's scope
						Scope inner = new Scope(scope);
						n = c.params.length;
						// params[0] is skipped, matching array[0] as the called name; a call with
						// fewer arguments than params throws an index exception.
						for (int i = 1; i < n; i++)
							inner.set((String) (expression = c.params[i]).value, array[i].eval(scope));
						scope = inner;
						
						expression = c;
						continue;
					}
					else if(o instanceof Expression)
					{
						expression = (Expression)o;
						continue;
					}
					// A ScriptFunction gets the unevaluated list including its head; any other
					// bound value is returned as is, with its arguments ignored.
					if(o instanceof ScriptFunction)
						return ((ScriptFunction) o).call(scope, array);
					return o;
				default: throw new RuntimeException("illegal first element in parenthesis");
				}
			case 2: return scope.get((String) expression.value);
			case 3:
			case 4:
			case 5:
				return expression.value;
			default:
				throw new RuntimeException("unknown type");
			}
	}
	
	public final String evalString(Scope scope)
	{
		switch (type)
		{
			case 0:
				return "null";
			case 1:
			case 2:
				return String.valueOf(eval(scope));
			case 3:
			case 4:
			case 5:
				return value.toString();
			default:
				throw new RuntimeException("unknown type");
		}
	}
	
	public final int evalInt(Scope scope)
	{
		switch (type)
		{
			case 0:
				return 0;
			case 1:
			case 2:
				return ((Integer) eval(scope)).intValue();
			case 3:
				// A string literal is parsed as a number, so non-numeric text throws
				// NumberFormatException.
				return Integer.parseInt((String) value);
			case 4:
				return ((Integer) value).intValue();
			case 5:
				return ((Boolean) value).booleanValue() ? 1 : 0;
			default:
				throw new RuntimeException("unknown type");
		}
	}
	
	public final boolean evalBoolean(Scope scope)
	{
		switch (type)
		{
			case 0:
				return false;
			case 1:
			case 2:
				return ((Boolean) eval(scope)).booleanValue();
			// Strings and integers are false whatever their content.
			case 3: return false;
			case 4: return false;
			case 5:
				return ((Boolean) value).booleanValue();
			default:
				throw new RuntimeException("unknown type");
		}
	}
	
	/**
	 * The Closure takes this node's type and value so it evaluates as this body; paras[0] is never
	 * bound by eval.
	 */
	public final Expression withParams(Expression[] paras)
	{
		Closure c = new Closure(this);
		((Expression) c).type = type;
		((Expression) c).value = value;
		c.params = paras;
		
		return c;
	}
	
	private byte type = 0;
	private Object value = null;
}
