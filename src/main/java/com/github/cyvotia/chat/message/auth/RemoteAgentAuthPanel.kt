/*
 * Renders an in-chat card that asks the user to authorize a remote agent, and rebuilds the card as
 * the user clicks through it. The constructor builds the card once. The first click on Authorize,
 * and later the first click on Resend, each set a flag and call updatePanel. updatePanel throws
 * away the whole component tree and runs authPanel again, so the flags decide which rows appear
 * and how the buttons are styled. Colors and texts come from the private objects in the companion.
 */
package com.github.cyvotia.chat.message.auth

import com.github.cyvotia.CopilotBundleEx
import com.github.cyvotia.CopilotIcons
import com.github.cyvotia.chat.agent.RemoteAgent
import com.github.cyvotia.chat.agent.asInput
import com.github.cyvotia.chat.agent.avatar
import com.github.cyvotia.platform.utils.runOnEdt
import com.github.cyvotia.style.Style
import com.github.cyvotia.ui.Font
import com.github.cyvotia.ui.bold
import com.github.cyvotia.ui.component.Panel as ComponentPanel
import com.github.cyvotia.ui.component.RoundEmptyBorder
import com.github.cyvotia.ui.component.RoundLineBorder
import com.github.cyvotia.ui.component.scaleToWidth
import com.github.cyvotia.ui.component.update
import com.github.cyvotia.ui.dsl.background
import com.github.cyvotia.ui.dsl.border
import com.github.cyvotia.ui.dsl.font
import com.github.cyvotia.ui.dsl.foreground
import com.github.cyvotia.ui.dsl.gaps
import com.github.cyvotia.ui.dsl.horizontalAlignCenter
import com.github.cyvotia.ui.dsl.horizontalAlignFill
import com.github.cyvotia.ui.dsl.noGaps
import com.github.cyvotia.ui.dsl.onLeftClick
import com.github.cyvotia.ui.dsl.opaque
import com.github.cyvotia.ui.dsl.cell
import com.github.cyvotia.ui.dsl.html
import com.github.cyvotia.ui.dsl.icon
import com.github.cyvotia.ui.dsl.label
import com.github.cyvotia.ui.dsl.labelButton
import com.intellij.ide.BrowserUtil
import com.intellij.openapi.ui.DialogPanel
import com.intellij.ui.dsl.builder.Cell
import com.intellij.ui.dsl.builder.Panel
import java.awt.BorderLayout
import java.awt.Color
import javax.swing.BorderFactory
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel

/**
 * The resendQuestion callback is run at most once per panel. authorizationUri is opened on every
 * Authorize click.
 */
class RemoteAgentAuthPanel(
    private val remoteAgent: RemoteAgent,
    private val authorizationUri: String,
    private val resendQuestion: () -> Unit,
): JPanel(BorderLayout()) {

    /**
     * Both flags only move from false to true and are never reset. Once a button switches to the
     * disabled style, it stays that way for the life of the panel.
     */
    private var hasAuthorizeBeenClicked: Boolean = false
    private var hasResendBeenClicked: Boolean = false

    init {
        isOpaque = false
        // Keeps a 12px margin on the left and right between the card and the chat edges.
        border = BorderFactory.createEmptyBorder(0, 12, 0, 12)

        this.add(authPanel())
    }

    /**
     * Builds the card in two stages. apply paints the inner panel's background and rounded border.
     * let then places it in an outer panel through a fill-aligned cell, so the card stretches to
     * the full available width. Every call reads the current flags.
     */
    private fun authPanel(): DialogPanel =  ComponentPanel.panelBuilder {
        avatars(JLabel(remoteAgent.avatar?.large)) {
            horizontalAlignCenter()
            gaps { top(24) }
        }
        row {
            label(AuthTexts.AUTH_TITLE) {
                horizontalAlignCenter()
                foreground(AuthColors.primaryText)
                font(bold(Font.xLarge))
                gaps { top(16) }
            }
        }
        row {
            html(
                "<div style='text-align: center;'>${remoteAgent.asInput} ${AuthTexts.AUTH_DESCRIPTION}</div>"
            ) {
                horizontalAlignCenter()
                foreground(AuthColors.secondaryText)
                gaps {
                    top(8)
                    left(8)
                    right(8)
                }
            }
        }
        row {
            html(
                "<div style='text-align: center;'>${AuthTexts.AUTH_INSTRUCTIONS}</div>"
            ) {
                horizontalAlignCenter()
                foreground(AuthColors.secondaryText)
                gaps {
                    top(16)
                    left(8)
                    right(8)
                }
            }
        }
        row {
        labelButton(AuthTexts.AUTHORIZE) {
                opaque(true)
                horizontalAlignCenter()
                // Before the first click this uses the enabled colors. After the rebuild it uses
                // the disabled colors, yet the click handler still opens the browser.
                toggleableButton(!hasAuthorizeBeenClicked)
                onLeftClick {
                    BrowserUtil.browse(authorizationUri)

                    // Only the first click triggers a rebuild. Later clicks only open the URI
                    // again.
                    if (!hasAuthorizeBeenClicked) {
                        hasAuthorizeBeenClicked = true
                        updatePanel()
                    }
                }
                // The bottom gap is added only while Authorize is the last row. After the click,
                // the Resend row below supplies the bottom 28px instead.
                gaps {
                    top(28)
                    if(!hasAuthorizeBeenClicked) {
                        bottom(28)
                    }
                }
            }
        }
        // The Resend row exists only in builds made after Authorize was clicked, because this flag
        // is read while the card is being built.
        if(hasAuthorizeBeenClicked) {
            row {
                labelButton(AuthTexts.RESEND_QUESTION) {
                    opaque(true)
                    horizontalAlignCenter()
                    toggleableButton(!hasResendBeenClicked)
                    onLeftClick {
                        // This guard keeps resendQuestion to one call. Further clicks find the
                        // flag set and do nothing, matching the disabled style.
                        if (!hasResendBeenClicked) {
                            hasResendBeenClicked = true
                            resendQuestion()
                            updatePanel()
                        }
                    }
                    gaps {
                        top(28)
                        bottom(28)
                    }
                }
            }
        }

    }.apply {
        isOpaque = true
        background = Style.Colors.RemoteAgentAuth.background
        border = RoundLineBorder(Style.Colors.RemoteAgentAuth.border, roundedCorners = true)
    }.let { authPanel ->
        ComponentPanel.panelBuilder {
            row {
                cell(authPanel) {
                    horizontalAlignFill()
                    opaque(true)
                }
            }
        }
    }

    /**
     * Puts the agent avatar, a connector icon and the scaled badge side by side in one nested
     * panel. If agentAvatar is null, only the badge is shown. The call in authPanel always passes
     * a JLabel, so that branch is taken there even when the avatar icon is missing.
     */
    private fun Panel.avatars(
        agentAvatar: JLabel?,
        init: Cell<JComponent>.() -> Unit = {},
    ) = row {
        cell(
            ComponentPanel.panelBuilder {
                row {
                    if (agentAvatar != null) {
                        cell(agentAvatar) {
                            noGaps()
                        }

                        icon(CopilotIcons.Connector) {
                            gaps {
                                left(7)
                                right(7)
                            }
                        }
                    }
                    icon(CopilotIcons.GithubBadge.scaleToWidth(48)) {
                        noGaps()
                    }
                }
            }
        ) {
            // Transparent, so the card's background shows behind the icons. The caller's init is
            // applied afterwards, so it can add alignment and gaps.
            opaque(false)
            init()
        }
    }

    /**
     * Replaces the child rather than editing rows in place. removeAll drops the old card, and the
     * new card is built from the current flags. The relayout runs on the EDT because click
     * handlers may fire before layout settles.
     */
    private fun updatePanel() {
        this.removeAll()
        this.add(authPanel())
        runOnEdt {
            update()
        }
    }

    /**
     * Chooses the look from the flag passed in. The click handlers decide separately whether a
     * click has any effect.
     */
    private fun Cell<JComponent>.toggleableButton(enabled: Boolean) {
        if (enabled) {
            this.enabledButton()
        } else {
            this.disabledButton()
        }
    }

    private fun Cell<JComponent>.enabledButton() {
        this.foreground(AuthColors.enabledButtonForeground)
        this.background(AuthColors.enabledButtonBackground)
        this.roundBorder(AuthColors.enabledButtonBackground)
    }

    /**
     * A disabled button takes the card's own background and border colors, so it blends into the
     * card.
     */
    private fun Cell<JComponent>.disabledButton() {
        this.foreground(AuthColors.disabledButtonForeground)
        this.background(AuthColors.disabledButtonBackground)
        this.roundBorder(AuthColors.disabledButtonBorder)
    }

    /**
     * The rounded border has a 6px arc and 6px vertical by 12px horizontal padding. Its color is
     * tinted by the caller.
     */
    private fun Cell<JComponent>.roundBorder(color: Color): Cell<JComponent> =
        border(RoundEmptyBorder(color = color, arc = 6, top = 6, left = 12, bottom = 6, right = 12))

    companion object {
        // Several entries are aliases. A disabled button reuses the secondary text color and the
        // card background and border, so changing a card color also changes disabled buttons.
        private object AuthColors {
            val primaryText = Style.Colors.PRIMARY_TEXT

            val secondaryText = Style.Colors.SECONDARY_TEXT

            val background = Style.Colors.RemoteAgentAuth.background

            val border = Style.Colors.RemoteAgentAuth.border

            val enabledButtonForeground = primaryText

            val enabledButtonBackground = Style.Colors.RemoteAgentAuth.authorizeButtonBackground

            val disabledButtonForeground = secondaryText

            val disabledButtonBackground = background

            val disabledButtonBorder = border
        }

        // All texts are read from the bundle when this object is initialized.
        private object AuthTexts {
            val AUTH_TITLE: String = CopilotBundleEx.Chat.RemoteAgent.authTitle

            val AUTH_DESCRIPTION: String = CopilotBundleEx.Chat.RemoteAgent.authDescription

            val AUTH_INSTRUCTIONS: String = CopilotBundleEx.Chat.RemoteAgent.authInstructions

            val AUTHORIZE: String = CopilotBundleEx.Chat.RemoteAgent.authorize

            val RESEND_QUESTION: String = CopilotBundleEx.Chat.RemoteAgent.resend
        }
    }
}
