/*
 * Checks the ways a Groovy script can fire an event on the host. One script is compiled through
 * the code engine as a Greeter with an empty categories list. It runs inside its wrapper with name
 * "go" and returns a list with one result per call form.
 */
package org.zaltenia.ext.groovy;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.zaltenia.Zaltenia;
import org.zaltenia.code.AbstractCodeEngine;
import org.zaltenia.code.CodeManager;
import org.zaltenia.code.groovy.GroovyInfo;
import org.zaltenia.code.groovy.ZalteniaGroovySupport;
import org.zaltenia.example.GroovyExample.Greeter;

public class ZalteniaGroovyCategoryTest
{
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @Test
  public void scriptsFireEvents()
    throws Exception
  {
    // The two "as" casts make proxies of the servlet types from empty maps, so request and
    // response reach the event as non-null objects.
    String script = "def request = [:] as javax.servlet.http.HttpServletRequest\n"
      + "def response = [:] as javax.servlet.http.HttpServletResponse\n"
      + "[zaltenia.greeted.call(name),\n"
      + " zaltenia['greeted']([a: 1]),\n"
      + " zaltenia.events.greeted.call(42),\n"
      + " zaltenia.events['greeted'](),\n"
      + " zaltenia.greeted.call([a: 1], name, 42),\n"
      + " zaltenia.greeted.call(name, request, response),\n"
      + " zaltenia.call('greeted'),\n"
      + " zaltenia.doCall('greeted', [b: 2]),\n"
      + " zaltenia.invokeMethod('greeted', [c: 3])]\n";
    Files.write(new File(folder.getRoot(), "events.groovy").toPath(),
                script.getBytes(StandardCharsets.UTF_8));

    final Zaltenia zaltenia = new Zaltenia(folder.getRoot());
    // The empty value is needed for getCodeWrapper to give a wrapper at all.
    zaltenia.setAttribute("/events.groovy", "groovy-categories", "");
    AbstractCodeEngine engine = (AbstractCodeEngine)
      Class.forName(GroovyInfo.INSTANCE.getImplClassName("groovy"))
           .getConstructor(CodeManager.class).newInstance(zaltenia);
    final Greeter greeter = engine.compileCode(
      "/events.groovy", 1, 1, "/events.groovy", Greeter.class,
      Greeter.class.getMethod("run", Zaltenia.class, String.class),
      new String[] { "zaltenia", "name" });

    Object lines = ZalteniaGroovySupport.getCodeWrapper(zaltenia, "/events.groovy")
      .invoke(new Callable<Object>()
      {
        public Object call() throws Exception
        {
          return greeter.run(zaltenia, "go");
        }
      });

    String event = "event /WEB-INF/Events/greeted";
    // The stub names the arguments it gets, so each line shows how a call's arguments were sorted.
    // The map is the context, the String the command and 42 the payload, always written in that
    // order.
    assertEquals(Arrays.asList(event + " command=go",
                               event + " context={a=1}",
                               event + " payload=42",
                               event,
                               event + " context={a=1} command=go payload=42",
                               event + " command=go request response",
                               event,
                               event + " context={b=2}",
                               event + " context={c=3}"),
                 lines);
  }
}
