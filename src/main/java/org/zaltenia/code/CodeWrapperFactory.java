package org.zaltenia.code;

import java.util.concurrent.Callable;

public interface CodeWrapperFactory
{
  /**
   * Runs compiled code in the setting it needs.
   */
  public interface CodeWrapper
  {
    public <T> T invoke(Callable<T> called) throws Exception;
  }
}
