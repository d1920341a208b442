/*
 * Holds one coordinate. name joins the group and artifact as g:a and is null when either one is
 * missing. The version is never part of name.
 */
package com.github.cyvotia.chat.conversation.agent.context.skill.metadata.buildtool.buildfile

internal data class Dependency(val groupId: String?, val artifactId: String?, val version: String?) {
    val name: String? get() {
        if (groupId == null) return null
        if (artifactId == null) return null
        return "$groupId:$artifactId"
    }
}
