package com.github.cyvotia.chat.session.component

/**
 * The chat and agent session toolbars are the same row as the edit session's: a left component
 * and action buttons aligned to the east.
 */
typealias ChatSessionToolBarComponent = com.github.cyvotia.agent.edit.session.component.EditSessionToolBarComponent
