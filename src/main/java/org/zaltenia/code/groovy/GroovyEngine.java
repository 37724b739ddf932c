/*
 * Groovy code engine. compileCode loads the class template resource and builds a GroovyCompiler
 * for the requested invoker type, method and parameter names. It then compiles the body's text
 * under the body's absolute path; any exception goes to IOUtil.checkException, whose result is
 * returned.
 */
package org.zaltenia.code.groovy;

import java.io.IOException;
import java.lang.reflect.Method;

import org.zaltenia.code.AbstractCodeEngine;
import org.zaltenia.code.CodeEngineInfo;
import org.zaltenia.code.CodeManager;
import org.zaltenia.invoker.Invoker;
import org.zaltenia.io.IOUtil;

public class GroovyEngine
  extends AbstractCodeEngine
{
  public GroovyEngine(CodeManager manager)
  {
    super(manager);
  }

  @Override
  public CodeEngineInfo getCodeEngineInfo()
  {
    return GroovyInfo.INSTANCE;
  }

  public <I extends Invoker> I compileCode(String source,
                                           int lineNo, int colNo,
                                           Object body,
                                           Class<I> invokerClass,
                                           Method invokerMethod,
                                           String[] names)
    throws IOException
  {
    // getClass() resolves the name against the package of this object's class, and the template is
    // read again on every call.
    String classTemplate =
      IOUtil.readString(getClass().getResource("groovy-class-template.tmpl")
                                  .openStream());

    GroovyCompiler<I> compiler = new GroovyCompiler<I>(getCodeManager().getClassLoader(),
                                                     invokerClass,
                                                     invokerMethod, names,classTemplate);

    try
    {
      return compiler.compile(getAbsolutePath(body), getText(body));
    }
    catch (Exception e)
    {
      return IOUtil.checkException(e);
    }
  }
}
