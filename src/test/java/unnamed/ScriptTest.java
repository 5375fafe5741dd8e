/*
 * Checks Expression.read on hand-built bytes and on text compiled by Fixtures.read, then evaluates
 * the results against the interpreter's root Scope or a Scope below it. The tests cover varint
 * decoding and rejected input, closure parameter binding, where set and define put their values,
 * and which bad forms throw.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;

import org.junit.Test;

/** The .b reader, closures and scopes, and the evaluator's error paths. */
public class ScriptTest {

    /**
     * Narrows each int to a byte, so a value above 127 such as 0x81 keeps its low eight bits; read
     * returns null for input it rejects.
     */
    private static Expression bytes(int... data) {
        byte[] b = new byte[data.length];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) data[i];
        }
        return Expression.read(new ByteArrayInputStream(b));
    }

    @Test
    public void readerDecodesVarIntsAndRejectsBrokenInput() {
        // Seven bits a byte, high bit set on every byte but the last, most significant first: 0x81
        // 0x05 is 1*128 + 5 = 133, and 0x82 0x80 0x01 is 2*16384 + 0*128 + 1 = 32769.
        assertEquals(133, bytes(0, 0, 4, 0x81, 0x05).evalInt(null));
        assertEquals(32769, bytes(0, 0, 4, 0x82, 0x80, 0x01).evalInt(null));
        assertEquals("b", bytes(0, 2, 0, 1, 'a', 0, 1, 'b', 3, 1).eval(null));
        assertEquals(Boolean.TRUE, bytes(0, 0, 5, 1).eval(null));
        // Broken input makes read return null instead of throwing.
        assertNull("name table cut short", bytes(0, 2, 0, 1, 'a'));
        assertNull("name index out of range", bytes(0, 1, 0, 1, 'a', 2, 1));
        assertNull("list cut short", bytes(0, 0, 1, 3, 4, 1));
        // A list of 130 elements has a two-byte count.
        StringBuilder text = new StringBuilder("(concat");
        // 129 strings plus the concat head make the 130 elements.
        for (int i = 0; i < 129; i++) {
            text.append(" \"x\"");
        }
        assertEquals(129, ((String) Fixtures.read(text + ")").eval(Fixtures.interpreter().variables)).length());
    }

    @Test
    public void closureBindsParametersLocallyAndEvaluatesArgumentsInTheCaller() {
        ScriptInterpreter interp = Fixtures.interpreter();
        // Inside greet, n is the parameter "arg", while the argument n is evaluated in the caller
        // and gives "root".
        Object result = Fixtures.read("((set n \"root\") (define (greet n p) (concat p \"-\" n))"
                + " (greet \"arg\" n))").eval(interp.variables);
        assertEquals("root-arg", result);
        assertEquals("root", interp.variables.get("n"));
        assertNull(interp.variables.get("p"));
        // A call's arguments are evaluated first, and one body may call another closure.
        result = Fixtures.read("((define (twice s) (concat s s)) (define (wrap s) (twice (concat \"<\" s \">\")))"
                + " (wrap \"a\"))").eval(interp.variables);
        assertEquals("<a><a>", result);
    }

    @Test
    public void setUpdatesTheNearestNonRootHolderElseCreatesHere() {
        ScriptInterpreter interp = Fixtures.interpreter();
        Fixtures.read("(set g 1)").eval(interp.variables);
        // Later script files run in a scope below the root, as Level runs them.
        Scope file = new Scope(interp.variables);
        // a already lives in the file scope, so the set inside bump updates it there; g lives only
        // in the root, so both g and local are created in bump's own scope.
        Fixtures.read("((set a 1) (define (bump) ((set a 2) (set g 2) (set local 3))) (bump))").eval(file);
        assertEquals(2, file.get("a"));
        assertNull(interp.variables.get("a"));
        assertEquals("a root variable is shadowed, not changed", 1, interp.variables.get("g"));
        assertNull(file.get("local"));
        assertNull("define binds in the scope, not the root", interp.variables.get("bump"));
        // Called directly on a scope two levels down, define is seen by a get on the root, unlike
        // the script's define of bump.
        new Scope(file).define("top", "t");
        assertEquals("t", interp.variables.get("top"));
    }

    @Test
    public void evaluatorErrorPaths() {
        Scope scope = Fixtures.interpreter().variables;
        String[] bad = { "()", "((set a 1) 5)", "(5 1)", "((define (f x y) x) (f 1))" };
        // Each form must throw a RuntimeException; fail runs only if evaluation returns.
        for (int i = 0; i < bad.length; i++) {
            try {
                Fixtures.read(bad[i]).eval(scope);
                fail(bad[i]);
            } catch (RuntimeException expected) {
            }
        }
        // Unlike a number at the head, an unbound name at the head yields null.
        assertNull("an unbound callee gives null", Fixtures.read("(nothing 1 2)").eval(scope));
        try {
            bytes(0, 0, 9).eval(scope);
            fail("unknown tag");
        } catch (RuntimeException expected) {
        }
        // A string condition, even "yes", picks the else branch.
        assertEquals(2, Fixtures.read("(if \"yes\" 1 2)").eval(scope));
        // = treats the string "7" and the number 7 as equal.
        assertEquals(Boolean.TRUE, Fixtures.read("(= \"7\" 7)").eval(scope));
        assertEquals("n=5true", Fixtures.read("(concat \"n=\" 5 #t)").eval(scope));
    }
}
