package com.github.cyvotia.agent.chatMode

import com.github.cyvotia.CopilotBundle
import com.github.cyvotia.agent.chatMode.component.ChatModeComboBox
import com.github.cyvotia.agent.chatMode.component.ChatModeItem
import com.github.cyvotia.chat.conversation.agent.rpc.command.ChatMode
import com.github.cyvotia.chat.conversation.agent.rpc.command.ConversationModesCommand
import com.github.cyvotia.chat.conversation.agent.rpc.command.WorkspaceFolder
import com.github.cyvotia.featureflags.CopilotFeatureFlagsListener
import com.github.cyvotia.github.feature.FeatureFlagManager
import com.github.cyvotia.lang.agent.CopilotAgentProcessService
import com.github.cyvotia.lang.agent.listChatModes
import com.github.cyvotia.lang.agent.lsp.AgentWorkspaceFolders
import com.github.cyvotia.settings.customization.CustomizationConfigurable
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.EDT
import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.CheckedDisposable
import com.intellij.openapi.util.Disposer
import com.intellij.ui.PopupMenuListenerAdapter
import com.intellij.ui.components.ActionLink
import com.intellij.util.application
import com.intellij.util.concurrency.annotations.RequiresEdt
import com.intellij.util.containers.WeakList
import java.awt.event.ItemEvent
import java.awt.event.ItemListener
import java.util.concurrent.atomic.AtomicReference
import javax.swing.event.PopupMenuEvent
import kotlin.time.Duration
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.dropWhile
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import org.jetbrains.concurrency.await

@Suppress("UnstableApiUsage")
@Service(Service.Level.PROJECT)
class ChatModeService(private val project: Project, private val coroutineScope: CoroutineScope) : Disposable.Default {

  /**
   * Turns [ChatModeService] from the lazy mode to the predictive mode. Basically this means:
   * * In the lazy mode (state == UNSET), [currentMode] reflects the default mode which is either Ask or Agent depending on the feature flag.
   * * As soon as state == SET, mode changes chosen by the user are tracked in [_userSetMode].
   *
   * The state becomes SET when the chat mode popup is opened or a mode is switched to explicitly; from then on the
   * default mode is no longer followed.
   */
  private val state = AtomicReference(ChatModeState.UNSET)

  /**
   * Available chat modes: the built-in ones initially, replaced by the modes fetched from the agent.
   *
   * @see BuiltInChatModes
   */
  private val _chatModes = MutableStateFlow(listOf(BuiltInChatModes.Ask, BuiltInChatModes.Edit, BuiltInChatModes.Agent))
  val chatModes: StateFlow<List<ChatMode>> = _chatModes.asStateFlow()

  /**
   * The default mode, picked from [chatModes] depending on the feature flag.
   *
   * Recomputed when the feature flags change, as long as the default mode is monitored.
   *
   * @see chatModes
   */
  private val _defaultMode = MutableStateFlow(computeDefaultMode())

  /**
   * The mode set by the user. `null` is equivalent to [_defaultMode].
   *
   * @see _defaultMode
   */
  private val _userSetMode = MutableStateFlow<ChatMode?>(null)

  /**
   * The current mode: [_userSetMode] if set, otherwise [_defaultMode].
   *
   * @see _defaultMode
   * @see _userSetMode
   */
  val currentMode: StateFlow<ChatMode> = combine(_userSetMode, _defaultMode) { sm, dm -> sm ?: dm }
    .stateIn(coroutineScope, SharingStarted.Eagerly, _defaultMode.value)

  /**
   * The list holds the boxes weakly, so a closed chat view's box does not stay alive through this
   * service.
   */
  private val comboBoxes = WeakList<ChatModeComboBox>()

  private val configureAction = ActionLink(CopilotBundle.get("copilot.customAgent.create.title")) {
    ShowSettingsUtil.getInstance().showSettingsDialog(project, CustomizationConfigurable::class.java)
  }

  /**
   * replay = 1 keeps one pending request for a collector that subscribes later, and DROP_OLDEST
   * makes tryEmit always succeed, so repeated requests merge into one.
   */
  private val chatModeRefreshRequests = MutableSharedFlow<Unit>(replay = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)

  private var defaultModeMonitor: CheckedDisposable? = null

  init {
    project.messageBus.connect(coroutineScope).subscribe(ChatModeChangeListener.TOPIC, object : ChatModeChangeListener {
      override fun onChatModeChanged(event: ChatModeChangeEvent) {
        if (event.discarded) {
          return
        }

        when (state.get()) {
          ChatModeState.UNSET -> {
            // NOOP explicitly. We neither want to notify anyone of the change (cause they know there was none), nor we
            // want to somehow accidentally mark the state as SET.
          }

          ChatModeState.SET -> {
            _userSetMode.value = event.newMode
            // If the change is later discarded, the user mode is reset to the value the event
            // passes back.
            event.onDiscarded {
              _userSetMode.value = it
            }
          }
        }
      }
    })

    startMonitoringDefaultMode()

    chatModeRefreshRequests.tryEmit(Unit)
    coroutineScope.launch {
      // Requests within 200 ms collapse into one fetch, and collectLatest cancels a fetch still
      // running when a newer request arrives.
      chatModeRefreshRequests.debounce(200).collectLatest {
        val modes = try {
          fetchChatModes()
        } catch (e: CancellationException) {
          throw e
        } catch (e: Exception) {
          Logger.getInstance(CoroutineScope::class.java).warn("Failed to fetch chat modes from CLS, keeping the existing ones", e)
          return@collectLatest
        }
        modes.also {
          // An empty result is never stored, so the list stays non-empty and first() in
          // computeDefaultMode cannot throw.
          if (it.isEmpty()) {
            Logger.getInstance(CoroutineScope::class.java).warn("No chat modes retrieved from CLS, keeping the existing ones")
          } else {
            _chatModes.value = it
          }
        }
      }
    }

    coroutineScope.launch {
      _chatModes.collect {
        // Swap in the new instance with the same id so details from the agent replace the stale
        // ones; if the id is gone, the old mode stays.
        if (state.get() == ChatModeState.SET) {
          // Update the user set mode if such is present in the new modes
          it.firstOrNull { mode -> mode.id == currentMode.value.id }?.let { mode ->
            _userSetMode.value = mode
          }
        }

        // The combo boxes are Swing components and are touched only on the EDT.
        withContext(Dispatchers.EDT) {
          comboBoxes.forEach { comboBox -> comboBox.updateChatModes(it, configureAction) }
        }
      }
    }

    coroutineScope.launch {
      currentMode.collect {
        withContext(Dispatchers.EDT) {
          refreshComboBoxesSelectedMode()
        }
      }
    }
  }

  private fun startMonitoringDefaultMode() {
    // Repeated calls keep one subscription.
    if (defaultModeMonitor != null) {
      return
    }

    Disposer.newCheckedDisposable(this).also {
      defaultModeMonitor = it
    }.let {
      application.messageBus.connect(it).subscribe(CopilotFeatureFlagsListener.TOPIC, CopilotFeatureFlagsListener {
        _defaultMode.value = computeDefaultMode()
      })
    }

    // Flags may have changed while monitoring was stopped, so the default is recomputed right
    // away.
    _defaultMode.value = computeDefaultMode()
  }

  private fun stopMonitoringDefaultMode() {
    val disposable = defaultModeMonitor ?: return
    defaultModeMonitor = null
    // Disposing the service also disposes this child, so it may already be gone.
    if (!disposable.isDisposed) {
      Disposer.dispose(disposable)
    }
  }

  private suspend fun fetchChatModes(): List<ChatMode> {
    val service = CopilotAgentProcessService.getInstance()
    // Folders without a URI are skipped.
    val workspaceFolders = AgentWorkspaceFolders.asWorkspaceFolders(project).mapNotNull { folder ->
      folder.uri?.uri?.let { WorkspaceFolder(it, project.name) }
    }
    val command = ConversationModesCommand(workspaceFolders)
    return service.listChatModes(command).await()
  }

  private fun computeDefaultMode(): ChatMode = when {
    FeatureFlagManager.isAgentAsDefault -> BuiltInChatModes.Agent.id

    else -> BuiltInChatModes.Ask.id
  }.let { modeId ->
    chatModes.value.run { firstOrNull { it.id == modeId } ?: first() }
  }

  @RequiresEdt
  private fun refreshComboBoxesSelectedMode() {
    comboBoxes.forEach { comboBox -> comboBox.setSelectedMode(currentMode.value) }
  }

  fun refreshChatModes() {
    chatModeRefreshRequests.tryEmit(Unit)
  }

  /**
   * Returns without error after the timeout. It also waits the full timeout when the fetch yields
   * an equal or empty list.
   */
  suspend fun refreshChatModesAndWait(timeout: Duration) {
    // Captured before the request is sent, so a change arriving right after the emit is not
    // missed.
    val currentChatModes = _chatModes.value

    refreshChatModes()

    withTimeoutOrNull(timeout) {
      _chatModes.dropWhile { it == currentChatModes }.first()
    }
  }

  fun createComboBox(): ChatModeComboBox {
    var modes = _chatModes.value

    return ChatModeComboBox(modes, configureAction).also {
      // Keep updating modes until a consistent state is reached
      while (modes != _chatModes.value) {
        modes = _chatModes.value

        it.updateChatModes(modes, configureAction)
      }

      comboBoxes.add(it)
    }.apply {
      setSelectedMode(currentMode.value)

      addItemListener(object : ItemListener {
        var prevSelectedMode: ChatMode = currentMode.value

        override fun itemStateChanged(e: ItemEvent) {
          // A change fires DESELECTED for the old item and SELECTED for the new one; handling only
          // SELECTED publishes once.
          if (e.stateChange != ItemEvent.SELECTED) {
            return
          }

          // Items that are not modes, such as the configure link, never change the mode.
          val item = e.item as? ChatModeItem.Mode ?: return

          val newMode = item.mode
          val oldMode = prevSelectedMode

          if (newMode.id == oldMode.id) {
            return
          }

          val event = DefaultChatModeChangeEvent(
            newMode,
            oldMode
          )

          // syncPublisher runs the listeners before returning, so prevSelectedMode is updated only
          // after they have seen the event.
          project.messageBus.syncPublisher(ChatModeChangeListener.TOPIC).onChatModeChanged(event)

          if (event.discarded) {
            refreshComboBoxesSelectedMode()
            return
          }

          prevSelectedMode = newMode
        }
      })

      addPopupMenuListener(object : PopupMenuListenerAdapter() {
        override fun popupMenuWillBecomeVisible(e: PopupMenuEvent) {
          refreshChatModes()

          // Opening the popup marks the mode choice as the user's own and stops following default mode changes
          state.set(ChatModeState.SET)
          stopMonitoringDefaultMode()
        }
      })
    }
  }

  fun switchToMode(mode: ChatMode) {
    // SET must be set before publishing, or the listener in init ignores the event and the user
    // mode is not recorded.
    state.set(ChatModeState.SET)
    stopMonitoringDefaultMode()

    // Even when nothing changes, the call still pins the current mode and stops following the
    // feature flag.
    if (mode.id == currentMode.value.id) {
      return
    }

    val event = DefaultChatModeChangeEvent(
      mode,
      currentMode.value
    )

    project.messageBus.syncPublisher(ChatModeChangeListener.TOPIC).onChatModeChanged(event)
  }

  object BuiltInChatModes {
    val Ask = ChatMode(
      id = "Ask",
      name = "Ask",
      kind = "Ask",
      isBuiltIn = true,
      description = "General purpose chat mode for questions and assistance"
    )

    val Edit = ChatMode(
      id = "Edit",
      name = "Edit",
      kind = "Edit",
      isBuiltIn = true,
      description = "Code editing mode for making changes to your files"
    )

    val Agent = ChatMode(
      id = "Agent",
      name = "Agent",
      kind = "Agent",
      isBuiltIn = true,
      description = "Advanced agent mode with access to tools and capabilities"
    )
  }
}
