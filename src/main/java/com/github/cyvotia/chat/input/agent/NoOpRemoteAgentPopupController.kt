/*
 * A popup controller that does nothing: every method returns Unit, and isPopupEnabled always
 * reports false.
 */
package com.github.cyvotia.chat.input.agent

import com.github.cyvotia.chat.input.PopupController

object NoOpRemoteAgentPopupController : PopupController<RemoteAgentListItem> {
    override fun close() = Unit

    override fun isPopupEnabled() = false

    override fun highlightPrevious() = Unit

    override fun highlightNext() = Unit

    override fun select(item: RemoteAgentListItem?) = Unit
}
