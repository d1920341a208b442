package com.github.cyvotia.chat.session.component

/**
 * The session-name label of the chat and agent toolbars; the same label as the edit session's.
 */
typealias SecondaryTextLabel = com.github.cyvotia.agent.edit.session.component.SecondaryTextLabel
