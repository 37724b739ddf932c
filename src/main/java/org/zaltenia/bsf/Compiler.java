package org.zaltenia.bsf;

import org.apache.bsf.BSFDeclaredBean;
import org.apache.bsf.BSFException;
import org.zaltenia.lang.GenericsUtil;

/**
 * Compiles the text of a body for a key into C, and makes the O that the engine runs from it.
 */
public abstract class Compiler<O, C>
{
  public static abstract class NameEncoder
    extends org.zaltenia.invoker.NameEncoder
  {
  }

  /**
   * One compile: the key, the code generated so far and the body's filtered text.
   */
  public static class CompilerContext
  {
    public final Key<?> key;
    public final StringBuilder code = new StringBuilder();
    public String text;

    public CompilerContext(Compiler<?, ?> compiler, Key<?> key)
      throws BSFException
    {
      this.key = key;
    }
  }

  protected final CompilingLanguageEngineImpl<O, C> engine;
  protected final NameEncoder nameEncoder;

  protected Compiler(CompilingLanguageEngineImpl<O, C> engine, NameEncoder nameEncoder)
  {
    this.engine = engine;
    this.nameEncoder = nameEncoder;
  }

  public CompilingLanguageEngineImpl<O, C> getEngine()
  {
    return engine;
  }

  /**
   * Compiles key for the body that it names, read through the engine's VFSDelegate. Any failure
   * is a BSFException.
   */
  public O compile(Key<C> key)
    throws BSFException
  {
    try
    {
      CompilerContext cc = newContext(key);
      cc.text = filter(cc, engine.getVFSDelegate().getText(key.getId()));

      return init(cc, compile(cc));
    }
    catch (BSFException e)
    {
      throw e;
    }
    catch (Throwable t)
    {
      throw new BSFException(BSFException.REASON_OTHER_ERROR, t.getMessage(), t);
    }
  }

  /**
   * Hands cc to the compileKey overload for its key.
   */
  protected C compile(CompilerContext cc)
    throws Throwable
  {
    Key<C> key = GenericsUtil.cast(cc.key);

    return key.compileKey(this, cc);
  }

  protected void appendText(StringBuilder sb, String prefix, String text)
  {
    sb.append(prefix).append(text);
  }

  protected abstract String filter(CompilerContext cc, String text)
    throws BSFException;

  protected abstract CompilerContext newContext(Key<C> key)
    throws BSFException;

  protected abstract O init(CompilerContext cc, C compiled)
    throws Throwable;

  public abstract C compileKey(ApplyKey<C> key, CompilerContext cc)
    throws BSFException;

  public abstract C compileKey(EvalKey<C> key, CompilerContext cc)
    throws BSFException;

  public abstract C compileKey(ExecKey<C> key, CompilerContext cc)
    throws BSFException;

  public abstract void declareBean(BSFDeclaredBean bean)
    throws BSFException;

  public abstract void undeclareBean(BSFDeclaredBean bean)
    throws BSFException;
}
