/*
 * An Expression body with a parameter list, which Expression.eval binds to arguments when a symbol
 * naming it heads a list.
 */
package unnamed;

final class Closure extends Expression
{
	protected Expression[] params = null;
	
	Closure(Expression source)
	{
	}
}
