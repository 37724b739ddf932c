// A plain stand-in for the Zaltenia host: only the members that this project calls. It runs no
// event script; each event gives a line naming the event and the arguments it was given.
package org.zaltenia;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.zaltenia.code.CodeManager;
import org.zaltenia.io.IOUtil;
import org.zaltenia.vfs.VFSDelegate;

/**
 * The host over a root folder whose files are the bodies. A body is a path such as
 * "/scripts/hello.groovy".
 */
public class Zaltenia
  implements CodeManager, VFSDelegate
{
  private final File root;
  private final Map<String, Map<String, Object>> attributes =
    new HashMap<String, Map<String, Object>>();

  public Zaltenia(File root)
  {
    this.root = root;
  }

  public ClassLoader getClassLoader()
  {
    return getClass().getClassLoader();
  }

  public VFSDelegate getVFSDelegate()
  {
    return this;
  }

  public String absolutePath(Object body)
  {
    String path = body.toString();
    return path.startsWith("/") ? path : "/" + path;
  }

  public String getText(Object body)
    throws IOException
  {
    return IOUtil.readString(new FileInputStream(new File(root, absolutePath(body))));
  }

  public Object getAttribute(Object body, String name)
  {
    Map<String, Object> map = attributes.get(absolutePath(body));
    return map == null ? null : map.get(name);
  }

  public void setAttribute(String path, String name, Object value)
  {
    Map<String, Object> map = attributes.get(absolutePath(path));

    if (map == null)
      attributes.put(absolutePath(path), map = new HashMap<String, Object>());

    map.put(name, value);
  }

  public PathContext resolvePath(String dir)
  {
    return new PathContext(dir);
  }

  public PathContext resolvePath(String dir, String name)
  {
    return resolvePath(dir).resolve(name);
  }

  public Object event(PathContext pc)
  {
    return event(pc, null, null, null, null, null);
  }

  public Object event(PathContext pc, String command)
  {
    return event(pc, null, command, null, null, null);
  }

  public Object event(PathContext pc, Object payload)
  {
    return event(pc, null, null, payload, null, null);
  }

  public Object event(PathContext pc, String command, Object payload)
  {
    return event(pc, null, command, payload, null, null);
  }

  public Object event(PathContext pc, Map<String, Object> context)
  {
    return event(pc, context, null, null, null, null);
  }

  public Object event(PathContext pc, Map<String, Object> context, String command)
  {
    return event(pc, context, command, null, null, null);
  }

  public Object event(PathContext pc, Map<String, Object> context, Object payload)
  {
    return event(pc, context, null, payload, null, null);
  }

  public Object event(PathContext pc, Map<String, Object> context, String command, Object payload)
  {
    return event(pc, context, command, payload, null, null);
  }

  public Object event(PathContext pc, HttpServletRequest request, HttpServletResponse response)
  {
    return event(pc, null, null, null, request, response);
  }

  public Object event(PathContext pc, Map<String, Object> context,
                      HttpServletRequest request, HttpServletResponse response)
  {
    return event(pc, context, null, null, request, response);
  }

  public Object event(PathContext pc, String command,
                      HttpServletRequest request, HttpServletResponse response)
  {
    return event(pc, null, command, null, request, response);
  }

  public Object event(PathContext pc, Map<String, Object> context, String command,
                      HttpServletRequest request, HttpServletResponse response)
  {
    return event(pc, context, command, null, request, response);
  }

  public Object event(PathContext pc, Object payload,
                      HttpServletRequest request, HttpServletResponse response)
  {
    return event(pc, null, null, payload, request, response);
  }

  public Object event(PathContext pc, Map<String, Object> context, Object payload,
                      HttpServletRequest request, HttpServletResponse response)
  {
    return event(pc, context, null, payload, request, response);
  }

  public Object event(PathContext pc, String command, Object payload,
                      HttpServletRequest request, HttpServletResponse response)
  {
    return event(pc, null, command, payload, request, response);
  }

  /**
   * The line for the event at pc, naming each argument that was given.
   */
  public Object event(PathContext pc, Map<String, Object> context, String command, Object payload,
                      HttpServletRequest request, HttpServletResponse response)
  {
    StringBuilder line = new StringBuilder("event ").append(pc);

    if (context != null)
      line.append(" context=").append(context);

    if (command != null)
      line.append(" command=").append(command);

    if (payload != null)
      line.append(" payload=").append(payload);

    if (request != null)
      line.append(" request");

    if (response != null)
      line.append(" response");

    return line.toString();
  }
}
