package com.github.cyvotia.chat.agent

import com.github.cyvotia.chat.agent.avatar.RemoteAgentAvatarService
import com.github.cyvotia.chat.conversation.agent.rpc.ConfirmationResponse

data class RemoteAgent(
    /** The agent slug used to invoke agent, e.g. github */
    val slug: String,

    /** The agent name, e.g. GitHub.com */
    val name: String,

    /** Agent description, e.g. "Ask about GitHub repos, issues, and pull requests" */
    val description: String,

    /** URL of the agent avatar, if any */
    val avatarUrl: String?
) {

    companion object {
        private const val SLUG = "slug"
        private val slugFromInputRegex = """^@(?<$SLUG>\S+)""".toRegex()

        internal const val INPUT_PREFIX = "@"

        /**
         * A var, so the shared avatar service can be replaced.
         */
        var avatarService: RemoteAgentAvatarService = RemoteAgentAvatarService()

        /**
         * A confirmation's slug wins. Otherwise the input is trimmed first, so leading spaces are
         * allowed. The result is null when neither gives a slug.
         */
        fun slugFromUserMessage(input: String, confirmation: ConfirmationResponse? = null) =
            confirmation?.agentSlug ?: slugFromInputRegex.find(input.trim())?.groups?.get(SLUG)?.value
    }
}
