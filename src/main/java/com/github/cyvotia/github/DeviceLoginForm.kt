/*
 * Builds the panel for the device-login step: a description, the verification address as a link,
 * and the user code in a text field with a copy icon. The constructor sets the panel's size first,
 * then adds one built panel to the center. Each row helper wraps its own nested panel in a cell
 * and runs the caller's init lambda on that cell, so the caller sets that row's gaps. The text
 * comes from bundle strings, and the address and code come from the response given to the
 * constructor.
 */
package com.github.cyvotia.github

import com.github.cyvotia.CopilotBundleEx
import com.github.cyvotia.ui.Font
import com.github.cyvotia.ui.component.minimumSize
import com.github.cyvotia.ui.component.panelBuilder
import com.github.cyvotia.ui.component.preferredSize
import com.github.cyvotia.ui.dsl.cell
import com.github.cyvotia.ui.dsl.extendableTextField
import com.github.cyvotia.ui.dsl.font
import com.github.cyvotia.ui.dsl.gaps
import com.github.cyvotia.ui.dsl.html
import com.github.cyvotia.ui.dsl.label
import com.github.cyvotia.ui.dsl.link
import com.github.cyvotia.ui.dsl.noGaps
import com.intellij.ide.ClipboardSynchronizer
import com.intellij.openapi.ui.DialogPanel
import com.intellij.ui.components.fields.ExtendableTextComponent
import com.intellij.ui.dsl.builder.Cell
import com.intellij.ui.dsl.builder.Panel
import com.intellij.ui.dsl.builder.Row
import com.intellij.util.PlatformIcons
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.components.BorderLayoutPanel
import java.awt.datatransfer.StringSelection
import javax.swing.JComponent

/**
 * The response is a constructor property, so it is already assigned when the init block builds the
 * rows that read it.
 */
class DeviceLoginForm(private val response: DeviceCodeResponse) : BorderLayoutPanel() {
    object Text {
        val DESCRIPTION: String = CopilotBundleEx.DeviceAuth.dialogDescription
        val WEBSITE_LABEL = CopilotBundleEx.DeviceAuth.websiteLabel
        val DEVICE_CODE_LABEL = CopilotBundleEx.DeviceAuth.codeLabel
        val COPY_DEVICE_CODE_TOOLTIP = CopilotBundleEx.DeviceAuth.copyTooltip
    }

    init {
        setStartingSize()
        addToCenter(deviceLoginPanel())
    }

    private fun deviceLoginPanel(): DialogPanel {
        // The three rows stack in this inner panel, each with a medium top gap.
        val container = panelBuilder {
            descriptionPanel {
                gaps { medium { top() } }
            }
            websitePanel {
                gaps { medium { top(2) } }
            }
            deviceCodePanel {
                gaps { medium { top(2) } }
            }
        }
        // The outer panel adds a small left and medium top margin around the whole stack.
        return panelBuilder {
            row {
                cell(container) {
                    gaps {
                        small { left() }
                        medium { top() }
                    }
                }
            }
        }
    }

    /**
     * The default empty init leaves the cell's layout unchanged; init applies to the cell holding
     * the nested panel, not to the HTML text inside it.
     */
    private fun Panel.descriptionPanel(init: Cell<out JComponent>.() -> Unit = {}): Row = row {
        panelBuilder {
            row {
                html(Text.DESCRIPTION) {
                    font(Font.medium)
                    noGaps()
                }
            }
        }.let { cell(it) { init() } }
    }

    private fun Panel.websitePanel(init: Cell<out JComponent>.() -> Unit = {}): Row = row {
        panelBuilder {
            row {
                label(Text.WEBSITE_LABEL) {
                    font(Font.medium)
                    noGaps()
                }
                // The same URI serves as both the shown text and the link target.
                link(response.verificationUri, response.verificationUri) {
                    font(Font.medium)
                    gaps { large { left(JBUI.scale(0xf)) } }
                }
            }
        }.let { cell(it) { init() } }
    }

    private fun Panel.deviceCodePanel(init: Cell<out JComponent>.() -> Unit = {}): Row = row {
        panelBuilder {
            row {
                label(Text.DEVICE_CODE_LABEL) {
                    font(Font.medium)
                    noGaps()
                }
                // The field starts with the user code and is ten columns wide.
                extendableTextField(response.userCode, columns = 10) {
                    font(Font.medium)
                    gaps { large { left(JBUI.scale(0x25)) } }
                    applyToComponent {
                        // copy icon inside the field puts the device code on the clipboard
                        setExtensions(ExtendableTextComponent.Extension.create(PlatformIcons.COPY_ICON, Text.COPY_DEVICE_CODE_TOOLTIP) {
                            // Here text is the field's current content, so any edit the user made
                            // is what gets copied; the selection is passed as both the content and
                            // its owner.
                            StringSelection(text).also { selection ->
                                ClipboardSynchronizer.getInstance().setContent(selection, selection)
                            }
                        })
                    }
                }
            }
        }.let { cell(it) { init() } }
    }

    /**
     * Minimum and preferred sizes are set to the same scaled values, so the panel starts at this
     * size and its layout minimum is never smaller.
     */
    private fun setStartingSize(width: Int = JBUI.scale(470), height: Int = JBUI.scale(150)) {
        minimumSize(width, height)
        preferredSize(width, height)
    }
}
