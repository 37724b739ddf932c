/*
 * Tests the Groovy BSF engine end to end. setUp registers the Groovy languages and gives a new
 * manager a host over a fresh temporary folder as bean "vfs". write puts a script file there and
 * may set its categories attribute, and apply runs that file with parameters a and b. The tests
 * check results, a typed ApplyKey compiled directly, categories taken from the attribute, and that
 * failures reach the caller as BSFExceptions.
 */
package org.zaltenia.bsf.groovy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import groovy.lang.MissingMethodException;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;
import java.util.concurrent.TimeoutException;

import org.apache.bsf.BSFException;
import org.apache.bsf.BSFManager;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.zaltenia.Zaltenia;
import org.zaltenia.bsf.ApplyKey;
import org.zaltenia.code.groovy.GroovyEngineTest.Shout;
import org.zaltenia.ext.groovy.ZalteniaGroovyCategory;

public class GroovyEngineTest
{
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private Zaltenia zaltenia;
  private BSFManager manager;

  @Before
  public void setUp()
  {
    for (String name : GroovyInfo.INSTANCE.getNames())
      BSFManager.registerScriptingEngine(name, GroovyInfo.INSTANCE.getImplClassName(name),
                                         GroovyInfo.INSTANCE.getExtensions(name));

    zaltenia = new Zaltenia(folder.getRoot());
    manager = new BSFManager();
    manager.registerBean("vfs", zaltenia);
  }

  private String write(String path, String text, String categories)
    throws Exception
  {
    // Parent folders are not created, so only files at the root can be written.
    Files.write(new File(folder.getRoot(), path).toPath(), text.getBytes(StandardCharsets.UTF_8));

    // Null leaves the attribute unset, while an empty string sets an empty list.
    if (categories != null)
      zaltenia.setAttribute(path, "groovy-categories", categories);

    return path;
  }

  private Object apply(String path, Object a, Object b)
    throws BSFException
  {
    return manager.apply("groovy", path, 1, 1, path, new Vector<Object>(Arrays.asList("a", "b")),
                         new Vector<Object>(Arrays.asList(a, b)));
  }

  @Test
  public void appliesBody()
    throws Exception
  {
    String path = write("/multiply.groovy",
                        "// Multiplies a by b.\nimport java.math.*\n\n"
                        + "BigInteger.valueOf(a).multiply(BigInteger.valueOf(b))\n", null);

    assertEquals(BigInteger.valueOf(42), apply(path, 6, 7));

    GroovyCompiler compiler = new GroovyCompiler((GroovyEngine) manager.loadScriptingEngine("groovy"));
    // BSF's apply always gives null types, so a typed key is built by hand to reach that case.
    // Here a.sum() over 1 and 2 gives 3.
    GroovyApply sum = (GroovyApply) compiler.compile(new ApplyKey<Class<?>>(
      write("/sum.groovy", "a.sum()", null), new String[] { "a" }, new Class<?>[] { int[].class }));
    assertEquals(3, sum.apply(manager, new Object[] { new int[] { 1, 2 } }));
  }

  @Test
  public void categoriesComeFromTheAttribute()
    throws Exception
  {
    assertEquals("event /WEB-INF/Events/greeted",
                 apply(write("/empty.groovy", "a.call('greeted')", ""), zaltenia, null));

    String two = ZalteniaGroovyCategory.class.getName() + ", " + Shout.class.getName();
    // Shout turns "hi" into "HI!", and the host's event call still works with both categories
    // listed.
    assertEquals("HI! event /WEB-INF/Events/greeted",
                 apply(write("/two.groovy", "b.shout() + ' ' + a.call('greeted')", two), zaltenia, "hi"));

    try
    {
      // With no attribute the Shout category is absent, so shout is missing on a String and the
      // error comes back wrapped.
      apply(write("/direct.groovy", "b.shout()", null), zaltenia, "hi");
      fail();
    }
    catch (BSFException e)
    {
      assertTrue(e.getTargetException() instanceof MissingMethodException);
    }
  }

  @Test
  public void failuresAreBSFExceptions()
    throws Exception
  {
    try
    {
      apply(write("/fails.groovy", "throw new java.util.concurrent.TimeoutException(b)", ""), null, "late");
      fail();
    }
    catch (BSFException e)
    {
      assertTrue(e.getTargetException() instanceof TimeoutException);
      assertEquals("late", e.getTargetException().getMessage());
    }

    String path = write("/eval.groovy", "1", null);

    try
    {
      // Only apply is expected to work here: eval and exec both fail with an
      // UnsupportedOperationException as target.
      manager.eval("groovy", path, 1, 1, path);
      fail();
    }
    catch (BSFException e)
    {
      assertTrue(e.getTargetException() instanceof UnsupportedOperationException);
    }

    try
    {
      manager.exec("groovy", path, 1, 1, path);
      fail();
    }
    catch (BSFException e)
    {
      assertTrue(e.getTargetException() instanceof UnsupportedOperationException);
    }
  }
}
