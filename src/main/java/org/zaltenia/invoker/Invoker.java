package org.zaltenia.invoker;

/**
 * Marker for the host's invoker types. A compiled script implements one of them.
 */
public interface Invoker
{
}
