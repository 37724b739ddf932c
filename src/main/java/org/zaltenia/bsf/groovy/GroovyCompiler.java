/*
 * Turns script text into a Groovy class. filter peels the leading import statements off the text
 * into the context, and compile wraps the rest in a public class named from the file path. compile
 * writes the class header into cc.code before super.compile and the closing brace after it. Each
 * compileKey overload appends one method for its key type and returns null. Keys of class ApplyKey
 * also make the class implement GroovyApply, and init creates the instance through the generated
 * class's no-argument constructor.
 */
package org.zaltenia.bsf.groovy;

import groovy.lang.GroovyClassLoader;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.bsf.BSFDeclaredBean;
import org.apache.bsf.BSFException;
import org.zaltenia.bsf.ApplyKey;
import org.zaltenia.bsf.Compiler;
import org.zaltenia.bsf.EvalKey;
import org.zaltenia.bsf.ExecKey;
import org.zaltenia.bsf.Key;

public final class GroovyCompiler
  extends Compiler<Object, Class<? extends Object>>
{
  /**
   * Group 1 is the // comment up to, but not including, the line end; group 2 is everything after
   * it, so "// a\nx" splits into "// a" and "\nx".
   */
  static protected final Pattern singleLineCommentPattern =
    Pattern.compile("^(//(?ms:[^\\r\\n]*$))((?ms).*)");

  static protected final Pattern multiLineCommentPattern =
    Pattern.compile("^(?ms:(/\\*.*?\\*/))((?ms).*)");

  static protected final Pattern whitespacePattern =
    Pattern.compile("^((?ms:\\s+))((?ms).*)");

  /**
   * The \b keeps a word such as importFoo from matching; group 1 is all the text after the
   * keyword.
   */
  static protected final Pattern importPattern =
    Pattern.compile("^import\\b((?ms).*)");

  /**
   * Only ASCII letters, digits and underscore count, so a name holding $ or a non-ASCII letter
   * does not match.
   */
  static protected final Pattern identifierPattern =
    Pattern.compile("^([a-zA-Z0-9_]+)\\b((?ms).*)");

  /**
   * After a dot, either a name part or the * of an on-demand import.
   */
  static protected final Pattern importPartPattern =
    Pattern.compile("^([a-zA-Z0-9_]+\\b|\\*)((?ms).*)");

  /**
   * Looked up by the key's exact runtime class; keys without an entry get no implements clause.
   */
  static protected final HashMap<Class, Class> implementsMap =
    new HashMap<Class, Class>();

  static
  {
    implementsMap.put(ApplyKey.class, GroovyApply.class);
  }

  public class GroovyCompilerContext
    extends Compiler.CompilerContext
  {
    /**
     * Set by filter to the import section and copied into the generated source by compile.
     */
    protected StringBuilder imports;

    protected GroovyCompilerContext(Key<Class<? extends Object>> key)
      throws BSFException
    {
      super(GroovyCompiler.this, key);
    }
  }

  public static class NameEncoder
    extends Compiler.NameEncoder
  {
    /**
     * Underscore is escaped, as is any character not allowed at its position, as _code_ in
     * decimal: '-' becomes "_45_", '_' becomes "_95_", and a leading '1' becomes "_49_". Since no
     * raw underscore survives, two different names never encode to the same text.
     */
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
  }

  public GroovyCompiler(GroovyEngine engine)
  {
    super(engine, new GroovyCompiler.NameEncoder());
  }

  /**
   * Contexts made by newContext are always GroovyCompilerContext, so the cast holds for them.
   */
  protected String filter(CompilerContext context, String s)
    throws BSFException
  {
    return filter((GroovyCompilerContext) context, s);
  }

  /**
   * Copies each comment at the front of s to sb and returns the rest; whitespace between comments
   * ends the loop, which is why filterSkippable alternates the two.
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
   * On success, cc.imports followed by the returned string is exactly the input, because every
   * comment, space, name, dot and semicolon passed over is appended. The loop stops at the first
   * token that is not the import keyword.
   */
  protected String filter(GroovyCompilerContext cc, String s)
    throws BSFException
  {
    Matcher m;
    StringBuilder sb = new StringBuilder();
    StringBuilder sb1;

    while (true)
    {
      s = filterSkippable(sb, s);

      m = importPattern.matcher(s);

      if (m.matches())
      {
        // Each statement is built apart and only added to sb once it parses; a malformed one
        // throws instead.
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

            // For "java.util.*;", after "java" the loop takes ".util", then ".*", and stops at
            // ";"; comments and spaces between parts are allowed.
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
                  throw new BSFException(
                        "Bad groovy file" +
                        "(missing identifier part after . in import)");

                s = m.group(2);
              }
              else
                break;
            }

            // Any number of semicolons, including none, may end the statement.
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

            sb.append(sb1);
          }
          else
            throw new BSFException
                        ("Bad groovy file" +
                         "(missing identifier part after import)");
        }
        else
          throw new BSFException
                      ("Bad groovy file(missing whitespace after import)");
      }
      else
        break;
    }

    // compile reads this field, so filter has to run on the context first.
    cc.imports = sb;

    return s;
  }

  public void declareBean(BSFDeclaredBean bsfDeclaredBean)
    throws BSFException
  {
  }

  public void undeclareBean(BSFDeclaredBean bsfDeclaredBean)
    throws BSFException
  {
  }

  protected CompilerContext newContext(Key<Class<? extends Object>> key)
    throws BSFException
  {
    return new GroovyCompilerContext(key);
  }

  @Override
  protected Class<? extends Object> compile(CompilerContext cc)
    throws Throwable
  {
    return compile((GroovyCompilerContext) cc);
  }

  /**
   * Because the header is written before super.compile and the brace after it, anything
   * super.compile appends to cc.code lands inside the class body. With package p and class C from
   * makePackageClassName and an ApplyKey, the header is "package p;", then the imports, then
   * "public class C implements org.zaltenia.bsf.groovy.GroovyApply {".
   */
  protected Class<? extends Object> compile(GroovyCompilerContext cc)
    throws Throwable
  {
    String fileName =
      engine.getVFSDelegate().absolutePath(cc.key.getId());
    StringBuilder packageNameBuffer = new StringBuilder();
    StringBuilder classNameBuffer = new StringBuilder();
    nameEncoder.makePackageClassName(packageNameBuffer, classNameBuffer, fileName);

    StringBuilder sb = cc.code;

    // An empty package name emits no package statement, leaving the class in the default package.
    if (packageNameBuffer.length() > 0)
      sb.append("package ").append(packageNameBuffer).append(';');

    sb.append(cc.imports);

    sb.append("public class ").append(classNameBuffer);

    Class c = implementsMap.get(cc.key.getClass());

    if (c != null)
      sb.append(" implements ").append(c.getName());

    sb.append(" {");

    super.compile(cc);

    sb.append('}');

    if (engine.isDebugOn())
      System.err.println(sb);

    // A new GroovyClassLoader on each compile, parented by the manager's loader, so the script can
    // use the classes that loader sees.
    ClassLoader cl = getEngine().getManager().getClassLoader();
    GroovyClassLoader gcl = new GroovyClassLoader(cl);

    return gcl.parseClass(sb.toString(), fileName);
  }

  /**
   * The generated class declares no constructor, so newInstance uses Groovy's default no-argument
   * one.
   */
  protected Object init(CompilerContext cc, Class<? extends Object> clz)
    throws Throwable
  {
    return clz.newInstance();
  }

  /**
   * Binds each argument to a typed local before the script text: names {"x","y"} with types
   * {String.class, null} give "java.lang.String x = args[0]; Object y = args[1];". names needs an
   * entry for each type. The signature matches GroovyApply.apply, which the implements clause
   * requires.
   */
  public Class<? extends Object> compileKey(ApplyKey<Class<? extends Object>> key,
                                            CompilerContext cc)
    throws BSFException
  {
    StringBuilder sb = cc.code;
    sb.append("public Object apply(org.apache.bsf.BSFManager bsf, Object[] args) throws Exception {");

    String[] names = key.getNames();
    Class<?>[] types = key.getTypes();

    for (int i = 0; i < types.length; i++)
    {
      if (i != 0)
        sb.append(' ');

      Class<?> clz = types[i];
      sb.append(clz == null ? "Object" : clz.getCanonicalName()).append(' ').append(names[i]);
      sb.append(" = args[").append(i).append("];");
    }

    appendText(sb, "", cc.text);
    sb.append("}");

    return null;
  }

  /**
   * implementsMap has no entry for EvalKey, so this method gets no interface clause.
   */
  public Class<? extends Object> compileKey(EvalKey<Class<? extends Object>> key,
                                            CompilerContext cc)
    throws BSFException
  {
    StringBuilder sb = cc.code;
    sb.append("public Object eval(org.apache.bsf.BSFManager bsf) throws Exception {");
    appendText(cc.code, "", cc.text);
    sb.append("}");

    return null;
  }

  /**
   * Like the eval form, but void, and also without an interface from implementsMap.
   */
  public Class<? extends Object> compileKey(ExecKey<Class<? extends Object>> key,
                                            CompilerContext cc)
    throws BSFException
  {
    StringBuilder sb = cc.code;
    sb.append("public void exec(org.apache.bsf.BSFManager bsf) throws Exception {");
    appendText(cc.code, "", cc.text);
    sb.append("}");

    return null;
  }
}
