/*
 * Asks for an expression body; compileKey picks the compiler's EvalKey overload.
 */
package org.zaltenia.bsf;

import org.apache.bsf.BSFException;

public class EvalKey<C>
  extends Key<C>
{
  public EvalKey(Object id)
  {
    super(id);
  }

  protected C compileKey(Compiler<?, C> compiler, Compiler.CompilerContext cc)
    throws BSFException
  {
    return compiler.compileKey(this, cc);
  }
}
