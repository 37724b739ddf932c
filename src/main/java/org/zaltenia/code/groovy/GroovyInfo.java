/*
 * Fixed metadata for Groovy code: the single name "groovy", this package's GroovyEngine as the
 * engine for any name, and a MIME type only for "groovy", null otherwise.
 */
package org.zaltenia.code.groovy;

import org.zaltenia.code.CodeEngineInfo;

public final class GroovyInfo
  implements CodeEngineInfo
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

  public String getImplClassName(String name)
  {
    return GroovyEngine.class.getName();
  }

  public String getMimeType(String name)
  {
    if ("groovy".equals(name))
      return "application/x-serverside-groovy";

    return null;
  }
}
