/*
 * Toggle action that marks a chat message as unhelpful with a dislike icon; its behaviour comes
 * from RatingAction with the UNHELPFUL rating.
 */
package com.github.cyvotia.agent.rating

import com.github.cyvotia.CopilotBundle
import com.github.cyvotia.CopilotIcons
import com.github.cyvotia.chat.message.ChatMessageRating

class UnhelpfulAction : RatingAction(
    text = CopilotBundle.get("copilot.chat.message.unhelpful"),
    description = CopilotBundle.get("copilot.chat.message.unhelpful.description"),
    icon = CopilotIcons.Dislike,
    rating = ChatMessageRating.UNHELPFUL
) {
}
