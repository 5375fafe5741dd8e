package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Runs script built-ins, chosen by the literal name in the first argument; commands with no value
 * return null.
 */
public final class ScriptInterpreter implements ScriptFunction
{

  /**
   * Root scope for all the game scripts in the game.
   */
  public final Scope variables = new Scope(null);

  /**
   * Exam handlers.
   */
  private final Hashtable examHandlers = new Hashtable();

  /**
   * Use handlers.
   */
  private final Hashtable useHandlers = new Hashtable();

  /**
   * Combination handlers.
   */
  private final Hashtable combineHandlers = new Hashtable();

  /**
   * Player input state.
   */
  private final InputState input;

  /**
   * The Level: music, screen transitions and the finished check.
   */
  public final Level level;

  /**
   * Language, sound and speed settings.
   */
  private final Settings settings;

  /**
   * Persistent profile store.
   */
  public final ProfileStore persistent = new ProfileStore();

  /**
   * Game state; zero while the game runs.
   */
  public int state = 0;

  /**
   * Next state label.
   */
  public String nextLabel = null;

  /**
   * Storyboard engine.
   */
  private GameScreen storyEngine = null;

  /**
   * Scene engine.
   */
  private GameWorld sceneEngine = null;

  public ScriptInterpreter(final InputState input, Level level,
      final Settings settings)
  {
    this.input = input;
    this.level = level;
    this.settings = settings;
  }

  /**
   * Requests the termination of the current game and sets the completion flag
   * appropriately.
   *
   * @param completed true if the game was completed.
   */
  public final void setState(boolean completed)
  {
    // 0 means running, 1 quit, 2 completed; "isquit" is true for both nonzero states.
    state = completed ? 2 : 1;
  }

  /**
   * Concatenates two strings in alphabetical order.
   *
   * @param name1 first string or identifier.
   * @param name2 second string or identifier.
   * @return ordered concatenation of <code>name1</code> and
   * <code>name2</code>.
   */
  public static String orderedConcat(final String name1, final String name2)
  {
    // Makes a combination key the same in either order: "key" and "axe" both give "axekey".
    if (name1.compareTo(name2) < 0)
      return name1 + name2;

    return name2 + name1;
  }

  public final Object call(Scope scope, Expression[] args)
  {
    // Number of arguments.
    final int argCount = args.length;

    // Get the function name.
    int index;
    // The name is read as given, not evaluated.
    final String function = args[0].getString();

    if (function.equals("set"))
    {
      // "set" [name: str] [value]
      scope.set(args[1].getString(), args[2].eval(scope));
    }
    else if (function.equals("define"))
    {
      // "define" [pattern: exp] [body: exp]
      final Expression[] pattern = args[1].getArray();
      // The first element of the pattern names the function; the body is stored bound to the whole
      // pattern.
      scope.set(pattern[0].getString(), args[2].withParams(pattern));
    }
    else if (function.equals("if"))
    {
      // "if" [cond: bool] [then: exp] [else: exp]?
      if (args[1].evalBoolean(scope))
        return args[2].eval(scope);
      else if (argCount >= 4)
        return args[3].eval(scope);
    }
    else if (function.equals("not"))
    {
      // "not" (bool)
      if (args[1].evalBoolean(scope))
        return BooleanConstants.falseValue;
      return BooleanConstants.trueValue;
    }
    else if (function.equals("and"))
    {
      // ("and" (bool)*)
      for (int arg = 1; arg < argCount; arg++)
      {
        // Stops at the first false operand; with no operands the result is true.
        if (!args[arg].evalBoolean(scope))
          return BooleanConstants.falseValue;
      }
      return BooleanConstants.trueValue;
    }
    else if (function.equals("or"))
    {
      // ("or" (bool)*)
      for (int arg = 1; arg < argCount; arg++)
      {
        // Stops at the first true operand; with no operands the result is false.
        if (args[arg].evalBoolean(scope))
          return BooleanConstants.trueValue;
      }
      return BooleanConstants.falseValue;
    }
    else if (function.equals("="))
    {
      // ("=" (int) (int))
      if (args[1].evalInt(scope) == args[2].evalInt(scope))
        return BooleanConstants.trueValue;
      else
        return BooleanConstants.falseValue;
    }
    else if (function.equals("<"))
    {
      // ("<" (int) (int))
      if (args[1].evalInt(scope) < args[2].evalInt(scope))
        return BooleanConstants.trueValue;
      else
        return BooleanConstants.falseValue;
    }
    else if (function.equals("concat"))
    {
      // "concat" (str)*
      final StringBuffer buffer = new StringBuffer();
      for (int arg = 1; arg < argCount; arg++)
        buffer.append(args[arg].evalString(scope));

      return buffer.toString();
    }
    else if (function.equals("eq"))
    {
      // ("eq" [A] [B])
      Object result = args[1].eval(scope);
      Object paramValue = args[2].eval(scope);
      // Two nulls count as equal; one null never equals a value.
      if ((result == null) && (paramValue == null))
        return BooleanConstants.trueValue;

      if ((result == null) || (paramValue == null))
        return BooleanConstants.falseValue;

      return (result.equals(paramValue) ?
              BooleanConstants.trueValue : BooleanConstants.falseValue);
    }
    else if (function.equals("case"))
    {
      // ("case" [M] ([A] [B])*)
      Object result = args[1].eval(scope);

      boolean found;
      for (int param = 2; param < argCount; param += 2)
      {
        // Candidates sit at even positions with their results after them; with no match the result
        // is null.
        Object paramValue = args[param].eval(scope);
        if ((result == null) && (paramValue == null))
          found = true;
        else if ((result == null) || (paramValue == null))
          found = false;
        else
          found = result.equals(paramValue);

        if (found)
          return args[param + 1].eval(scope);
      }
    }
    else if (function.equals("next"))
    {
      // "next" (tag: str)
      nextLabel = args[1].evalString(scope);
    }
    else if (function.equals("pis"))
    {
      // "pis" [key: name... -> str]
      if (persistent.getValue(args[1].evalString(scope)) != null)
        return BooleanConstants.trueValue;

      return BooleanConstants.falseValue;
    }
    else if (function.equals("pget"))
    {
      // "pget" [key: name... -> str]
      return persistent.getValue(args[1].evalString(scope));
    }
    else if (function.equals("pset"))
    {
      // "pset" [key: name... -> str] [value]?
      persistent.setValue(args[1].evalString(scope), (argCount > 2 ?
              args[2].eval(scope) : BooleanConstants.trueValue));
    }
    else if (function.equals("preset"))
    {
      // "preset" [key: name... -> str]
      persistent.values.remove(args[1].evalString(scope));
      persistent.dirty = true;
    }
    else if (function.equals("padd"))
    {
      // "padd" [key: name... -> str]
      persistent.entries.addElement(args[1].evalString(scope));
      persistent.dirty = true;
    }
    else if (function.equals("prem"))
    {
      // "prem" [key: name... -> str]
      final String key = args[1].evalString(scope);
      // Removes only the last occurrence of the key.
      if ((index = persistent.entries.lastIndexOf(key)) >= 0)
        persistent.removeEntry(index);

    }
    else if (function.equals("premex"))
    {
      // "premex" [key: name... -> str]*
      final Vector values = new Vector();
      for (int arg = 1; arg < argCount; arg++)
        values.addElement(args[arg].evalString(scope));

      // Enumerate the list in reverse order.
      for (index = persistent.entries.size(); --index >= 0; )
      {
        final String entry = persistent.getEntry(index);
        if (!values.contains(entry))
          persistent.removeEntry(index);
      }
    }
    else if (function.equals("psave"))
    {
      // "psave"
      persistent.save();
    }
    else if (function.equals("playmus"))
    {
      // "playmus" [key: id... -> str]
      level.setTrack(args[1].evalString(scope), true);
    }
    else if (function.equals("stopmus"))
    {
      // ["stopmus" [key: id... -> str]]?
      if (argCount > 1)
        level.setTrack(args[1].evalString(scope));
      else
        level.setTrack(null);
    }
    else if (function.equals("onexam"))
    {
      // "onexam" [key: id... -> str] [handler: exp]
      examHandlers.put(args[1].evalString(scope), args[2]);
    }
    else if (function.equals("onuse"))
    {
      // "onuse" [key: id... -> str] [handler: exp]
      useHandlers.put(args[1].evalString(scope), args[2]);
    }
    else if (function.equals("oncmb"))
    {
      // "oncmb" [key: id... -> str] [key: id... -> str] [handler: exp]
      combineHandlers.put(
          orderedConcat(args[1].evalString(scope), args[2].evalString(scope)),
          args[3]);
    }

    // Storyboard functions.
    else if (function.equals("sto-init"))
    {
      // "sto-init"
      if (sceneEngine != null)
      {
        // At most one engine is kept at a time; switching drops the other before allocating.
        sceneEngine = null;

        // Make room for the story engine.
        System.gc();
      }

      if (storyEngine == null)
      {
        // An existing engine is reused, but its state is always reset.
        storyEngine =
          new GameScreen(input, level, this, settings, persistent);
      }
      storyEngine.resetState();
    }
    else if (function.startsWith("sto-"))
    {
      // "sto-[...]" [args]*
      return storyEngine.call(scope, args);
    }

    // Scene functions.
    else if (function.equals("scn-init"))
    {
      // "scn-init"
      if (storyEngine != null)
      {
        storyEngine = null;

        // Make room for the scene engine.
        System.gc();
      }

      if (sceneEngine == null)
      {
        sceneEngine = new GameWorld(input, level, this, examHandlers,
            useHandlers, combineHandlers, settings, persistent);
      }
      sceneEngine.reset();
    }
    else if (function.startsWith("scn-"))
    {
      // "scn-[...]" [args]*
      return sceneEngine.call(scope, args);
    }

    // Game state functions.
    else if (function.equals("completed"))
    {
      // "completed"
      setState(true);
    }

    else if (function.equals("isquit"))
    {
      // "isquit"
      if (state != 0)
        return BooleanConstants.trueValue;

      return BooleanConstants.falseValue;
    }

    return null;
  }

}
