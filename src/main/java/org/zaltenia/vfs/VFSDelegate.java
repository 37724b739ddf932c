package org.zaltenia.vfs;

import java.io.IOException;

/**
 * The host's virtual file system, in which a body is a file.
 */
public interface VFSDelegate
{
  public String absolutePath(Object body) throws IOException;

  public String getText(Object body) throws IOException;

  /**
   * The body's attribute of that name, or null when it has none.
   */
  public Object getAttribute(Object body, String name) throws IOException;
}
