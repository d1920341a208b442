// Stand-in for the IntelliJ Platform: the text diff settings (highlighting, whitespace, context) a diff context may carry, written from the plug-in's call sites.
package com.intellij.diff.tools.util.base;

import com.intellij.openapi.util.Key;

public class TextDiffSettingsHolder {
    public static class TextDiffSettings {
        public static final Key<TextDiffSettings> KEY = Key.create("TextDiffSettings");

        private HighlightPolicy highlightPolicy = HighlightPolicy.BY_WORD;
        private IgnorePolicy ignorePolicy = IgnorePolicy.DEFAULT;
        private int contextRange = 4;
        private boolean expandByDefault = true;

        public TextDiffSettings() {}

        public HighlightPolicy getHighlightPolicy() { return highlightPolicy; }

        /**
         * Setters here only store the value; IntelliJ's settings also notify their registered
         * listeners when the highlight or ignore policy changes.
         */
        public void setHighlightPolicy(HighlightPolicy value) { highlightPolicy = value; }

        public IgnorePolicy getIgnorePolicy() { return ignorePolicy; }

        public void setIgnorePolicy(IgnorePolicy value) { ignorePolicy = value; }

        public int getContextRange() { return contextRange; }

        public void setContextRange(int value) { contextRange = value; }

        public boolean isExpandByDefault() { return expandByDefault; }

        public void setExpandByDefault(boolean value) { expandByDefault = value; }
    }
}
