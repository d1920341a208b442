package com.github.cyvotia.statusBar

import com.github.cyvotia.CopilotIcons
import com.github.cyvotia.TestHost
import com.github.cyvotia.TestUser
import com.github.cyvotia.status.CopilotStatus
import com.github.cyvotia.status.CopilotStatusService
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.impl.ActionMenuBuilder
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.CustomStatusBarWidget
import com.intellij.openapi.wm.WindowManager
import java.awt.Container
import java.awt.Window
import java.awt.event.MouseEvent
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.SwingUtilities
import kotlin.test.assertEquals
import kotlin.test.assertSame
import kotlin.test.assertTrue
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Test

/**
 * The status bar widget shows the status as icon and tooltip, and a click opens the menu for
 * it: sign-in menu when signed out, the main menu when Ready, the error menu otherwise.
 */
class CopilotStatusBarWidgetTest {
    companion object {
        @JvmStatic
        @AfterAll
        fun stop() = TestHost.stop()
    }

    private fun widget(project: Project): JLabel {
        var label: JLabel? = null
        ApplicationManager.getApplication().invokeAndWait {
            val widget = WindowManager.getInstance().getStatusBar(project).getWidget("com.github.cyvotia.status.widget")
            label = (widget as CustomStatusBarWidget).component as JLabel
        }
        return label!!
    }

    /** Clicks the widget and returns the action ids of the menu that opens (and closes it). */
    private fun clickMenu(label: JLabel): List<String?> {
        var ids: List<String?> = emptyList()
        ApplicationManager.getApplication().invokeAndWait {
            label.dispatchEvent(MouseEvent(label, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 5, 5, 1, false, MouseEvent.BUTTON1))
            val list = Window.getWindows().filter { it.isShowing }.firstNotNullOf { findList(it) }
            ids = (0 until list.model.size).map { ActionManager.getInstance().getId((list.model.getElementAt(it) as ActionMenuBuilder.Item).action) }
            SwingUtilities.getWindowAncestor(list).dispose()
        }
        return ids
    }

    private fun findList(c: Container): JList<*>? =
        c.components.firstNotNullOfOrNull { if (it is JList<*> && it.isShowing) it else (it as? Container)?.let(::findList) }

    @Test
    fun `the widget follows the status and opens the menu for it`() {
        val project = TestHost.start()
        val label = widget(project)
        assertEquals("Cyvotia: Not signed in", label.toolTipText)
        assertSame(CopilotIcons.CopilotDisconnected, label.icon)
        assertEquals(listOf("copilot.signIn", "copilot.logDiagnostics", "copilot.documentation"), clickMenu(label))

        TestUser.signIn()
        TestHost.waitUntil("the widget shows Ready") { label.toolTipText == "Cyvotia: Ready" }
        assertSame(CopilotIcons.COPILOTReady, label.icon)
        val ready = clickMenu(label)
        assertEquals("copilot.chat.open", ready.first())
        assertEquals("copilot.signOut", ready.last())

        CopilotStatusService.notifyApplication(CopilotStatus.AgentError, "proxy unreachable")
        TestHost.waitUntil("the widget shows the error") { label.toolTipText == "Cyvotia: Error (proxy unreachable)" }
        assertSame(CopilotIcons.CopilotBlocked, label.icon)
        val error = clickMenu(label)
        assertTrue("copilot.logCertificates" in error && "copilot.signIn" !in error && "copilot.signOut" !in error, "$error")
    }
}
