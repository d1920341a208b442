// Stand-in for the IntelliJ Platform: one revision in a file's or repository's history, written from the plug-in's call sites.
package com.intellij.openapi.vcs.history;

import java.util.Date;

public interface VcsFileRevision {
    String getCommitMessage();

    String getAuthor();

    Date getRevisionDate();
}
