package com.splunk.mr.input;

/**
 * Receives objects one at a time from a producer (split generation, file listing, pipelines).
 */
public interface ObjectAcceptor<E>
{
    /**
     * @return false to tell the producer to stop
     */
    public <T extends E> boolean accept(T obj);
}
