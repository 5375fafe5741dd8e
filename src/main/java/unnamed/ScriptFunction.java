/*
 * Native callback that eval invokes with the caller's scope and the call's unevaluated list.
 */
package unnamed;

public interface ScriptFunction
{
	public Object call(Scope scope, Expression args[]);
}
