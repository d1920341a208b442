/*
 * Builds the Swing content of the chat precondition panel from the preconditions snapshot given to
 * the constructor. While the chat-enabled status is unknown it shows a centered spinner with a
 * checking message. Otherwise it shows a "not available" icon, followed either by a token failure
 * section with an authorize button, or by an optional chat-not-enabled explanation and a retry
 * button. Both buttons ask the preconditions service to refresh. Nothing here rebuilds the layout,
 * so the panel keeps showing the state it was built from.
 */
package com.github.cyvotia.chat.precondition

import com.github.cyvotia.CopilotBundleEx
import com.github.cyvotia.CopilotIcons
import com.github.cyvotia.github.GitHubService
import com.github.cyvotia.platform.utils.project
import com.github.cyvotia.style.Style
import com.github.cyvotia.ui.Font
import com.github.cyvotia.ui.Spacing
import com.github.cyvotia.ui.component.panelBuilder
import com.github.cyvotia.ui.dsl.colored
import com.github.cyvotia.ui.dsl.font
import com.github.cyvotia.ui.dsl.gaps
import com.github.cyvotia.ui.dsl.horizontalAlignCenter
import com.github.cyvotia.ui.dsl.horizontalAlignLeft
import com.github.cyvotia.ui.dsl.noGaps
import com.github.cyvotia.ui.dsl.preferredSize
import com.github.cyvotia.ui.dsl.button
import com.github.cyvotia.ui.dsl.cell
import com.github.cyvotia.ui.dsl.html
import com.github.cyvotia.ui.dsl.icon
import com.github.cyvotia.ui.dsl.label
import com.github.cyvotia.ui.widthForFont
import com.intellij.ui.AnimatedIcon
import com.intellij.ui.dsl.builder.Cell
import com.intellij.ui.dsl.builder.Panel
import com.intellij.ui.dsl.builder.Row
import com.intellij.util.ui.components.BorderLayoutPanel
import javax.swing.BorderFactory
import javax.swing.JComponent
import javax.swing.JLabel

/**
 * Panel shown while the chat preconditions are checked and when they have failed.
 */
data class ChatPreconditionsPanel(private val preconditions: ChatPreconditions, private val preconditionsService: ChatPreconditionsService) : BorderLayoutPanel() {

    /**
     * The whole layout is built once during construction, so later changes to the preconditions
     * object are not reflected in the panel.
     */
    init {
        addToCenter(preconditionsPanel())
    }

    private fun preconditionsPanel() = panelBuilder {
        // The choice depends only on the chat-enabled status; token status matters only after the
        // check has finished.
        if (preconditions.isUnknown()) {
            checkingPrerequisites()
        } else {
            preconditionsFailed()
        }
    }.apply {
        // The empty border pads the content by 50 pixels on top, 30 on each side and 10 at the
        // bottom.
        border = BorderFactory.createEmptyBorder(50, 30, 10, 30)
    }

    private fun Panel.checkingPrerequisites() {
        row {
            icon(CopilotIcons.CopilotChatBig) {
                horizontalAlignCenter()
                noGaps()
            }
        }
        row {
            label(Text.CHECKING_TITLE) {
                horizontalAlignCenter()
                font(Font.xxLarge)
                colored(Style.Colors.Waitlist.text)
                gaps {
                    xLarge {
                        top()
                    }
                }
            }
        }
        row {
            // The spinner and description are wrapped in a nested panel so that the pair is
            // centered as one unit instead of cell by cell.
            val checking = panelBuilder {
                row {
                    cell(JLabel(AnimatedIcon.Default())) {
                        noGaps()
                    }
                    label(Text.CHECKING_DESCRIPTION) {
                        font(Font.medium)
                        colored(Style.Colors.Waitlist.text)
                        gaps {
                            small {
                                left()
                            }
                        }
                    }
                }
            }
            cell(checking) {
                horizontalAlignCenter()
                gaps {
                    medium {
                        top()
                    }
                }
            }
        }
    }

    private fun Panel.preconditionsFailed() {
        copilotNotAvailableIcon()
        // The token section needs both a failed token and a known app id. For example, a failed
        // token with a null app id falls through to the else branch and gets the retry button
        // instead.
        if (preconditions.token.status.isFailed() && preconditions.token.githubAppId != null) {
            tokenFailedPanel {
                gaps {
                    xLarge {
                        top()
                    }
                }
            }
        } else {
            // In this branch the explanation is optional, but the retry button is always added
            // below whatever comes before it.
            if (!preconditions.isChatEnabled()) {
                chatNotEnabledPanel {
                    gaps {
                        xLarge {
                            top()
                        }
                    }
                }
            }
            retryButton {
                gaps {
                    xLarge {
                        top()
                    }
                }
            }
        }
    }

    private fun Panel.copilotNotAvailableIcon() = row {
        icon(CopilotIcons.CopilotNotAvailableBig) {
            horizontalAlignCenter()
        }
    }

    /**
     * The caller's init runs last on the outer cell, so its gaps are added after the centering set
     * here.
     */
    private fun Panel.tokenFailedPanel(init: Cell<out JComponent>.() -> Unit = {}) = row {
        val tokenFailedPanel = panelBuilder {
            preconditionTitle(Text.TOKEN_FAILED_TITLE) {
                horizontalAlignCenter()
                gaps {
                    medium {
                        bottom()
                    }
                }
            }
            row {
                html(
                    "<div style='text-align: center;'>" +
                        Text.TOKEN_FAILED_DESCRIPTION +
                        "</div>"
                ) {
                    horizontalAlignCenter()
                    font(Font.medium)
                    colored(Style.Colors.Waitlist.text)
                    gaps {
                        medium {
                            top()
                        }
                    }
                }
            }
            row {
                button(
                    Text.TOKEN_FAILED_BUTTON_TEXT,
                    {
                        // With a null app id the button does nothing. Otherwise the interactive
                        // login runs first and the refresh is requested only after that call
                        // returns.
                        preconditions.token.githubAppId?.let {
                            GitHubService.getInstance().loginInteractive(project, it)
                            preconditionsService.refreshPreconditions()
                        }
                    }
                ) {
                    horizontalAlignCenter()
                    gaps {
                        xLarge {
                            top()
                        }
                    }
                }
            }
        }
        // The token section is centered with a plain cell rather than preconditionCell, so it does
        // not get the shared preferred width.
        cell(tokenFailedPanel) {
            horizontalAlignCenter()
            init()
        }
    }

    private fun Panel.chatNotEnabledPanel(init: Cell<out JComponent>.() -> Unit = {}) = row {
        val chatNotEnabledPanel = panelBuilder {
            preconditionTitle(Text.CHAT_NOT_ENABLED_TITLE) {
                gaps {
                    medium {
                        bottom()
                    }
                }
            }

            // This local helper stacks each description line with no gaps, so the three lines read
            // as one left-aligned paragraph.
            fun Panel.description(text: String) = row {
                label(text) {
                    horizontalAlignLeft()
                    font(Font.medium)
                    colored(Style.Colors.Waitlist.text)
                    noGaps()
                }
            }

            description(Text.CHAT_NOT_ENABLED_DESCRIPTION_LINE_1)
            description(Text.CHAT_NOT_ENABLED_DESCRIPTION_LINE_2)
            description(Text.CHAT_NOT_ENABLED_DESCRIPTION_LINE_3)
            row {
                html("<a href=\"https://help.example/chat-setup\">" + Text.CHAT_NOT_ENABLED_LINK_TEXT + "</a>") {
                    horizontalAlignLeft()
                    font(Font.medium)
                    colored(Style.Colors.Waitlist.text)
                    gaps {
                        medium {
                            top()
                        }
                    }
                }
            }
        }
        // preconditionCell gives this section the same preferred width as the retry row, so their
        // left edges line up under the centered icon.
        preconditionCell(chatNotEnabledPanel, init)
    }

    private fun Panel.retryButton(init: Cell<out JComponent>.() -> Unit = {}) = row {
        val retryButton = panelBuilder {
            row {
                button(
                    Text.RETRY,
                    {
                        // The button shows the retrying text and is disabled until the callback
                        // passed to refreshPreconditions restores it. This blocks repeated clicks
                        // from starting overlapping refreshes.
                        text = Text.RETRYING
                        isEnabled = false
                        preconditionsService.refreshPreconditions {
                            text = Text.RETRY
                            isEnabled = true
                        }
                    }
                ) {
                    horizontalAlignLeft()
                }
            }
        }
        preconditionCell(retryButton, init)
    }

    /**
     * Only the chat-enabled status decides whether the check is still running.
     */
    private fun ChatPreconditions.isUnknown() = chatEnabled.status.isUnknown()

    // Extra large spacing of 30 scaled pixels
    private fun Spacing.xLarge(init: Spacing.Size.() -> Unit = { all() }) {
        // The layout scales the gap for the screen's scale factor, so at 200% this is 60 physical
        // pixels.
        init(Size(30))
    }

    companion object {

        /**
         * The width is computed once, when the class is first loaded, as the widest listed string
         * measured at the title font. For example, if the chat-not-enabled title measures 420
         * pixels, both preconditionCell users get a preferred width of 420.
         */
        private val preconditionPanelWidth = listOf(
            Text.CHAT_NOT_ENABLED_TITLE,
        ).maxOf { it.widthForFont(Font.xxLarge) }

        /**
         * The title is left-aligned by default, and init runs after that styling. This is how the
         * token title's horizontalAlignCenter overrides the left alignment.
         */
        private fun Panel.preconditionTitle(title: String, init: Cell<out JComponent>.() -> Unit = {}) = row {
            label(title) {
                horizontalAlignLeft()
                font(Font.xxLarge)
                colored(Style.Colors.Waitlist.text)
                init()
            }
        }

        /**
         * The shared width keeps failure sections the same size. init runs last, so callers can
         * add gaps without losing the centering.
         */
        private fun Row.preconditionCell(component: JComponent, init: Cell<out JComponent>.() -> Unit = {}) = cell(component) {
            horizontalAlignCenter()
            preferredSize(preconditionPanelWidth)
            init()
        }

        /**
         * Each string is read from the bundle once, when this object is first used.
         */
        object Text {
            val CHECKING_TITLE = CopilotBundleEx.Precondition.Panel.Checking.title
            val CHECKING_DESCRIPTION = CopilotBundleEx.Precondition.Panel.Checking.description

            val CHAT_NOT_ENABLED_TITLE = CopilotBundleEx.Precondition.ChatEnabled.title
            val CHAT_NOT_ENABLED_DESCRIPTION_LINE_1 = CopilotBundleEx.Precondition.ChatEnabled.descriptionLine1
            val CHAT_NOT_ENABLED_DESCRIPTION_LINE_2 = CopilotBundleEx.Precondition.ChatEnabled.descriptionLine2
            val CHAT_NOT_ENABLED_DESCRIPTION_LINE_3 = CopilotBundleEx.Precondition.ChatEnabled.descriptionLine3
            val CHAT_NOT_ENABLED_LINK_TEXT = CopilotBundleEx.Precondition.ChatEnabled.linkText

            val TOKEN_FAILED_TITLE = CopilotBundleEx.Precondition.Token.title
            val TOKEN_FAILED_DESCRIPTION = CopilotBundleEx.Precondition.Token.description
            val TOKEN_FAILED_BUTTON_TEXT = CopilotBundleEx.Precondition.Token.authorize

            /**
             * These two labels are swapped on the retry button while a refresh is pending.
             */
            val RETRY = CopilotBundleEx.Precondition.Panel.retry
            val RETRYING = CopilotBundleEx.Precondition.Panel.retrying
        }
    }
}
