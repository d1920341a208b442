// Stand-in for the IntelliJ Platform: one code vision lens (text, icon, tooltip) of a provider, written from the plug-in's call sites.
package com.intellij.codeInsight.codeVision

import javax.swing.Icon

abstract class CodeVisionEntry(
    val providerId: String,
    val icon: Icon?,
    val longPresentation: String,
    val tooltip: String,
    val extraActions: List<CodeVisionEntryExtraActionModel>,
) {
    /** Whether the entry may be moved into the "more" popup when space is short. */
    var showInMorePopup: Boolean = true

    /** The text the lens shows. */
    abstract val presentationText: String
}

class CodeVisionEntryExtraActionModel(val displayText: String, val actionId: String?)
