// Stand-in for the IntelliJ Platform: BaseOutputReader and its Options (how a process handler reads output), written from the plug-in's call sites.
package com.intellij.util.io;

public abstract class BaseOutputReader extends BaseDataReader {
    public static class Options {
        public static final Options BLOCKING = new Options() {
            @Override
            public SleepingPolicy policy() {
                return SleepingPolicy.BLOCKING;
            }
        };
        public static final Options NON_BLOCKING = new Options();

        public SleepingPolicy policy() {
            return SleepingPolicy.NON_BLOCKING;
        }

        /** Whether output is delivered line by line (true) or in chunks as read (false). */
        public boolean splitToLines() {
            return true;
        }

    }
}
