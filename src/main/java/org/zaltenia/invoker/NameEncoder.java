package org.zaltenia.invoker;

/**
 * Turns a file name into a package and a class name, one character at a time.
 */
public abstract class NameEncoder
{
  /**
   * Appends c to target as it may stand in a name; start tells whether it is the name's first
   * character.
   */
  public abstract void encodeChar(StringBuilder target, char c, boolean start);

  /**
   * The folders of fileName become the package, joined by '.', and its last segment, less its
   * extension, the class: "/WEB-INF/Events/say-hello.groovy" gives "WEB_45_INF.Events" and
   * "say_45_hello" with GroovyCompiler's encoder. A file in the root gives no package.
   */
  public void makePackageClassName(StringBuilder packageName,
                                   StringBuilder className,
                                   String fileName)
  {
    String[] segments = fileName.split("/");
    int last = segments.length - 1;

    for (int i = 0; i < last; i++)
    {
      if (segments[i].length() == 0)
        continue;

      if (packageName.length() > 0)
        packageName.append('.');

      encode(packageName, segments[i]);
    }

    String name = segments[last];
    int dot = name.lastIndexOf('.');
    encode(className, dot < 0 ? name : name.substring(0, dot));
  }

  protected void encode(StringBuilder target, String segment)
  {
    for (int i = 0; i < segment.length(); i++)
      encodeChar(target, segment.charAt(i), i == 0);
  }
}
