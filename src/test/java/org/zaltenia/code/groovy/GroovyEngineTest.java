/*
 * Tests the Groovy code engine outside BSF. compile writes a file under a fresh temporary folder,
 * builds an engine by reflection with the host as its CodeManager, and compiles the file into a
 * Script whose run binds a and b. invoke runs a Script inside the wrapper that the file's
 * categories attribute selects. The tests check class names taken from the path, compile errors as
 * IOExceptions, categories, and how exceptions leave the wrapper.
 */
package org.zaltenia.code.groovy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeoutException;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.zaltenia.Zaltenia;
import org.zaltenia.code.AbstractCodeEngine;
import org.zaltenia.code.CodeManager;
import org.zaltenia.code.CodeWrapperFactory;
import org.zaltenia.invoker.Invoker;

public class GroovyEngineTest
{
  public interface Script
    extends Invoker
  {
    public Object run(Object a, Object b) throws Exception;
  }

  /**
   * A Groovy category: inside a wrapper that lists it, b.shout() on a String calls this method
   * with b as self.
   */
  public static class Shout
  {
    public static String shout(String self)
    {
      return self.toUpperCase() + "!";
    }
  }

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private Zaltenia zaltenia;

  @Before
  public void setUp()
  {
    zaltenia = new Zaltenia(folder.getRoot());
  }

  private Script compile(String path, String text)
    throws Exception
  {
    File file = new File(folder.getRoot(), path);
    // Creating the parent folders lets nested paths such as /WEB-INF/Events/say-hello.groovy be
    // written.
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));

    String className = GroovyInfo.INSTANCE.getImplClassName("groovy");
    AbstractCodeEngine engine = (AbstractCodeEngine) Class.forName(className)
      .getConstructor(CodeManager.class).newInstance(zaltenia);

    return engine.compileCode(path, 1, 1, path, Script.class,
                              Script.class.getMethod("run", Object.class, Object.class),
                              new String[] { "a", "b" });
  }

  private Object invoke(final Script script, String path, final Object a, final Object b)
    throws Exception
  {
    return ZalteniaGroovySupport.getCodeWrapper(zaltenia, path).invoke(new Callable<Object>()
    {
      public Object call() throws Exception
      {
        return script.run(a, b);
      }
    });
  }

  @Test
  public void compilesAndRunsScript()
    throws Exception
  {
    Script script = compile("/WEB-INF/Events/say-hello.groovy",
                            "// Multiplies a by b.\nimport java.math.*\n\n"
                            + "BigInteger.valueOf(a).multiply(BigInteger.valueOf(b))\n");

    // Arithmetic needs no category, so run is called here without a wrapper.
    assertEquals(BigInteger.valueOf(42), script.run(6, 7));
    // The folders become the package, and the file name without its extension becomes the class,
    // as NameEncoder.makePackageClassName builds them.
    assertEquals("WEB_45_INF.Events.say_45_hello", script.getClass().getName());
    assertEquals("hello", compile("/hello.groovy", "a").getClass().getName());
    assertEquals("String[]", GroovyCompiler.className(String[].class));
  }

  @Test
  public void compileErrorsAreIOExceptions()
    throws Exception
  {
    try
    {
      // The error is on the third line of the text, so the reported line counts the leading
      // comment line too.
      compile("/bad.groovy", "// one\nint x = 1\nx = = 2\n");
      fail();
    }
    catch (IOException e)
    {
      assertTrue(e.getMessage(), e.getMessage().contains("line 3"));
    }

    try
    {
      compile("/import.groovy", "import java.\n1\n");
      fail();
    }
    catch (IOException e)
    {
      assertEquals("Bad groovy file(missing identifier part after . in import)", e.getMessage());
    }
  }

  @Test
  public void categoriesComeFromTheAttribute()
    throws Exception
  {
    Script script = compile("/shout.groovy", "b.shout() + ' ' + a.call('greeted')");

    // With no attribute there is no wrapper at all.
    assertNull(ZalteniaGroovySupport.getCodeWrapper(zaltenia, "/shout.groovy"));

    zaltenia.setAttribute("/shout.groovy", "groovy-categories", Shout.class.getName());
    assertEquals("HI! event /WEB-INF/Events/greeted", invoke(script, "/shout.groovy", zaltenia, "hi"));

    // An unknown class fails as soon as the wrapper is asked for, not when the script runs.
    zaltenia.setAttribute("/shout.groovy", "groovy-categories", "no.such.Category");
    try
    {
      ZalteniaGroovySupport.getCodeWrapper(zaltenia, "/shout.groovy");
      fail();
    }
    catch (IOException e)
    {
      assertTrue(e.getCause() instanceof ClassNotFoundException);
    }
  }

  @Test
  public void wrapperRethrowsWhatTheScriptThrew()
    throws Exception
  {
    Script script = compile("/fails.groovy",
                            "throw new java.util.concurrent.TimeoutException(b)");
    zaltenia.setAttribute("/fails.groovy", "groovy-categories", "");

    try
    {
      // Unlike the BSF path, the wrapper lets the script's checked exception through unwrapped.
      invoke(script, "/fails.groovy", null, "late");
      fail();
    }
    catch (TimeoutException e)
    {
      assertEquals("late", e.getMessage());
    }
  }
}
