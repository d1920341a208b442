// Stand-in for the IntelliJ Platform: code vision lenses of colored text, plain and clickable, written from the plug-in's call sites.
package com.intellij.codeInsight.codeVision.ui.model

import com.intellij.codeInsight.codeVision.CodeVisionEntry
import com.intellij.codeInsight.codeVision.CodeVisionEntryExtraActionModel
import com.intellij.codeInsight.codeVision.ui.model.richText.RichText
import com.intellij.openapi.editor.Editor
import java.awt.event.MouseEvent
import javax.swing.Icon

open class RichTextCodeVisionEntry(
    providerId: String,
    val text: RichText,
    icon: Icon? = null,
    longPresentation: String = "",
    tooltip: String = "",
    extraActions: List<CodeVisionEntryExtraActionModel> = emptyList(),
) : CodeVisionEntry(providerId, icon, longPresentation, tooltip, extraActions) {
    override val presentationText: String
        get() = text.text
}

open class ClickableRichTextCodeVisionEntry(
    providerId: String,
    text: RichText,
    val onClick: (MouseEvent?, Editor) -> Unit = { _, _ -> },
    icon: Icon? = null,
    longPresentation: String = "",
    tooltip: String = "",
    extraActions: List<CodeVisionEntryExtraActionModel> = emptyList(),
) : RichTextCodeVisionEntry(providerId, text, icon, longPresentation, tooltip, extraActions), CodeVisionPredefinedActionEntry {
    override fun onClick(editor: Editor, event: MouseEvent?) = onClick(event, editor)
}
