/*
 * Builds a Swing panel: a bordered box with a header label above a scrollable list of checkboxes,
 * one per language in a LanguageAllowList. The constructor builds the whole component tree once in
 * init, so the rows come from allowList.languages as it stands at construction time. Each checkbox
 * gets the language's isAllowed property reference and is made read-only when the allow list
 * reports isReadOnly.
 */
package com.github.cyvotia.settings.language

import com.github.cyvotia.CopilotBundleEx
import com.github.cyvotia.ui.component.border
import com.github.cyvotia.ui.component.panelBuilder
import com.github.cyvotia.ui.dsl.border
import com.github.cyvotia.ui.dsl.cell
import com.github.cyvotia.ui.dsl.checkBox
import com.github.cyvotia.ui.dsl.gaps
import com.github.cyvotia.ui.dsl.horizontalAlignFill
import com.github.cyvotia.ui.dsl.horizontalScrollBarAsNeeded
import com.github.cyvotia.ui.dsl.label
import com.github.cyvotia.ui.dsl.noGaps
import com.github.cyvotia.ui.dsl.preferredSize
import com.github.cyvotia.ui.dsl.readOnly
import com.github.cyvotia.ui.dsl.verticalAlignFill
import com.github.cyvotia.ui.dsl.verticalScrollBarAsNeeded
import com.intellij.openapi.ui.DialogPanel
import com.intellij.ui.IdeBorderFactory
import com.intellij.ui.components.JBScrollPane
import com.intellij.ui.dsl.builder.Cell
import com.intellij.ui.dsl.builder.Panel
import com.intellij.ui.dsl.builder.Row
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.components.BorderLayoutPanel
import javax.swing.JComponent

/**
 * allowList defaults to a fresh LanguageAllowList and is public, so callers can read its languages
 * after the panel has been edited.
 */
class LanguageTable(val allowList: LanguageAllowList = LanguageAllowList()) : BorderLayoutPanel() {

    init {
        addToCenter(allowListPanel())
    }

    private fun allowListPanel(): DialogPanel {
        val container = panelBuilder {
            headerPanel()
            languagesPanel()
        }.border(IdeBorderFactory.createBorder())
        // The bordered container goes into an outer panel whose single cell fills both directions,
        // so the box stretches with the surrounding dialog.
        return panelBuilder {
            row {
                cell(container) {
                    horizontalAlignFill()
                    verticalAlignFill()
                }
            }
        }
    }

    /**
     * The optional init block runs after the default cell settings, so a caller can override the
     * gaps, alignment or border.
     */
    private fun Panel.headerPanel(init: Cell<JComponent>.() -> Unit = {}): Row =
        row {
            val header = panelBuilder {
                row {
                    label(Text.ENABLED_LANGUAGES_LABEL) {
                        gaps { small() }
                    }
                }
            }
            cell(header) {
                noGaps()
                horizontalAlignFill()
                border(IdeBorderFactory.createBorder())
                init()
            }
        }

    private fun Panel.languagesPanel(init: Cell<JComponent>.() -> Unit = {}): Row =
        row {
            val languagesList = panelBuilder {
                // One row is added per language, in the list's iteration order; an empty list
                // leaves the scroll area blank.
                allowList.languages.forEach { languagePanel(it) }
            }
            cell(JBScrollPane(languagesList)) {
                // The scroll pane's own border is removed because the container's border already
                // frames it.
                border(null)
                horizontalAlignFill()
                horizontalScrollBarAsNeeded()
                verticalScrollBarAsNeeded()
                // The preferred height is fixed at 215 scaled pixels, so a long language list
                // scrolls instead of growing the dialog.
                preferredSize(height = JBUI.scale(215))
                noGaps()
                init()
            }
        }

    private fun Panel.languagePanel(language: Language, init: Cell<JComponent>.() -> Unit = {}): Row =
        row {
            val languageRow = panelBuilder {
                row {
                    checkBox(language.name, language::isAllowed) {
                        gaps { topAndBottom(JBUI.scale(3)); left(JBUI.scale(6)) }
                        readOnly(allowList.isReadOnly)
                    }
                }
            }
            cell(languageRow) {
                init()
            }
        }

    object Text {
        /**
         * Reads the header text from the bundle when Text is first used.
         */
        val ENABLED_LANGUAGES_LABEL: String = CopilotBundleEx.ApplicationConfigurable.languagesEnabledLabel
    }

}
