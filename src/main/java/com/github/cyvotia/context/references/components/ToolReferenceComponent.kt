/*
 * A chip for a tool reference, built on ReferenceComponent. It reads the tool name, server and
 * description from user data attached to the VirtualFile and shows them as an HTML tooltip. The
 * icon is always a fixed external-tools icon rather than one chosen from the file. Whoever creates
 * the virtual file sets the companion keys before constructing the chip. The label text is set
 * first so it can serve as the fallback tool name.
 */
package com.github.cyvotia.context.references.components

import com.github.cyvotia.chat.contentExclusion.ContentExclusionStatusService
import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.github.cyvotia.platform.utils.observability.Logger
import com.intellij.icons.AllIcons
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.text.StringUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiManager
import javax.swing.Icon

class ToolReferenceComponent(
    virtualFile: VirtualFile,
    project: Project,
    referenceType: ReferenceType,
    isReadOnly: Boolean = false,
    log: Logger = GitHubLogger(ReferenceComponent::class.java),
    psiManagerProvider: () -> PsiManager = { PsiManager.getInstance(project) },
    contentExclusionsStatusService: ContentExclusionStatusService = ContentExclusionStatusService()
) : ReferenceComponent(virtualFile, project, referenceType, isReadOnly, log, psiManagerProvider, contentExclusionsStatusService) {

    init {
        // Show the file name without the tool suffix in the chip.
        fileNameLabel.text = virtualFile.name.removeSuffix(MCP_TOOL_FILE_SUFFIX)
        // Falls back to the stripped label, so a file named "grep.tool-type" with no name key
        // gives the tool name "grep".
        val toolName = virtualFile.getUserData(MCP_TOOL_NAME_KEY) ?: fileNameLabel.text
        val server = virtualFile.getUserData(MCP_TOOL_SERVER_KEY)
        val desc = virtualFile.getUserData(MCP_TOOL_DESCRIPTION_KEY)
        // Each value is XML-escaped because the tooltip renders as HTML, and a null or blank
        // server or description is left out instead of producing an empty line.
        toolTipText = buildString {
            append("<html>Tool: ")
            append(StringUtil.escapeXmlEntities(toolName))
            if (!server.isNullOrBlank()) append("<br>Server: ").append(StringUtil.escapeXmlEntities(server))
            if (!desc.isNullOrBlank()) append("<br>").append(StringUtil.escapeXmlEntities(desc))
        }
    }

    // Ignores isBlocked and returns the same icon in both cases.
    override suspend fun iconForFile(isBlocked: Boolean): Icon = AllIcons.General.ExternalTools

    companion object {
        val MCP_TOOL_SERVER_KEY: Key<String> = Key.create("copilot.mcpTool.server")
        val MCP_TOOL_NAME_KEY: Key<String> = Key.create("copilot.mcpTool.name")
        val MCP_TOOL_DESCRIPTION_KEY: Key<String> = Key.create("copilot.mcpTool.description")
        /**
         * removeSuffix leaves names without this suffix unchanged.
         */
        const val MCP_TOOL_FILE_SUFFIX = ".tool-type"
    }
}
