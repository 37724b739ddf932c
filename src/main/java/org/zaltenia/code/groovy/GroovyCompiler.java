/*
 * Compiles one script into an instance of a caller-given invoker type. compile splits the leading
 * imports off the text with filter and builds a method declaration by reflection from
 * invokerMethod and parameterNames, with the remaining text as its body. It fills the class
 * template with that method, the class name encoded from the file name and the invoker type, then
 * parses the result with a new GroovyClassLoader over loader. The parsed class must be a subclass
 * of invokerClass.
 */
package org.zaltenia.code.groovy;

import groovy.lang.GroovyClassLoader;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.zaltenia.invoker.CompilerUtil;
import org.zaltenia.invoker.Invoker;
import org.zaltenia.invoker.NameEncoder;

public class GroovyCompiler<I extends Invoker>
{
  static protected final Pattern singleLineCommentPattern =
    Pattern.compile("^(//(?ms:[^\\r\\n]*$))((?ms).*)");

  static protected final Pattern multiLineCommentPattern =
    Pattern.compile("^(?ms:(/\\*.*?\\*/))((?ms).*)");

  static protected final Pattern whitespacePattern =
    Pattern.compile("^((?ms:\\s+))((?ms).*)");

  static protected final Pattern importPattern =
    Pattern.compile("^import\\b((?ms).*)");

  static protected final Pattern identifierPattern =
    Pattern.compile("^([a-zA-Z0-9_]+)\\b((?ms).*)");

  static protected final Pattern importPartPattern =
    Pattern.compile("^([a-zA-Z0-9_]+\\b|\\*)((?ms).*)");
 
  /**
   * Underscore is escaped, as is any character not allowed at its position, as _code_ in decimal,
   * so "a-b" encodes to "a_45_b"; since no raw underscore survives, different names never collide.
   */
  static public NameEncoder GROOVY_NAME_ENCODER = new NameEncoder()
  {
    public void encodeChar(StringBuilder target, char c, boolean start)
    {
      if (c == '_' || (start ? !Character.isJavaIdentifierStart(c)
                             : !Character.isJavaIdentifierPart(c)))
      {
        target.append('_').append((int) c).append('_');
      }
      else
        target.append(c);
    }
  };

  protected final ClassLoader loader;
  protected final Class<I> invokerClass;
  protected final Method invokerMethod;
  /**
   * Names, by position, for invokerMethod's parameters; one is needed for each parameter.
   */
  protected final String[] parameterNames;
  protected final String classTemplate;

  protected GroovyCompiler(ClassLoader loader,
                           Class<I> invokerClass,
                           Method invokerMethod,
                           String[] parameterNames,
                           String classTemplate)
  {
    this.loader = loader;
    this.invokerClass = invokerClass;
    this.invokerMethod = invokerMethod;
    this.parameterNames = parameterNames;
    this.classTemplate = classTemplate;
  }

  /**
   * Copies each comment at the front of s to sb and returns the rest, stopping at the first
   * character that does not start a comment, whitespace included.
   */
  protected String filterComments(StringBuilder sb, String s)
  {
    Matcher m;

    while (true)
    {
      m = singleLineCommentPattern.matcher(s);

      if (m.matches())
      {
        sb.append(m.group(1));

        s = m.group(2);

        continue;
      }
      else
      {
        m = multiLineCommentPattern.matcher(s);

        if (m.matches())
        {
          sb.append(m.group(1));

          s = m.group(2);

          continue;
        }
        else
          break;
      }
    }

    return s;
  }

  /**
   * Returns s with all leading comments and whitespace moved into sb, in their original order.
   */
  protected String filterSkippable(StringBuilder sb, String s)
  {
    Matcher m;

    while (true)
    {
      s = filterComments(sb, s);

      m = whitespacePattern.matcher(s);

      if (m.matches())
      {
        sb.append(m.group(1));
        s = m.group(2);

        continue;
      }
      else
        break;
    }

    return s;
  }

  /**
   * On success, imports plus the returned text equals the input, since every character passed over
   * is appended. The loop ends at the first token that is not the import keyword, and a malformed
   * statement throws IOException with nothing of it appended.
   */
  protected String filter(StringBuilder imports, String s)
    throws IOException
  {
    Matcher m;
    StringBuilder sb1;

    while (true)
    {
      s = filterSkippable(imports, s);

      m = importPattern.matcher(s);

      if (m.matches())
      {
        sb1 = new StringBuilder();
        sb1.append("import");

        s = filterComments(sb1, m.group(1));

        m = whitespacePattern.matcher(s);

        if (m.matches())
        {
          sb1.append(m.group(1));

          s = filterSkippable(sb1, m.group(2));

          m = identifierPattern.matcher(s);

          if (m.matches())
          {
            sb1.append(m.group(1));
            s = m.group(2);

            while (true)
            {
              s = filterSkippable(sb1, s);

              if (s.startsWith("."))
              {
                sb1.append('.');
                s = s.substring(1);

                m = importPartPattern.matcher(s);

                if (m.matches())
                  sb1.append(m.group(1));
                else
                  throw new IOException(
                        "Bad groovy file" +
                        "(missing identifier part after . in import)");

                s = m.group(2);
              }
              else
                break;
            }

            // Trailing semicolons are optional, and several in a row are all taken.
            while (true)
            {
              s = filterSkippable(sb1, s);

              if (s.startsWith(";"))
              {
                sb1.append(';');
                s = s.substring(1);
              }
              else
                break;
            }

            imports.append(sb1);
          }
          else
            throw new IOException
                        ("Bad groovy file" +
                         "(missing identifier part after import)");
        }
        else
          throw new IOException
                      ("Bad groovy file(missing whitespace after import)");
      }
      else
        break;
    }

    return s;
  }

  /**
   * Gives the source form of a type: its canonical name, less "java.lang." for the types of that
   * package itself. java.lang.Object gives "Object", a.B$C gives "a.B.C", and String[] gives
   * "String[]".
   */
  protected static final String className(Class<?> clazz)
  {
    String s = clazz.getCanonicalName();
    // Index 10 is just past "java.lang."; a further dot marks a subpackage, so
    // java.lang.reflect.Method keeps its full name.
    return s.startsWith("java.lang.") && s.indexOf('.', 10) < 0 ? s.substring(10) : s;
  }

  public I compile(String fileName, String text)
    throws IOException
  {
    StringBuilder packageNameBuffer = new StringBuilder();
    StringBuilder classNameBuffer = new StringBuilder();
    GROOVY_NAME_ENCODER.makePackageClassName(packageNameBuffer, classNameBuffer, fileName);

    StringBuilder code = new StringBuilder();

    if (packageNameBuffer.length() > 0)
      code.append("package ").append(packageNameBuffer).append(';');

    StringBuilder imports = new StringBuilder();
    text = filter(imports, text);
    code.append(imports);

    StringBuilder method = new StringBuilder();
    // For invokerMethod Object run(Map m) throws Exception and parameterNames {"vars"}, this
    // builds "public Object run(java.util.Map vars) throws Exception{...}". A method without
    // exceptions gets ") {" directly, and the script text goes in unchanged as the body.
    method.append("public ").append(className(invokerMethod.getReturnType()));
    method.append(' ').append(invokerMethod.getName()).append('(');

    Class<?>[] parameterTypes = invokerMethod.getParameterTypes();

    for (int i = 0; i < parameterTypes.length; i++)
    {
      if (i != 0)
        method.append(", ");

      method.append(className(parameterTypes[i])).append(' ').append(parameterNames[i]);
    }

    method.append(") ");

    Class<?>[] exceptionTypes = invokerMethod.getExceptionTypes();

    if (exceptionTypes.length > 0)
    {
      method.append("throws ");

      for (int i = 0; i < exceptionTypes.length; i++)
      {
        if (i != 0)
          method.append(", ");

        method.append(className(exceptionTypes[i]));
      }
    }

    method.append("{").append(text).append("}");

    // Each \n in the template becomes ';', so template lines act as statement separators and add
    // no line breaks; every occurrence of a placeholder is replaced literally.
    code.append(
      classTemplate.replace("\n", ";")
                   .replace("@className@", classNameBuffer.toString())
                   .replace("@invokerClass@", className(invokerClass))
                   .replace("@method@", method.toString()));

    // A new loader on each compile, parented by loader, so the script sees that loader's classes.
    GroovyClassLoader groovyLoader = new GroovyClassLoader(loader);
    Class<?> clz = groovyLoader.parseClass(code.toString(), fileName);

    // asSubclass throws ClassCastException unless the template makes the class extend or implement
    // invokerClass.
    return CompilerUtil.newInstance(clz.asSubclass(invokerClass));
  }
}
