package org.zaltenia.bsf;

import org.apache.bsf.BSFException;

/**
 * What a compiler is asked to compile for a body, the key's id.
 */
public abstract class Key<C>
{
  private final Object id;

  protected Key(Object id)
  {
    this.id = id;
  }

  public Object getId()
  {
    return id;
  }

  /**
   * Calls the compileKey overload of compiler that takes this kind of key.
   */
  protected abstract C compileKey(Compiler<?, C> compiler, Compiler.CompilerContext cc)
    throws BSFException;
}
