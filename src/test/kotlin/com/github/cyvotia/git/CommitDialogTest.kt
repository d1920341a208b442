/*
 * Sets up a git repository with one commit, then leaves main.py changed so the commit dialog has a
 * diff to work with. The tests run in declared order against the same open dialog. The first
 * reviews the uncommitted changes, and the second generates a commit message, including cancelling
 * a generation with a second click. The project also holds a commit-instructions file, and its
 * "[calc]" prefix is expected in the generated message.
 */
package com.github.cyvotia.git

import com.github.cyvotia.TestHost
import com.github.cyvotia.TestUser
import com.github.cyvotia.codeReview.InlineCodeReviewComponent
import com.intellij.idea.StandInHost
import com.intellij.notification.NotificationsManager
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.impl.ActionButton
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vcs.ui.CommitMessage
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import javax.swing.JDialog
import kotlin.test.assertEquals
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.MethodOrderer
import org.junit.jupiter.api.Order
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestMethodOrder

/** From the commit dialog, the uncommitted changes are reviewed and a commit message is generated. */
@TestMethodOrder(MethodOrderer.OrderAnnotation::class)
class CommitDialogTest {
    companion object {
        lateinit var project: Project

        private fun git(dir: Path, vararg args: String) {
            // Name and email are passed with each command, so commits succeed without any git
            // identity configured on the machine. Stderr is merged so that a failure reports all
            // of the output.
            val p = ProcessBuilder(listOf("git", "-c", "user.name=Test", "-c", "user.email=test@example.com") + args).directory(dir.toFile())
                .redirectErrorStream(true).start()
            // The output is read fully before waitFor, so a command that prints a lot cannot block
            // on a full pipe.
            val out = p.inputStream.readAllBytes().decodeToString()
            check(p.waitFor() == 0) { "git ${args.toList()}: $out" }
        }

        @JvmStatic
        @BeforeAll
        fun start() {
            System.setProperty(StandInHost.HEADLESS_PROPERTY, "false")
            project = TestHost.start(mapOf(
                "main.py" to "def add(a, b):\n    return a + b\n",
                ".github/git-commit-instructions.md" to "Start each subject with \"[calc]\".\n",
            ))
            val dir = Path.of(project.basePath!!)
            git(dir, "init", "-q")
            git(dir, "add", "-A")
            git(dir, "commit", "-q", "-m", "feat: add the calculator")
            // The change adds an unused variable and drops the return, which gives the review
            // something to comment on, including the `unused` name checked later.
            Files.writeString(dir.resolve("main.py"), "def add(a, b):\n    unused = a * 2\n    a + b\n")
            TestUser.signIn()
            TestUser.run("CheckinProject")
            TestHost.waitUntil("the commit dialog is open") { dialog() != null }
        }

        @JvmStatic
        @AfterAll
        fun stop() = TestHost.stop()

        /**
         * The dialog is found by its window title among showing dialogs, and is null until it
         * opens.
         */
        fun dialog(): JDialog? = java.awt.Window.getWindows().filterIsInstance<JDialog>().firstOrNull { it.isShowing && it.title == "Commit Changes" }
    }

    private fun click(actionId: String) = ApplicationManager.getApplication().invokeAndWait {
        // Buttons are matched by the ID registered for their action, not by their text or icon.
        TestUser.all(dialog()!!).filterIsInstance<ActionButton>().first { ActionManager.getInstance().getId(it.action) == actionId }.click()
    }

    private fun notified(text: String) = NotificationsManager.getNotificationsManager().notifications.any { it.content == text }

    @Test
    @Order(1)
    fun `the review action reviews the uncommitted changes into comments in the changed file`() {
        click("copilot.codeReview")
        TestHost.waitUntil("the review is done") { notified("Code changes review completed with 2 comments.") }
        TestHost.waitUntil("the first comment is shown in main.py") {
            val editor = FileEditorManager.getInstance(project).selectedTextEditor
            editor?.virtualFile?.name == "main.py" &&
                TestUser.all(editor.contentComponent).filterIsInstance<InlineCodeReviewComponent>().any { it.comment.message.contains("`unused`") }
        }
    }

    @Test
    @Order(2)
    fun `the generate action fills the message from the diff, the recent commits and the instructions, and a second click cancels`() {
        ApplicationManager.getApplication().invokeAndWait {
            // Both clicks run in one event-thread block, so the second arrives while the first
            // generation is still under way and cancels it.
            click("copilot.git.commit.generate")
            click("copilot.git.commit.generate")
        }
        TestHost.waitUntil("the generation is cancelled") { notified("Commit message generation was cancelled.") }
        click("copilot.git.commit.generate")
        TestHost.waitUntil("the message is filled in") { TestUser.all(dialog()!!).filterIsInstance<CommitMessage>().single().comment.isNotEmpty() }
        // The subject joins the instructions' "[calc]" prefix with the "feat:" form of the earlier
        // commit and names the changed file.
        assertEquals("[calc] feat: update main.py", TestUser.all(dialog()!!).filterIsInstance<CommitMessage>().single().comment)
    }
}
