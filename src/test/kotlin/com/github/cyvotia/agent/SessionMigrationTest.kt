package com.github.cyvotia.agent

import com.github.cyvotia.TestHost
import com.github.cyvotia.TestUser
import com.github.cyvotia.agent.edit.session.persistence.EditMigrationStateService
import com.github.cyvotia.agent.edit.session.persistence.PersistedEditSession
import com.github.cyvotia.agent.edit.session.persistence.PersistedEditSessionName
import com.github.cyvotia.agent.edit.session.persistence.PersistedEditSessionNameSource
import com.github.cyvotia.agent.edit.session.persistence.editSessionPersistenceService
import com.github.cyvotia.agent.edit.session.persistence.xodus.entity.XdEditMessage
import com.github.cyvotia.agent.edit.session.persistence.xodus.entity.XdEditSession
import com.github.cyvotia.agent.edit.session.persistence.xodus.entity.XdEditTurn
import com.github.cyvotia.agent.edit.session.persistence.xodus.entity.XdEditedDocument
import com.github.cyvotia.agent.edit.session.persistence.xodus.entity.XdWorkingSetItem
import com.github.cyvotia.agent.edit.session.persistence.xodus.entity.toXdEditSession
import com.github.cyvotia.agent.session.CopilotAgentSessionManager
import com.github.cyvotia.chat.conversation.agent.CopilotAgentConversationClient
import com.github.cyvotia.chat.session.persistence.Ask2AgentMigrationStateService
import com.github.cyvotia.chat.session.persistence.Client
import com.github.cyvotia.chat.session.persistence.PersistedChatSession
import com.github.cyvotia.chat.session.persistence.PersistedChatSessionName
import com.github.cyvotia.chat.session.persistence.PersistedChatSessionNameSource
import com.github.cyvotia.chat.session.persistence.PersistedMessage
import com.github.cyvotia.chat.session.persistence.PersistedMessageStatus
import com.github.cyvotia.chat.session.persistence.PersistedMessageType
import com.github.cyvotia.chat.session.persistence.PersistedTurn
import com.github.cyvotia.chat.session.persistence.Project
import com.github.cyvotia.chat.session.persistence.ProjectClosedSubscription
import com.github.cyvotia.chat.session.persistence.xodus.XdChatSessionPersistenceService
import com.github.cyvotia.chat.session.persistence.xodus.entity.XdClient
import com.github.cyvotia.chat.session.persistence.xodus.tx
import com.intellij.idea.StandInHost
import com.intellij.openapi.components.service
import java.nio.file.Files
import java.nio.file.Path
import java.time.Duration
import java.util.UUID
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.Clock
import kotlinx.dnq.XdModel
import kotlinx.dnq.store.container.createTransientEntityStore
import kotlinx.dnq.util.initMetaData
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Test

/** Ask and Edit sessions of the old Xodus stores are migrated when a project opens, and listed. */
class SessionMigrationTest {
    companion object {
        @JvmStatic
        @AfterAll
        fun stop() = TestHost.stop()
    }

    private val user = System.getProperty("user.name")
    private val client = object : Client {
        override val editorName = "Cyvotia test"
        override val editorVersion = "1"
        override val editorPluginVersion = "1"
    }

    /** A project folder with an old Ask and an old Edit session in the first commit's Xodus stores, written while signed in. */
    private fun oldSessions(): Path {
        // Signed in, with the persistence folder the server names asked as the plug-in asks it.
        System.setProperty(StandInHost.HEADLESS_PROPERTY, "false") // the chat is shown
        TestHost.start()
        TestUser.signIn()
        val base = Path.of(CopilotAgentConversationClient().persistencePath().blockingGet(10_000)!!.path)
        val folder = Files.createTempDirectory("cyvotia-project")
        Files.writeString(folder.resolve("main.py"), "def add(a, b):\n    return a + b\n")
        // The workspace id the stand-in host gives the project: a UUID from its path.
        val projectId = UUID.nameUUIDFromBytes(folder.toString().toByteArray()).toString()
        val now = Clock.System.now()

        // An Ask session written by the first commit's Xodus chat store (copilot-chat).
        val oldProject = Project(projectId, folder.fileName.toString(), null, ideCode = { "IC" }, persistenceBasePath = { base },
            projectCloseListener = { object : ProjectClosedSubscription { override fun unsubscribe() {} } })
        val message = { type: PersistedMessageType, text: String -> PersistedMessage(user, type, PersistedMessageStatus.OK, text) }
        XdChatSessionPersistenceService(oldProject, user).persistSession(
            PersistedChatSession("ask-1", PersistedChatSessionName("Old Ask chat", PersistedChatSessionNameSource.USER), "p", user, now, now, now, client,
                turns = listOf(PersistedTurn("turn-1", "ask-1", now, request = message(PersistedMessageType.QUERY, "What does add return?"),
                    response = message(PersistedMessageType.RESPONSE, "It returns a + b."), rating = 0))))

        // An Edit session written by the first commit's Xodus edit entities (copilot-edit).
        XdModel.registerNodes(XdEditSession, XdEditTurn, XdEditMessage, XdEditedDocument, XdWorkingSetItem, XdClient)
        val editStore = createTransientEntityStore(base.resolve("ic/chat-edit-sessions/$projectId").toFile(), "copilot-edit")
        initMetaData(XdModel.hierarchy, editStore)
        editStore.tx {
            PersistedEditSession("edit-1", PersistedEditSessionName("Old Edit session", PersistedEditSessionNameSource.USER), "p", user,
                now, now, now, client, turns = emptyList(), workingSet = emptySet()).toXdEditSession()
        }
        editStore.close()
        return folder
    }

    @Test
    fun `old Ask and Edit sessions appear after the start, their answers finished, and the migration is marked done`() {
        val project = StandInHost.start(oldSessions())
        StandInHost.awaitStartupActivities(project, Duration.ofSeconds(30))
        val manager = project.service<CopilotAgentSessionManager>()
        TestHost.waitUntil("the old Ask session listed", 60_000) { runBlocking { manager.listSessions(null) }.any { it.id == "ask-1" && it.name.value == "Old Ask chat" } }
        TestHost.waitUntil("the migrations marked done", 60_000) {
            (project.service<Ask2AgentMigrationStateService>().state as Ask2AgentMigrationStateService.State).migrationStatus.name == "COMPLETED" &&
                project.service<EditMigrationStateService>().state.migrationStatus.name == "COMPLETED"
        }
        assertEquals(listOf("Old Edit session"), project.editSessionPersistenceService().listSessions(user).map { it.name.value })

        // The migrated answer shows as a finished one.
        TestUser.run("copilot.chat.open")
        runBlocking { manager.activateSession("ask-1") }
        TestHost.waitUntil("the old answer shown") { TestUser.texts(manager.component).contains("It returns a + b.") }
        assertFalse(TestUser.texts(manager.component).contains("Working..."))
    }

    @Test
    fun `old Ask sessions appear when the first start after them is signed out`() {
        val folder = oldSessions()
        TestHost.stopProcess() // the next start is a new process, signed out
        val project = StandInHost.start(folder)
        StandInHost.awaitStartupActivities(project, Duration.ofSeconds(30))
        TestUser.signIn()
        val manager = project.service<CopilotAgentSessionManager>()
        TestHost.waitUntil("the old Ask session listed", 30_000) { runBlocking { manager.listSessions(null) }.any { it.id == "ask-1" } }
    }
}
