// A plain stand-in for the Zaltenia host's PathContext: only the members that this project calls.
package org.zaltenia;

/**
 * A path in the host's virtual file system.
 */
public class PathContext
{
  private final String path;

  public PathContext(String path)
  {
    this.path = path;
  }

  public PathContext resolve(String name)
  {
    return new PathContext(path + "/" + name);
  }

  public String toString()
  {
    return path;
  }
}
