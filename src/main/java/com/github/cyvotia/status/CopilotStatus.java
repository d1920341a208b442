package com.github.cyvotia.status;

import com.github.cyvotia.CopilotIcons;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

/**
 * The plugin-wide Cyvotia state shown by the status bar widget and published on
 * {@link CopilotStatusListener#TOPIC}.
 */
public enum CopilotStatus {
  Ready("Ready", false),
  NotSignedIn("Not signed in", true),
  NotAuthorized("Not authorized", true),
  AgentWarning("Warning", false),
  AgentError("Error", false),
  /**
   * The language server crashed too often and is not restarted any more.
   */
  AgentBroken("Language server stopped", true),
  Inactive("Inactive", false),
  CompletionInProgress("Completion in progress", false),
  /**
   * The language server cannot run on this machine.
   */
  Unsupported("Unsupported", true);

  private final @NotNull String presentableText;
  private final boolean disablingClientRequests;

  CopilotStatus(@NotNull String presentableText, boolean disablingClientRequests) {
    this.presentableText = presentableText;
    this.disablingClientRequests = disablingClientRequests;
  }

  @NotNull
  public String getPresentableText() {
    return presentableText;
  }

  /**
   * True for states in which requests to the server cannot succeed, so the status bar offers a
   * restart or sign-in menu instead of the regular one.
   */
  public boolean isDisablingClientRequests() {
    return disablingClientRequests;
  }

  @NotNull
  public Icon getIcon() {
    return switch (this) {
      case Ready -> CopilotIcons.COPILOTReady;
      case CompletionInProgress -> CopilotIcons.StatusBarCompletionInProgress;
      case NotSignedIn, Inactive -> CopilotIcons.CopilotDisconnected;
      case NotAuthorized, Unsupported -> CopilotIcons.CopilotNotAvailable;
      case AgentWarning -> CopilotIcons.CopilotWarning;
      case AgentError, AgentBroken -> CopilotIcons.CopilotBlocked;
    };
  }
}
