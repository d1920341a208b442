/*
 * Converts between chat references and IntelliJ virtual files. The list helpers pick one reference
 * kind out of a mixed list with filterIsInstance. The file helpers build a reference from each
 * VirtualFile's uri. toChatReference chooses the kind for a single file, and the list converters
 * map it over every element in order.
 */
@file:JvmName("ChatReferenceKt")

package com.github.cyvotia.chat.message.references

import com.github.cyvotia.context.references.components.ToolReferenceComponent
import com.github.cyvotia.platform.utils.uri
import com.intellij.openapi.vfs.VirtualFile

import kotlin.jvm.JvmName

fun List<ChatReference>.toFileChatReferences() = filterIsInstance<FileChatReference>()

fun List<ChatReference>.toWebSearchChatReferences() = filterIsInstance<WebSearchChatReference>()

fun List<ChatReference>.toDirectoryChatReferences() = filterIsInstance<DirectoryChatReference>()

fun List<VirtualFile>.toChatReferences() = map { it.toChatReference() }

/**
 * Directories are checked first, so a directory whose name ends in the tool suffix still becomes a
 * DirectoryChatReference. Other files ending in .tool-type, in any letter case, become MCP tool
 * references, and everything else becomes a plain file reference.
 */
fun VirtualFile.toChatReference(): ChatReference = run {
    if (this.isDirectory) {
        this.toDirectoryChatReference()
    } else {
        if (this.name.endsWith(".tool-type", ignoreCase = true)) {
            this.toMcpToolChatReference()
        } else {
            this.toFileChatReference()
        }
    }
}

/**
 * The tool name is the file name without its suffix, so search.tool-type gives search. Server and
 * description are read from the file's user data and are null when those keys were never set.
 */
fun VirtualFile.toMcpToolChatReference(): McpToolChatReference = McpToolChatReference(
    uri = this.uri,
    name = this.name.removeSuffix(".tool-type"),
    server = this.getUserData(ToolReferenceComponent.MCP_TOOL_SERVER_KEY),
    description = this.getUserData(ToolReferenceComponent.MCP_TOOL_DESCRIPTION_KEY),
)

fun VirtualFile.toFileChatReference(): FileChatReference = FileChatReference(uri = this.uri)

/**
 * These overloads erase to the same JVM signature as the List<ChatReference> versions above, so
 * JvmName gives them distinct names.
 */
@JvmName("virtualFilesToFileChatReferences")
fun List<VirtualFile>.toFileChatReferences(): List<FileChatReference> = map { it.toFileChatReference() }

fun VirtualFile.toDirectoryChatReference(): DirectoryChatReference = DirectoryChatReference(uri = this.uri)

@JvmName("virtualFilesToDirectoryChatReferences")
fun List<VirtualFile>.toDirectoryChatReferences(): List<DirectoryChatReference> = map { it.toDirectoryChatReference() }
