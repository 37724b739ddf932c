/*
 * Fixed metadata for Groovy: the single name "groovy", the .groovy extension and a server-side
 * MIME type for that name, and the same engine class for any name.
 */
package org.zaltenia.bsf.groovy;

import org.zaltenia.bsf.LanguageEngineInfo;

public final class GroovyInfo
  implements LanguageEngineInfo
{
  public static final GroovyInfo INSTANCE = new GroovyInfo();

  public final String getDescription()
  {
    return "Groovy";
  }

  public final String[] getNames()
  {
    return new String[]
      {
        "groovy",
      };
  }

  /**
   * Any name other than "groovy" gets null rather than an empty array.
   */
  public final String[] getExtensions(String name)
  {
    if ("groovy".equals(name))
    {
      return new String[]
        {
          ".groovy",
        };
    }

    return null;
  }

  public String getImplClassName(String name)
  {
    return "org.zaltenia.bsf.groovy.GroovyEngine";
  }

  public String getMimeType(String name)
  {
    if ("groovy".equals(name))
      return "application/x-serverside-groovy";

    return null;
  }
}
