// Stand-in for the IntelliJ Platform: a code vision lens of plain text that runs an action when clicked, written from the plug-in's call sites.
package com.intellij.codeInsight.codeVision.ui.model

import com.intellij.codeInsight.codeVision.CodeVisionEntry
import com.intellij.codeInsight.codeVision.CodeVisionEntryExtraActionModel
import com.intellij.openapi.editor.Editor
import java.awt.event.MouseEvent
import javax.swing.Icon

open class TextCodeVisionEntry(
    val text: String,
    providerId: String,
    icon: Icon? = null,
    longPresentation: String = text,
    tooltip: String = "",
    extraActions: List<CodeVisionEntryExtraActionModel> = emptyList(),
) : CodeVisionEntry(providerId, icon, longPresentation, tooltip, extraActions) {
    override val presentationText: String
        get() = text
}

open class ClickableTextCodeVisionEntry(
    text: String,
    providerId: String,
    val onClick: (MouseEvent?, Editor) -> Unit = { _, _ -> },
    icon: Icon? = null,
    longPresentation: String = text,
    tooltip: String = "",
    extraActions: List<CodeVisionEntryExtraActionModel> = emptyList(),
) : TextCodeVisionEntry(text, providerId, icon, longPresentation, tooltip, extraActions), CodeVisionPredefinedActionEntry {
    override fun onClick(editor: Editor, event: MouseEvent?) = onClick(event, editor)
}

/** An entry that does something when clicked. */
interface CodeVisionPredefinedActionEntry {
    fun onClick(editor: Editor, event: MouseEvent?)
}
