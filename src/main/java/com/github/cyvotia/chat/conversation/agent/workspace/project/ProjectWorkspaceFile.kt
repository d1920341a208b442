package com.github.cyvotia.chat.conversation.agent.workspace.project

import com.github.cyvotia.chat.conversation.agent.workspace.WorkspaceFile
import com.github.cyvotia.platform.utils.uri
import com.intellij.openapi.vfs.VirtualFile

/**
 * A project file as a [WorkspaceFile]. The URI is captured at creation, so a file reported as
 * deleted keeps the URI it had.
 */
data class ProjectWorkspaceFile(override val uri: String) : WorkspaceFile {
    constructor(file: VirtualFile) : this(file.uri)
}
