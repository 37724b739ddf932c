package org.zaltenia.code;

/**
 * Describes a code language and names the engine class that compiles it.
 */
public interface CodeEngineInfo
{
  public String getDescription();

  public String[] getNames();

  public String getImplClassName(String name);

  public String getMimeType(String name);
}
