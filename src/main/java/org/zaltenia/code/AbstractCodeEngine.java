package org.zaltenia.code;

import java.io.IOException;
import java.lang.reflect.Method;

import org.zaltenia.invoker.Invoker;

/**
 * The type through which the host calls each code engine. The host creates an engine from its
 * CodeEngineInfo's impl class name, with its CodeManager.
 */
public abstract class AbstractCodeEngine
{
  private final CodeManager manager;

  protected AbstractCodeEngine(CodeManager manager)
  {
    this.manager = manager;
  }

  public CodeManager getCodeManager()
  {
    return manager;
  }

  public abstract CodeEngineInfo getCodeEngineInfo();

  /**
   * Compiles body into an instance of invokerClass whose invokerMethod runs the body, with names
   * as the names of its parameters.
   */
  public abstract <I extends Invoker> I compileCode(String source,
                                                    int lineNo, int colNo,
                                                    Object body,
                                                    Class<I> invokerClass,
                                                    Method invokerMethod,
                                                    String[] names)
    throws IOException;

  protected String getAbsolutePath(Object body)
    throws IOException
  {
    return manager.getVFSDelegate().absolutePath(body);
  }

  protected String getText(Object body)
    throws IOException
  {
    return manager.getVFSDelegate().getText(body);
  }
}
