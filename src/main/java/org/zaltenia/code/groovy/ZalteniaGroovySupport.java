/*
 * Builds wrappers that run a callable inside the Groovy categories named on a body. getCodeWrapper
 * loads the listed category classes through the manager's loader. The wrapper's invoke passes them
 * to GroovyCategorySupport.use with a closure around the callable. Because Closure.call cannot
 * throw checked exceptions, the closure wraps any failure in a private runtime exception, and
 * invoke rethrows the original cause, so callers see the callable's own exception.
 */
package org.zaltenia.code.groovy;

import groovy.lang.Closure;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.codehaus.groovy.runtime.GroovyCategorySupport;
import org.zaltenia.code.CodeManager;
import org.zaltenia.code.CodeWrapperFactory;
import org.zaltenia.ext.groovy.ZalteniaGroovyCategory;
import org.zaltenia.lang.GenericsUtil;

public class ZalteniaGroovySupport
{
  /**
   * Private, so within this file only ZalteniaGroovyClosure creates it, which is what invoke's
   * catch relies on.
   */
  private static final class ZalteniaCalledException
    extends RuntimeException
  {
    protected ZalteniaCalledException(Exception e)
    {
      super(e);
    }
  }

  private static final class ZalteniaGroovyClosure<T>
    extends Closure
  {
    private final Callable<T> called;

    protected ZalteniaGroovyClosure(Object owner,
                                      Callable<T> called)
    {
      super(owner);
      this.called = called;
    }

    /**
     * Runtime exceptions are wrapped too, and invoke unwraps them, so the caller gets the same
     * exception object.
     */
    public T call()
    {
      try
      {
        return called.call();
      }
      catch (Exception e)
      {
        throw new ZalteniaCalledException(e);
      }
    }
  }

  private static final class ZalteniaCodeWrapper
    implements CodeWrapperFactory.CodeWrapper
  {
    private final List<Class> categories;

    protected ZalteniaCodeWrapper(List<Class> categories)
    {
      this.categories = categories;
    }

    @SuppressWarnings({"unchecked"})
    public <T> T invoke(Callable<T> called)
      throws Exception
    {
      try
      {
        return GenericsUtil.cast(GroovyCategorySupport.use(categories,
          new ZalteniaGroovyClosure<T>(this, called)));
      }
      catch (ZalteniaCalledException e)
      {
        throw (Exception)e.getCause();
      }
    }
  }

  /**
   * Returns null when body has no "groovy-categories" attribute. Names are split on commas and
   * spaces, and empty pieces, as in "a, b", are skipped. ZalteniaGroovyCategory always comes
   * first.
   */
  public static final CodeWrapperFactory.CodeWrapper getCodeWrapper(CodeManager manager,
                                                                    Object body)
    throws IOException
  {
    String cats = (String) manager.getVFSDelegate().getAttribute(body, "groovy-categories");

    if (cats == null)
      return null;

    String[] catList = cats.split("[, ]");
    List<Class> catClassList = new ArrayList<Class>(catList.length + 1);
    catClassList.add(ZalteniaGroovyCategory.class);

    ClassLoader cl = manager.getClassLoader();
    for (String c : catList)
    {
      if (c.length() != 0)
      {
        try
        {
          catClassList.add(cl.loadClass(c));
        }
        catch (ClassNotFoundException e)
        {
          // The IOException keeps the loader's message and carries the ClassNotFoundException as
          // its cause.
          throw (IOException) new IOException(e.getMessage()).initCause(e);
        }
      }
    }

    return new ZalteniaCodeWrapper(catClassList);
  }
}
