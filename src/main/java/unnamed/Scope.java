/*
 * Chained variable tables: get returns the first non-null value found walking outward, and define
 * always writes the root. set updates the nearest non-root scope already holding the name, or else
 * writes this scope.
 */
package unnamed;

import java.util.Hashtable;

public final class Scope
{
	public Scope(Scope _parent)
	{
		this.parent = _parent;
	}
	
	public final Object get(String name)
	{
		Scope s = this;
		Object value;
		for(;;)
		{
			value = s.vars.get(name);
			if(value != null)
				return value;
			
			if(s.parent == null)
				break;
			s = s.parent;
		}
		return null;
	}
	
	public final void set(String name, Object value)
	{
		Scope s = this;
		while(s.parent != null)
		{
			if(s.vars.containsKey(name))
			{
				s.vars.put(name, value);
				return;
			}
			s = s.parent;
		}
		vars.put(name, value);
	}
	
	public final void define(String name, Object value)
	{
		if (parent != null)
			parent.define(name, value);
		else
			vars.put(name, value);
	}
	
	private final Hashtable vars = new Hashtable();
	private final Scope parent;
}
