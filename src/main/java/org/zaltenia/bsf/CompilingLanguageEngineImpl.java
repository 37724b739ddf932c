/*
 * Adapts BSF's apply, eval and exec to a compile-then-run cycle. Each call wraps the body in the
 * matching key, has the compiler turn it into O, then passes O to the abstract overload that a
 * subclass implements. The compiler reads the body's text through the bean "vfs", so the manager
 * must hold one before any call. A compile failure leaves as the compiler's BSFException, while a
 * failure while running becomes REASON_EXECUTION_ERROR with the original as its target.
 */
package org.zaltenia.bsf;

import java.util.Vector;

import org.apache.bsf.BSFDeclaredBean;
import org.apache.bsf.BSFException;
import org.apache.bsf.BSFManager;
import org.apache.bsf.util.BSFEngineImpl;
import org.zaltenia.vfs.VFSDelegate;

/**
 * A BSF engine that compiles each body with its compiler into O and then runs that. A body is a
 * file of the VFSDelegate that the manager holds as its bean "vfs".
 */
public abstract class CompilingLanguageEngineImpl<O, C>
  extends BSFEngineImpl
{
  /**
   * Nothing here assigns it, so a subclass must set it before BSF calls any method that uses it.
   */
  protected Compiler<O, C> compiler;

  protected boolean debugOn;

  public abstract LanguageEngineInfo getLanguageEngineInfo();

  public BSFManager getManager()
  {
    return mgr;
  }

  public VFSDelegate getVFSDelegate()
  {
    return (VFSDelegate) mgr.lookupBean("vfs");
  }

  public boolean isDebugOn()
  {
    return debugOn;
  }

  public abstract Object apply(Object body, O compiled, Object[] args)
    throws Exception;

  public abstract Object eval(Object body, O compiled)
    throws Exception;

  public abstract void exec(Object body, O compiled)
    throws Exception;

  /**
   * BSF hands no parameter types, so each is null.
   */
  public Object apply(String source, int lineNo, int columnNo,
                      Object funcBody, Vector paramNames, Vector arguments)
    throws BSFException
  {
    String[] names = (String[]) paramNames.toArray(new String[paramNames.size()]);
    // Compiling outside the try keeps a compile error apart from a run error. Two names give two
    // null types, because BSF passes none.
    O compiled = compiler.compile(new ApplyKey<C>(funcBody, names, new Class<?>[names.length]));

    try
    {
      return apply(funcBody, compiled, arguments.toArray());
    }
    catch (Exception e)
    {
      throw failure(e);
    }
  }

  public Object eval(String source, int lineNo, int columnNo, Object expr)
    throws BSFException
  {
    O compiled = compiler.compile(new EvalKey<C>(expr));

    try
    {
      return eval(expr, compiled);
    }
    catch (Exception e)
    {
      throw failure(e);
    }
  }

  public void exec(String source, int lineNo, int columnNo, Object script)
    throws BSFException
  {
    O compiled = compiler.compile(new ExecKey<C>(script));

    try
    {
      exec(script, compiled);
    }
    catch (Exception e)
    {
      throw failure(e);
    }
  }

  protected static BSFException failure(Exception e)
  {
    // The cause is kept as the target exception, which the BSF tests read back to find what the
    // script threw.
    return new BSFException(BSFException.REASON_EXECUTION_ERROR, e.getMessage(), e);
  }

  public Object call(Object object, String method, Object[] args)
    throws BSFException
  {
    throw new BSFException(BSFException.REASON_UNSUPPORTED_FEATURE,
                           "call is not supported");
  }

  public void declareBean(BSFDeclaredBean bean)
    throws BSFException
  {
    compiler.declareBean(bean);
  }

  public void undeclareBean(BSFDeclaredBean bean)
    throws BSFException
  {
    compiler.undeclareBean(bean);
  }
}
