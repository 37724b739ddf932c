/*
 * Runs one Groovy script file against a host over the ROOT folder in two ways and prints both
 * results. The code-engine path compiles the file into a Greeter and runs it inside the wrapper
 * chosen by the file's categories attribute. The BSF path applies the same file, with the same
 * names and values, through a manager that holds the host as bean "vfs".
 */
package org.zaltenia.example;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Vector;
import java.util.concurrent.Callable;

import org.apache.bsf.BSFManager;
import org.zaltenia.Zaltenia;
import org.zaltenia.code.AbstractCodeEngine;
import org.zaltenia.code.CodeManager;
import org.zaltenia.code.CodeWrapperFactory;
import org.zaltenia.code.groovy.ZalteniaGroovySupport;
import org.zaltenia.invoker.Invoker;

/**
 * Does the host's part: runs the script at PATH under the folder ROOT for NAME, first through the
 * code engine, then through Apache BSF. Arguments: ROOT PATH NAME.
 */
public class GroovyExample
{
  public interface Greeter
    extends Invoker
  {
    public Object run(Zaltenia zaltenia, String name) throws Exception;
  }

  public static void main(String[] args)
    throws Exception
  {
    final Zaltenia zaltenia = new Zaltenia(new File(args[0]));
    final String path = args[1];
    final String name = args[2];
    // Without this attribute getCodeWrapper gives null, as the code engine test checks, and
    // wrapper.invoke below would fail. The empty list still lets the script fire events on
    // zaltenia.
    zaltenia.setAttribute(path, "groovy-categories", "");

    String engineClassName = org.zaltenia.code.groovy.GroovyInfo.INSTANCE.getImplClassName("groovy");
    AbstractCodeEngine engine = (AbstractCodeEngine) Class.forName(engineClassName)
      .getConstructor(CodeManager.class).newInstance(zaltenia);
    Method run = Greeter.class.getMethod("run", Zaltenia.class, String.class);
    // The names bind in order to run's parameters, so the script sees its two arguments as
    // zaltenia and name. The path serves as both source and body.
    final Greeter greeter = engine.compileCode(path, 1, 1, path, Greeter.class, run,
                                               new String[] { "zaltenia", "name" });

    CodeWrapperFactory.CodeWrapper wrapper = ZalteniaGroovySupport.getCodeWrapper(zaltenia, path);
    Object result = wrapper.invoke(new Callable<Object>()
    {
      public Object call() throws Exception
      {
        return greeter.run(zaltenia, name);
      }
    });
    System.out.println("code engine: " + result);

    org.zaltenia.bsf.groovy.GroovyInfo info = org.zaltenia.bsf.groovy.GroovyInfo.INSTANCE;
    for (String language : info.getNames())
      BSFManager.registerScriptingEngine(language, info.getImplClassName(language),
                                         info.getExtensions(language));

    BSFManager bsf = new BSFManager();
    // The engine's getVFSDelegate looks up this exact bean name to read the body's text.
    bsf.registerBean("vfs", zaltenia);
    result = bsf.apply("groovy", path, 1, 1, path,
                       new Vector<Object>(Arrays.asList("zaltenia", "name")),
                       new Vector<Object>(Arrays.asList(zaltenia, name)));
    System.out.println("BSF engine: " + result);
  }
}
