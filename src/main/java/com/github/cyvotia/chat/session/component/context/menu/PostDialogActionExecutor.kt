/*
 * Exposes callbacks that menu items run after their dialog is confirmed.
 */
package com.github.cyvotia.chat.session.component.context.menu

interface PostDialogActionExecutor {
    val postDialogActions: MutableList<() -> Unit>
}
