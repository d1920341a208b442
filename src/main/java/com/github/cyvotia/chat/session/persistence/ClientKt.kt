/*
 * Builds Client values, by default from CopilotPlugin's editor name, editor version and plugin
 * version.
 */
@file:JvmName("ClientKt")

package com.github.cyvotia.chat.session.persistence

import com.github.cyvotia.CopilotPlugin

fun Client(): Client = Client(
    { CopilotPlugin.getReadableEditorName() },
    { CopilotPlugin.getEditorVersion() },
    { CopilotPlugin.getVersion() }
)

fun Client(
    editorName: () -> String,
    editorVersion: () -> String,
    editorPluginVersion: () -> String
): Client {
    // Each supplier is invoked once, here, so the returned Client keeps fixed values and never
    // calls the suppliers again.
    val name = editorName()
    val version = editorVersion()
    val pluginVersion = editorPluginVersion()
    return object : Client {
        override val editorName: String = name
        override val editorVersion: String = version
        override val editorPluginVersion: String = pluginVersion
    }
}
