package com.splunk.mr;

/**
 * Thrown when a MapReduce job for the queued splits could not be started.
 */
public class JobStartException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    /**
     * Unchecked, so it can leave gotSplit and finished, which declare no checked exceptions.
     */
    public JobStartException(String message, Throwable cause) {
        super(message, cause);
    }
}
