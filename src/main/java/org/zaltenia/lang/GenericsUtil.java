package org.zaltenia.lang;

public final class GenericsUtil
{
  private GenericsUtil()
  {
  }

  /**
   * The unchecked cast to the type the caller expects.
   */
  @SuppressWarnings("unchecked")
  public static <T> T cast(Object o)
  {
    return (T) o;
  }
}
