/*
 * Pairs a label and an icon with a callback to run when the entry is chosen.
 */
package com.github.cyvotia.chat.inline

import javax.swing.Icon

internal data class PopupAction(val text: String, val icon: Icon, val action: () -> Unit)
