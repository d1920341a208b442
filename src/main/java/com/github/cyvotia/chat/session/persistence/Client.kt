/*
 * Describes the editor: its name, version and plugin version.
 */
package com.github.cyvotia.chat.session.persistence

interface Client {
    val editorName: String
    val editorVersion: String
    val editorPluginVersion: String
}
