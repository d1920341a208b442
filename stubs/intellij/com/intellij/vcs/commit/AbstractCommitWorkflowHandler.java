// Stand-in for the IntelliJ Platform: the handler behind the commit UI, written from the plug-in's call sites.
package com.intellij.vcs.commit;

public abstract class AbstractCommitWorkflowHandler<W, U extends CommitWorkflowUi> {
    public abstract W getWorkflow();

    public abstract U getUi();
}
