// Stand-in for the IntelliJ Platform: data keys of the commit UI, written from the plug-in's call sites.
package com.intellij.openapi.vcs;

import com.intellij.openapi.actionSystem.DataKey;
import com.intellij.openapi.vcs.ui.CommitMessage;
import com.intellij.vcs.commit.AbstractCommitWorkflowHandler;

public final class VcsDataKeys {
    private VcsDataKeys() {}

    public static final DataKey<AbstractCommitWorkflowHandler<?, ?>> COMMIT_WORKFLOW_HANDLER = DataKey.create("Vcs.CommitWorkflowHandler");
    public static final DataKey<CommitMessage> COMMIT_MESSAGE_CONTROL = DataKey.create("Vcs.MessageControl");
}
