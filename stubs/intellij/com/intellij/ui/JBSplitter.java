// Stand-in for the IntelliJ Platform: JBSplitter, a Splitter that remembers its proportion under a key, written from the plug-in's call sites.
package com.intellij.ui;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class JBSplitter extends Splitter {
    /** Proportions remembered for the session, by key (persistent state kept in memory). */
    private static final Map<String, Float> REMEMBERED = new ConcurrentHashMap<>();
    private final String proportionKey;

    public JBSplitter(boolean vertical, String proportionKey, float defaultProportion) {
        super(vertical, proportionKey != null ? REMEMBERED.getOrDefault(proportionKey, defaultProportion) : defaultProportion);
        this.proportionKey = proportionKey;
    }

    public JBSplitter(boolean vertical, float proportion) {
        this(vertical, null, proportion);
    }

    public JBSplitter(boolean vertical) {
        this(vertical, null, 0.5f);
    }

    public JBSplitter() {
        this(false);
    }

    @Override
    protected void proportionChanged(float newValue) {
        if (proportionKey != null) REMEMBERED.put(proportionKey, newValue);
    }
}
