package com.github.cyvotia.context.references.components

import com.intellij.openapi.vfs.VirtualFile

/**
 * MCP tools are offered as context through light files named "<tool>.tool-type".
 */
fun VirtualFile.isMcpTool(): Boolean = !isDirectory && name.endsWith(ToolReferenceComponent.MCP_TOOL_FILE_SUFFIX, ignoreCase = true)

/**
 * Property form of isMcpTool().
 */
val VirtualFile.isMcpTool: Boolean
    @JvmName("isMcpToolFile") get() = isMcpTool()
