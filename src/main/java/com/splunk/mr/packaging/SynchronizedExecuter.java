package com.splunk.mr.packaging;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * Coordinates work between processes by atomically creating a marker, here a file.
 */
public class SynchronizedExecuter<T> {
    
    private static Logger gLogger = Logger.getLogger("SynchronizedExecuter");
    
    public static interface AcquiredHandler<T> {
        /**
         * Called when the temp has been acquired.
         */
        void onAcquired(T acquired);
    }
    
    public static interface TempProvider<T> {
        /**
         * Returns the temp to try to acquire next.
         */
        T getTemp();
    }
    
    public static interface AtomicFactory<T> {
        /**
         * Try create. Return false if atomic creation failed.
         */
        boolean create(T toCreate);
    }
    
    /**
     * A generic way to abort trying something.
     * If there is a chance something will never commence,
     * use this interface to design that use case.
     */
    public static interface AbortCondition {
        boolean shouldStopRetrying();
    }
    public static AtomicFactory<File> createFileAtomically() {
        return new AtomicFactory<File>() {
            @Override
            public boolean create(File toCreate) {
                try {
                    // createNewFile is atomic against other processes, so only one caller gets
                    // true for a given file.
                    return toCreate.createNewFile();
                } catch (IOException ignore) {
                    return false;
                }
            }
        };
    }
    
    /**
     * Returns an abort condition that holds when the file installed exists, or when waiting took too long (>maxWait ms)
     */
    public static AbortCondition ifInstalledExistsOrExceedsTimeLimit(final File installed, final long maxWait, final long startTime) {
        return new AbortCondition() {
            @Override
            public boolean shouldStopRetrying() {
                // Stops once the target exists or more than maxWait ms have passed since
                // startTime.
                return installed.exists() ||
                       System.currentTimeMillis()-startTime > maxWait;
            }
        };
    }
    
    /**
     * Does some provided work synchronized over several processes.
     * The only requirement is that the interface method
     * 'create' overridden in the AtomicFactory interface is atomic.
     * 
     * @param tempProvider The TempProvider to use when creating
     * @param acquiredHandler The handler to call when creation has been acquired
     * @param abortCondition The condition to abort. Fx. if a 'creating' file exists, but will never exist. @see AbortCondition
     * @param creator The factory that atomically tries to create the temp
     * @param millisSleepPerTry The time to sleep before retrying creation of the file
     */
    public void executeSynchronized(TempProvider<T> tempProvider,
            AcquiredHandler<T> acquiredHandler,
            AbortCondition abortCondition,
            AtomicFactory<T> creator, long millisSleepPerTry) {
        executeOnAcquired(tempProvider, acquiredHandler, abortCondition, creator, millisSleepPerTry);
    }

    /**
     * Loops until the abort condition holds; a successful acquisition does not end the loop, so
     * the handler must make the condition true or the next temp will be tried.
     */
    public static <T> void executeOnAcquired(TempProvider<T> tempProvider, AcquiredHandler<T> acquiredHandler, AbortCondition abortCondition,
            AtomicFactory<T> creator, long millisSleepPerTry) {
        // The condition is checked before the first try, so nothing runs when it already holds.
        while (!abortCondition.shouldStopRetrying()) {
            T temp = tempProvider.getTemp();
            if (creator.create(temp)) {
                acquiredHandler.onAcquired(temp);
            } else {
                // Sleeps only after a failed create; after a successful handler call the condition
                // is checked again right away.
                sleep(millisSleepPerTry);
            }
        }
    }
    
    private static void sleep(long timeInMillis) {
        try {
            // An interrupt is ignored and the loop keeps retrying.
            Thread.sleep(timeInMillis);
        } catch (InterruptedException ignore) {
        }
    }
}
