package com.github.cyvotia.agent.session

import com.github.cyvotia.CopilotPluginService
import com.github.cyvotia.chat.user.GitHubUser
import com.github.cyvotia.status.CopilotAuthStatus
import com.github.cyvotia.status.subscribeToCopilotAuthStatus
import com.github.cyvotia.util.AcknowledgeToken
import com.github.cyvotia.util.AcknowledgeTokenWithPayload
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.EDT
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import java.awt.BorderLayout
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.SwingUtilities
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

/**
 * Keeps one controller per session in memory, tracks the current one and shows its component in
 * [component]. Subclasses supply persistence ([getLastActiveSession], [listSessions],
 * [createSession]) and build controllers ([createSessionControllerInstance]); they must call
 * [initialize] from their init block, after their own fields are set.
 */
abstract class AbstractSessionManager<TSession : Session, TController : SessionController<TSession>>(
    private val coroutineScope: CoroutineScope,
) : SessionManager<TSession, Nothing> {

    abstract val project: Project

    /**
     * The signed-in user (from the sign-in status once it is ready), or the default user before
     * sign-in completes. Read on every access.
     */
    private var readyUser: GitHubUser? = null
    protected val user: GitHubUser
        get() = readyUser ?: CopilotPluginService.getInstance().currentUser ?: GitHubUser()

    /**
     * Insertion-ordered cache of controllers by session id. Guarded by itself.
     */
    private val sessionControllers: MutableMap<String, TController> = LinkedHashMap()

    /**
     * Holds whatever the manager shows: the current session's component, or a view such as the
     * all-sessions list passed to [showContent].
     */
    override val component: JComponent = JPanel(BorderLayout()).apply { isOpaque = false }

    @Volatile
    private var _currentSessionController: TController? = null

    /** The name of the user whose session is current. */
    private var currentSessionUser: String? = null

    val currentSessionController: TController
        get() = _currentSessionController ?: error("${javaClass.simpleName} is not initialized")

    override val currentSession: TSession
        get() = currentSessionController.session

    protected abstract fun createSessionControllerInstance(session: TSession): TController

    abstract suspend fun getLastActiveSession(): TSession?

    /**
     * Loads the last active session (or creates one) and makes it current once a user is signed in:
     * blocks when one is at construction, so [currentSession] is usable as soon as construction
     * returns; else at sign-in. A controller opens the chat store of its session's user, whose
     * migration copies that user's old Ask sessions once for the whole project, and the chat shows
     * no session before sign-in.
     */
    protected fun initialize() {
        if (user.name != GitHubUser().name) makeLastActiveSessionCurrent()
        val authSubscription = subscribeToCopilotAuthStatus { status ->
            if (status is CopilotAuthStatus.Ready) {
                val signedInBefore = readyUser != null
                readyUser = status.user
                if (_currentSessionController == null) coroutineScope.launch(Dispatchers.EDT) { if (_currentSessionController == null) makeLastActiveSessionCurrent() }
                else if (signedInBefore) coroutineScope.launch { invalidateAllSessionControllers() } // a later sign-in: inputs load its models anew
            }
        }
        (this as? Disposable)?.let { parent ->
            Disposer.register(parent, Disposable { disposeControllers(getSessionControllers().values) })
            Disposer.register(parent, Disposable { authSubscription.unsubscribe() })
        }
    }

    private fun makeLastActiveSessionCurrent() {
        _currentSessionController = controllerFor(runBlocking { getLastActiveSession() ?: createSession() })
        currentSessionUser = user.name
        showCurrentSession()
    }

    override fun isEnabled(): Boolean = true

    /**
     * Only sessions that have a controller in memory are found here; subclasses add persistence.
     */
    override suspend fun getSession(id: String): TSession? =
        synchronized(sessionControllers) { sessionControllers[id]?.session }

    override suspend fun deleteSession(id: String) {
        val removed = synchronized(sessionControllers) { sessionControllers.remove(id) }
        // Deleting the current session moves to a fresh one, so there is always a current session.
        if (_currentSessionController?.session?.id == id) {
            activateSession(createSession(), true)
        }
        removed?.let { disposeControllers(listOf(it)) }
    }

    override suspend fun activateSession(id: String): TSession {
        val session = getSession(id) ?: throw IllegalArgumentException("Session $id not found")
        return activateSession(session)
    }

    override suspend fun activateSession(session: TSession): TSession = activateSession(session, false)

    /**
     * Makes [session] current (reusing its cached controller) and shows it; [requestFocus] also
     * moves keyboard focus into the session's component.
     */
    suspend fun activateSession(session: TSession, requestFocus: Boolean): TSession {
        // Controllers build Swing components, so they are created on the EDT.
        return withContext(Dispatchers.EDT) {
            val controller = controllerFor(session)
            _currentSessionController = controller
            currentSessionUser = user.name
            showCurrentSession()
            if (requestFocus) {
                controller.component.requestFocusInWindow()
            }
            controller.session
        }
    }

    fun <R> withSessionController(block: (TController) -> R): R = block(currentSessionController)

    fun getSessionControllers(): Map<String, TController> =
        synchronized(sessionControllers) { LinkedHashMap(sessionControllers) }

    /**
     * Drops the cached controller of a session that is not current, so the next activation
     * rebuilds it from storage. The current session's controller is kept.
     */
    suspend fun invalidateSessionController(sessionId: String) {
        if (_currentSessionController?.session?.id == sessionId) return
        val removed = synchronized(sessionControllers) { sessionControllers.remove(sessionId) }
        removed?.let { disposeControllers(listOf(it)) }
    }

    /**
     * Drops every controller, then re-activates the current session from storage, or as held while
     * storage misses it (a migration deletes and copies it anew); after a sign-in as another user,
     * that user's last active session or a new one. A session activated meanwhile has a new
     * controller already and stays current.
     */
    suspend fun invalidateAllSessionControllers() {
        val (current, removed) = withContext(Dispatchers.EDT) {
            val current = _currentSessionController ?: return@withContext null // none before sign-in, which makes one
            current to synchronized(sessionControllers) { sessionControllers.values.toList().also { sessionControllers.clear() } }
        } ?: return
        val session = if (currentSessionUser != user.name) getLastActiveSession() ?: createSession() else getSession(current.session.id) ?: current.session
        withContext(Dispatchers.EDT) { if (_currentSessionController === current) activateSession(session, false) }
        disposeControllers(removed)
    }

    suspend fun handleToolConfirmationAcknowledged(token: AcknowledgeToken) = acknowledgeToolConfirmation(token)

    suspend fun handleElicitationAcknowledged(token: AcknowledgeToken) = acknowledgeElicitation(token)

    suspend fun handleToolInvocationAcknowledged(token: AcknowledgeTokenWithPayload<Project>) = token.acknowledge(project)

    /**
     * Replaces what [component] shows. Runs on the EDT (posted there when called elsewhere).
     */
    fun showContent(content: JComponent) {
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater { showContent(content) }
            return
        }
        component.removeAll()
        component.add(content, BorderLayout.CENTER)
        component.revalidate()
        component.repaint()
    }

    fun showCurrentSession() {
        showContent(currentSessionController.component)
    }

    private fun controllerFor(session: TSession): TController =
        synchronized(sessionControllers) {
            sessionControllers.getOrPut(session.id) { createSessionControllerInstance(session) }
        }

    private fun disposeControllers(controllers: Collection<TController>) {
        if (controllers.isEmpty()) return
        val dispose = { controllers.forEach { Disposer.dispose(it) } }
        if (SwingUtilities.isEventDispatchThread()) dispose() else SwingUtilities.invokeLater(dispose)
    }
}
