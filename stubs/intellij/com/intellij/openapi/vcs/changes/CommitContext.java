// Stand-in for the IntelliJ Platform: the context of one commit, written from the plug-in's call sites.
package com.intellij.openapi.vcs.changes;

public class CommitContext {
}
