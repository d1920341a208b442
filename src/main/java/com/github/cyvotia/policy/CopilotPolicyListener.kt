/*
 * Callback contract for policy changes, broadcast to subscribers over an application-level message
 * bus topic.
 */
package com.github.cyvotia.policy

import com.intellij.util.messages.Topic

fun interface CopilotPolicyListener {
    fun onCopilotPolicyChanged(copilotPolicy: CopilotPolicy)

    companion object {
        @Topic.AppLevel
        val TOPIC: Topic<CopilotPolicyListener> = Topic.create("copilot.policyChanged", CopilotPolicyListener::class.java)
    }
}
