package com.github.cyvotia.lang.agent;

import com.github.cyvotia.CopilotBundle;
import com.github.cyvotia.github.GitHubService;
import com.github.cyvotia.github.IdeaGitHubAccounts;
import com.intellij.openapi.options.ShowSettingsUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.MessageConstants;
import com.intellij.openapi.ui.MessageDialogBuilder;

import org.jetbrains.annotations.NotNull;

/**
 * Picks the sign-in route and shows modal dialogs only when the user is not already signed in.
 */
public class InteractiveLoginFlow {
  public enum AuthFlow {
    DeviceFlow, NativeIDEToken, Cancel
  }

  private final Project project;
  private final GitHubService ghService;
  private final IdeaGitHubAccounts ideGhAccounts;

  public InteractiveLoginFlow(@NotNull Project project, GitHubService ghService, IdeaGitHubAccounts ideGhAccounts) {
    this.project = project;
    this.ghService = ghService;
    this.ideGhAccounts = ideGhAccounts;
  }

  public AuthFlow pickAuthFlow() {
    // first off: if the user already has a valid auth token, they're already signed in... use that:
    ghService.refreshStatus();
    boolean hasDeviceAuth = ghService.isSignedIn();

    if (!hasDeviceAuth) {
      // user isn't signed in... ask them what they want to do:
      AuthFlow userFlowChoice = askWhichAuthFlowToUse();
      if (userFlowChoice != AuthFlow.NativeIDEToken) {
        return userFlowChoice;
      }

      // they want to be sneaky and use IDEA GH credentials to sign in, do they?
      if (!ideGhAccounts.hasNecessaryAccountSetup()) {
        // they don't have the necessary auth. Send them to settings for that:
        showGitHubAuthSettingsModally();
      }

      // Checked again because the settings dialog may have just added the IDE account.
      if (ideGhAccounts.hasNecessaryAccountSetup()) {
        return AuthFlow.NativeIDEToken;
      }

      // Reached only when there is still no IDE account after the settings dialog.
      boolean continueWithDevice = askToContinueWithoutIDEToken();
      if (!continueWithDevice) {
        return AuthFlow.Cancel;
      }
    }

    // past the first question, we know a couple things:
    // (1) if hasDeviceAuth, then the user had a valid token and chose to use it
    // (2) the user doesn't have a valid token, they said they don't want to set up a native token, and they want to continue anyways
    // So really we should only ask if they can be unambiguously signed into device auth:
    if (ideGhAccounts.hasNecessaryAccountSetup() && !ghService.isSignedIn()) {
      return AuthFlow.NativeIDEToken;
    }
    return AuthFlow.DeviceFlow;
  }

  /**
   * True only when the user confirms with OK.
   */
  protected boolean askToContinueWithoutIDEToken() {
    return MessageDialogBuilder
        .okCancel(CopilotBundle.get("copilot.auth.flowDialogTitle"), CopilotBundle.get("copilot.auth.continueWithoutIDE"))
        .ask(project);
  }

  protected void showGitHubAuthSettingsModally() {
    ShowSettingsUtil.getInstance().showSettingsDialog(project, "settings.github");
  }

  @MessageConstants.YesNoCancelResult
  protected AuthFlow askWhichAuthFlowToUse() {
    // otherwise, ask the user what kinda deal they'd like to strike up:
    String ideFlowText = CopilotBundle.get("copilot.auth.configure");
    // Without an IDE account, the No button offers to configure one instead of logging in as that
    // user.
    if(ideGhAccounts.hasNecessaryAccountSetup()) {
      ideFlowText = CopilotBundle.get("copilot.auth.loginViaIDE", ideGhAccounts.getUsername());
    }

    int result = MessageDialogBuilder
        .yesNoCancel(
            CopilotBundle.get("copilot.auth.flowDialogTitle"),
            CopilotBundle.get("copilot.auth.flowDialogQuestion")
        )
        .yesText(CopilotBundle.get("copilot.auth.flowDialogDeviceFlow"))
        .noText(ideFlowText)
        .cancelText(CopilotBundle.get("copilot.auth.flowDialogCancel"))
        .show(project);

    // Any result other than YES or NO, such as closing the dialog, is treated as Cancel.
    return switch (result) {
      case MessageConstants.YES -> AuthFlow.DeviceFlow;
      case MessageConstants.NO -> AuthFlow.NativeIDEToken;
      case MessageConstants.CANCEL -> AuthFlow.Cancel;
      default -> AuthFlow.Cancel;
    };
  }
}
