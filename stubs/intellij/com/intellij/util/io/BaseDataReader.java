// Stand-in for the IntelliJ Platform: BaseDataReader, written from the plug-in's call sites.
package com.intellij.util.io;

public abstract class BaseDataReader {
    /** How a reader waits for data: BLOCKING reads block on the stream, the others poll. */
    public interface SleepingPolicy {
        SleepingPolicy NON_BLOCKING = () -> 5;
        SleepingPolicy BLOCKING = () -> 0;
        SleepingPolicy SIMPLE = NON_BLOCKING;

        /** Milliseconds to sleep between polls; 0 means blocking reads. */
        int getTimeToSleep();
    }
}
