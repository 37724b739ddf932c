package org.zaltenia.code;

import org.zaltenia.vfs.VFSDelegate;

/**
 * What the host hands each code engine.
 */
public interface CodeManager
{
  public ClassLoader getClassLoader();

  public VFSDelegate getVFSDelegate();
}
