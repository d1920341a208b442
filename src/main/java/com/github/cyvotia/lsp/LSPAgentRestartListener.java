package com.github.cyvotia.lsp;

import com.github.cyvotia.chat.conversation.agent.tool.ToolRegistryProvider;
import com.github.cyvotia.completion.context.provider.ContextProvider;
import com.github.cyvotia.lang.agent.CopilotAgentProcessStatusListener;
import com.github.cyvotia.lang.agent.commands.EditorSettings;
import com.github.cyvotia.settings.CopilotApplicationSettings;
import com.intellij.openapi.diagnostic.Logger;

/**
 * Application listener on {@link CopilotAgentProcessStatusListener#TOPIC}: after the language
 * server was restarted, the settings, every open document, the client tools and the completion
 * context providers are sent to the new process.
 */
public class LSPAgentRestartListener implements CopilotAgentProcessStatusListener {
  private static final Logger LOG = Logger.getInstance(LSPAgentRestartListener.class);

  @Override
  public void onAgentProcessRestart() {
    final LSPManager manager = LSPManager.getInstance();
    try {
      manager.notifyConfigurationChanged(EditorSettings.basedOn(CopilotApplicationSettings.settings()));
    } catch (Exception e) {
      LOG.warn("Failed to send settings after language server restart", e);
    }
    manager.afterAgentRestart();
    ToolRegistryProvider.INSTANCE.afterAgentRestart();
    ContextProvider.afterAgentRestart();
  }
}
