package org.zaltenia.bsf;

/**
 * Describes a BSF language: its names, the file extensions of each and the engine class.
 */
public interface LanguageEngineInfo
{
  public String getDescription();

  public String[] getNames();

  public String[] getExtensions(String name);

  public String getImplClassName(String name);

  public String getMimeType(String name);
}
