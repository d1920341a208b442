// Stand-in for the IntelliJ Platform: matches file names for a file type association, written from the plug-in's call sites.
package com.intellij.openapi.fileTypes;

import org.jetbrains.annotations.NotNull;

public interface FileNameMatcher {
    boolean acceptsCharSequence(CharSequence fileName);

    String getPresentableString();
}
