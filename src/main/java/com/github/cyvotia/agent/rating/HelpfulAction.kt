/*
 * Toggle action that marks a chat message as helpful with a like icon; its behaviour comes from
 * RatingAction with the HELPFUL rating.
 */
package com.github.cyvotia.agent.rating

import com.github.cyvotia.CopilotBundle
import com.github.cyvotia.CopilotIcons
import com.github.cyvotia.chat.message.ChatMessageRating

class HelpfulAction : RatingAction(
    text = CopilotBundle.get("copilot.chat.message.helpful"),
    description = CopilotBundle.get("copilot.chat.message.helpful.description"),
    icon = CopilotIcons.Like,
    rating = ChatMessageRating.HELPFUL
) {
}
