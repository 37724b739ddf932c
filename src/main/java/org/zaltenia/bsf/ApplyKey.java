package org.zaltenia.bsf;

import org.apache.bsf.BSFException;

/**
 * A body applied to arguments bound to names; types[i] is the type of names[i], or null.
 */
public class ApplyKey<C>
  extends Key<C>
{
  private final String[] names;
  private final Class<?>[] types;

  public ApplyKey(Object id, String[] names, Class<?>[] types)
  {
    super(id);
    this.names = names;
    this.types = types;
  }

  public String[] getNames()
  {
    return names;
  }

  public Class<?>[] getTypes()
  {
    return types;
  }

  protected C compileKey(Compiler<?, C> compiler, Compiler.CompilerContext cc)
    throws BSFException
  {
    return compiler.compileKey(this, cc);
  }
}
