// Stand-in for the IntelliJ Platform: a diff request comparing contents, written from the plug-in's call sites.
package com.intellij.diff.requests;

import com.intellij.diff.contents.DiffContent;

import java.util.List;

public abstract class ContentDiffRequest extends DiffRequest {
    public abstract List<DiffContent> getContents();

    public abstract List<String> getContentTitles();
}
