/*
 * Pairs each text-area action with its action-map key and the keystroke that triggers it;
 * addAction stores the action under the key and binds the keystroke to that key.
 */
package com.github.cyvotia.agent.input.textAreaActions

import java.awt.event.InputEvent
import java.awt.event.KeyEvent
import javax.swing.KeyStroke

enum class ActionType(
    val key: String,
    val keyStroke: KeyStroke,
) {
    UP("upAction", KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0)),
    DOWN("downAction", KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0)),
    ENTER("enterAction", KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0)),
    TAB("tabAction", KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0)),
    SHIFT_TAB("shiftTabAction", KeyStroke.getKeyStroke(KeyEvent.VK_TAB, InputEvent.SHIFT_DOWN_MASK)),
    /**
     * Shift+Enter, kept apart from plain ENTER by its modifier mask.
     */
    NEWLINE("newlineAction", KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, InputEvent.SHIFT_DOWN_MASK)),
}
