// Stand-in for the IntelliJ Platform: matches one exact file name, written from the plug-in's call sites.
package com.intellij.openapi.fileTypes;

import org.jetbrains.annotations.NotNull;

public class ExactFileNameMatcher implements FileNameMatcher {
    private final String fileName;
    private final boolean ignoreCase;

    public ExactFileNameMatcher(String fileName) {
        this(fileName, false);
    }

    public ExactFileNameMatcher(String fileName, boolean ignoreCase) {
        this.fileName = fileName;
        this.ignoreCase = ignoreCase;
    }

    public String getFileName() {
        return fileName;
    }

    @Override
    public boolean acceptsCharSequence(CharSequence name) {
        return ignoreCase ? fileName.equalsIgnoreCase(name.toString()) : fileName.contentEquals(name);
    }

    @Override
    public String getPresentableString() {
        return fileName;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ExactFileNameMatcher && ((ExactFileNameMatcher) o).fileName.equals(fileName) && ((ExactFileNameMatcher) o).ignoreCase == ignoreCase;
    }

    @Override
    public int hashCode() {
        return fileName.hashCode();
    }
}
