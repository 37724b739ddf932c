/*
 * Runs compiled Groovy scripts: the constructor installs a GroovyCompiler bound to this engine.
 * apply calls the compiled object's GroovyApply.apply with the manager and arguments, and run
 * wraps that call in the Groovy categories named on the script body. Of the three entry points,
 * only apply is implemented; eval and exec throw UnsupportedOperationException.
 */
package org.zaltenia.bsf.groovy;

import groovy.lang.Closure;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.codehaus.groovy.runtime.GroovyCategorySupport;
import org.zaltenia.bsf.CompilingLanguageEngineImpl;
import org.zaltenia.bsf.LanguageEngineInfo;
import org.zaltenia.ext.groovy.ZalteniaGroovyCategory;

public class GroovyEngine
  extends CompilingLanguageEngineImpl<Object, Class<? extends Object>>
{
  public GroovyEngine()
  {
    compiler = new GroovyCompiler(this);
  }

  @Override
  public LanguageEngineInfo getLanguageEngineInfo()
  {
    return GroovyInfo.INSTANCE;
  }

  /**
   * compiled must be an instance of a class generated for an ApplyKey; anything else fails the
   * cast when the callable runs.
   */
  public Object apply(Object body,
                      final Object compiled,
                      final Object[] args)
    throws Exception
  {
    Callable callable = new Callable()
    {
      public Object call() throws Exception
      {
        return ((GroovyApply) compiled).apply(getManager(), args);
      }
    };

    return run(body, callable);
  }

  /**
   * If body has no "groovy-categories" attribute, the call runs directly. Otherwise it runs inside
   * ZalteniaGroovyCategory plus each listed class, with names split on commas or spaces.
   */
  protected Object run(Object body, Callable callable)
    throws Exception
  {
    String cats = (String) getVFSDelegate().getAttribute(body, "groovy-categories");
    if (cats == null)
      return callable.call();

    // A list such as "a,,b" yields an empty piece, which the length check skips; a class that
    // cannot be loaded makes run throw before the callable runs.
    String[] catList = cats.split("[, ]");
    ArrayList<Class> catClassList = new ArrayList<Class>(catList.length + 1);
    catClassList.add(ZalteniaGroovyCategory.class);

    ClassLoader cl = getManager().getClassLoader();
    for (String c : catList)
      if (c.length() != 0)
        catClassList.add(cl.loadClass(c));

    // Closure.call cannot throw checked exceptions, so the callable's exception is kept in this
    // one-element array, the closure returns null, and the exception is rethrown once use returns.
    final Exception[] thrownException = new Exception[] { null };

    Closure closure = new Closure(this)
    {
      public Object call()
      {
        try
        {
          return callable.call();
        }
        catch (Exception e)
        {
          thrownException[0] = e;
          return null;
        }
      }
    };

    try
    {
      return GroovyCategorySupport.use(catClassList, closure);
    }
    finally
    {
      if (thrownException[0] != null)
        throw thrownException[0];
    }
  }

  public Object eval(Object body, Object compiled)
    throws Exception
  {
    throw new UnsupportedOperationException();
  }

  public void exec(Object body, Object compiled)
    throws Exception
  {
    throw new UnsupportedOperationException();
  }
}
