/*
 * Pairs one session with the Swing component that shows it; it is disposable too.
 */
package com.github.cyvotia.agent.session

import com.intellij.openapi.Disposable

import javax.swing.JComponent

interface SessionController<out TSession: Session>: Disposable.Default {
    val session: TSession
    val component: JComponent
}
