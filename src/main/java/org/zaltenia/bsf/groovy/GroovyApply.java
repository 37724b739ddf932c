/*
 * Single-method contract that compiled apply scripts implement; callers pass the manager and
 * arguments.
 */
package org.zaltenia.bsf.groovy;

import org.apache.bsf.BSFManager;

public interface GroovyApply
{
  public Object apply(BSFManager bsf, Object[] args) throws Exception;
}
