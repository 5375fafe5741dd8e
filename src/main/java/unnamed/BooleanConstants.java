/*
 * Shared Boolean instances that Expression uses for decoded boolean literals.
 */
package unnamed;

public interface BooleanConstants
{
	public static final Boolean trueValue = Boolean.TRUE;
	public static final Boolean falseValue = Boolean.FALSE;
}
