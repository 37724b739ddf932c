package org.zaltenia.invoker;

import java.io.IOException;

public final class CompilerUtil
{
  private CompilerUtil()
  {
  }

  /**
   * A new instance by the public no-arg constructor. A reflective failure becomes an IOException
   * with that failure as its cause.
   */
  public static <T> T newInstance(Class<T> clazz)
    throws IOException
  {
    try
    {
      return clazz.getConstructor().newInstance();
    }
    catch (ReflectiveOperationException e)
    {
      throw new IOException(e.toString(), e);
    }
  }
}
