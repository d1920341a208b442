/*
 * Builds informational screens as UI DSL DialogPanels, one for each of the three objects of a
 * sealed hierarchy. Each object overrides createPanel and builds a new component tree on every
 * call. The protected Panel extensions add one row each for an icon, an HTML heading, a message or
 * a default-styled button, centered unless told otherwise. The sign-in screen stacks its main
 * content above a footer using GridBagLayout and then wraps that pair in an outer DSL panel that
 * fills the available space.
 */
package com.github.cyvotia.chat.auth

import com.github.cyvotia.CopilotBundleEx
import com.github.cyvotia.CopilotIcons
import com.github.cyvotia.github.GitHubService
import com.github.cyvotia.platform.utils.ProjectUtils
import com.intellij.ide.BrowserUtil
import com.intellij.ide.ui.laf.darcula.ui.DarculaButtonUI
import com.intellij.openapi.ui.DialogPanel
import com.intellij.ui.ClientProperty
import com.intellij.ui.dsl.builder.Align
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.AlignY
import com.intellij.ui.dsl.builder.Panel
import com.intellij.ui.dsl.builder.panel

import java.awt.BorderLayout
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.awt.Insets

import javax.swing.BorderFactory
import javax.swing.Icon
import javax.swing.JPanel

import kotlinx.html.h1
import kotlinx.html.stream.createHTML

/**
 * The private constructor limits subclasses to the objects nested here, so a when over PanelType
 * can cover every case.
 */
sealed class PanelType private constructor() {
    data object SignInPanel : PanelType() {
        override fun createPanel(): DialogPanel {
            val panelContent = JPanel(BorderLayout())
            val contentPanel = panel {
                icon(CopilotIcons.CopilotBig)
                title(CopilotBundleEx["copilot.chat.sign.in.panel.title"])
                message(CopilotBundleEx["copilot.chat.sign.in.panel.message"])
                message(CopilotBundleEx["copilot.chat.sign.in.panel.tip"], prefixIcon = CopilotIcons.Sparkle)
                // Clicking calls logout and then loginInteractive, in that order, on the same
                // GitHubService instance.
                button(CopilotBundleEx["copilot.chat.sign.in.panel.button"]) {
                    with(GitHubService.getInstance()) {
                        logout()
                        loginInteractive(ProjectUtils.getBestProject())
                    }
                }
            }

            val footerPanel = panel {
                message(
                    CopilotBundleEx["copilot.chat.sign.in.panel.footer.term"],
                    align = AlignX.LEFT,
                )
                message(CopilotBundleEx["copilot.chat.sign.in.panel.footer.tip"], align = AlignX.LEFT)
            }
            // Replacing the layout means the two children below are placed by their
            // GridBagConstraints.
            panelContent.layout = GridBagLayout()

            // Spare height is split 40/60 between the rows; with 500 spare pixels, the content row
            // gets 200 and the footer row gets 300. PAGE_END pins each child to the bottom of its
            // cell, and NONE keeps its preferred size.
            val gridBagConstraints = GridBagConstraints().apply {
                gridx = 0
                gridy = 0
                weightx = 1.0
                weighty = 0.4
                fill = GridBagConstraints.NONE
                anchor = GridBagConstraints.PAGE_END
                insets = Insets(0, 0, 0, 0)
            }
            panelContent.add(contentPanel, gridBagConstraints)

            // The same object can be reused because GridBagLayout stores its own copy of the
            // constraints on add; fill and insets carry over from the first setup.
            gridBagConstraints.apply {
                gridy = 1
                gridx = 0
                weightx = 1.0
                weighty = 0.6
                anchor = GridBagConstraints.PAGE_END
            }
            panelContent.add(footerPanel, gridBagConstraints)
            // The resizable row and column let panelContent grow to the full area, so GridBag has
            // spare height to share.
            return panel {
                row {
                    cell(panelContent)
                        .align(AlignX.FILL)
                        .align(AlignY.FILL)
                        .resizableColumn()
                }.resizableRow()
            }
        }
    }

    data object UnauthorizedPanel : PanelType() {
        override fun createPanel(): DialogPanel = panel {
            icon(CopilotIcons.CopilotNotAvailableBig)
            title(CopilotBundleEx["copilot.chat.unauthorized.panel.title"])
            message(CopilotBundleEx["copilot.chat.unauthorized.panel.message"])
            button(CopilotBundleEx["copilot.chat.unauthorized.panel.button"]) {
                BrowserUtil.browse("https://github.com/features/copilot#pricing")
            }
        }
    }

    data object LoadingPanel : PanelType() {
        override fun createPanel(): DialogPanel = panel {
            icon(CopilotIcons.CopilotChatBig)
            title(CopilotBundleEx["copilot.chat.loading.panel.title"])
            message(CopilotBundleEx["copilot.chat.loading.panel.message"])
        }.apply {
            this@apply.border = BorderFactory.createEmptyBorder(50, 32, 10, 32)
        }
    }

    abstract fun createPanel(): DialogPanel

    protected fun Panel.icon(icon: Icon, align: Align = AlignX.CENTER) {
        row {
            icon(icon).align(align)
        }
    }

    protected fun Panel.title(
        title: String,
        align: Align = AlignX.CENTER,
    ) {
        row {
            // With prettyPrint off, the h1 markup has no added whitespace, and the unary plus
            // escapes the title as text.
            val html = createHTML(prettyPrint = false).h1 { +title }
            text(html).align(align)
        }
    }

    protected fun Panel.message(
        message: String,
        align: Align = AlignX.CENTER,
        prefixIcon: Icon? = null,
    ) {
        row {
            // With an icon, a nested panel keeps the icon and text on one row and aligns them
            // together as a unit.
            if (prefixIcon != null) {
                panel {
                    row {
                        icon(prefixIcon)
                        text(message)
                    }
                }.align(align)
            } else {
                text(message).align(align)
            }
        }
    }

    protected fun Panel.button(
        text: String,
        align: Align = AlignX.CENTER,
        action: () -> Unit,
    ) {
        row {
            // Inside the row lambda this resolves to Row.button, and its action event is ignored.
            button(text) {
                action()
            }.applyToComponent {
                // The client property asks the Darcula button UI to draw the button in its default
                // style.
                ClientProperty.put(this, DarculaButtonUI.DEFAULT_STYLE_KEY, true)
            }.align(align)
        }
    }
}
