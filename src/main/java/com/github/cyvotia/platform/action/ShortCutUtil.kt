/*
 * Adds keyboard shortcuts for actions to the active keymap. The overload with the override map
 * picks a binding by the active keymap's name, falls back to the default, and delegates to the
 * simpler overload. That overload parses the binding, checks it for conflicts and adds it only
 * when it is free or conflicts are ignored. Failures are logged as warnings and never thrown.
 */
package com.github.cyvotia.platform.action

import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.intellij.openapi.actionSystem.KeyboardShortcut
import com.intellij.openapi.keymap.KeymapManager
import javax.swing.KeyStroke

object ShortCutUtil {
    val log = GitHubLogger(ShortCutUtil::class.java)

    fun addActionShortcut(
        actionId: String,
        keyBinding: String,
        ignoreConflicts: Boolean = false
    ) {
        try {
            val keymapManager = KeymapManager.getInstance()
            val shortcut = KeyboardShortcut(KeyStroke.getKeyStroke(keyBinding), null)

            // Any action already bound to this shortcut counts as a conflict, and the shortcut is
            // then skipped unless ignoreConflicts is true.
            val conflicts = keymapManager.activeKeymap.getConflicts(actionId, shortcut)
            if (conflicts.isEmpty() || ignoreConflicts) {
                keymapManager.activeKeymap.addShortcut(actionId, shortcut)
            } else {
                log.warn("Failed to register default shortcut for $actionId because it was already taken")
            }
        } catch (e: Exception) {
            log.warn("Failed to register default shortcut for $actionId", e)
        }
    }

    fun addActionShortcut(
        actionId: String,
        defaultKeyBinding: String,
        ignoreConflicts: Boolean,
        overrideKeyBindings: Map<String, String> = emptyMap()
    ) {
        try {
            val keymapManager = KeymapManager.getInstance()

            // For example, with overrides {"Emacs" to "ctrl shift K"} and the Emacs keymap active,
            // "ctrl shift K" is used; under any other keymap name, defaultKeyBinding is used.
            val keyBinding = overrideKeyBindings[keymapManager.activeKeymap.name] ?: defaultKeyBinding

            addActionShortcut(actionId, keyBinding, ignoreConflicts)
        } catch (e: Exception) {
            log.warn("Failed to register default shortcut for $actionId", e)
        }
    }
}
