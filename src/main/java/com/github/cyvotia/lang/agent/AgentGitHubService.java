/*
 * Keeps track of the language server's GitHub sign-in state and drives its sign-in and sign-out
 * requests. The volatile status field is the shared cache: status checks, sign-out and each
 * sign-in result overwrite it, and getStatus reads it without blocking. Interactive sign-in lets
 * the flow picker choose between a device code and a token from an IDE account. The device path
 * sends initiate, shows the code in a dialog, opens the browser, then waits for confirm on a
 * pooled thread and reports back through invokeLater. Telemetry requests are sent without waiting
 * for their answers.
 */
package com.github.cyvotia.lang.agent;

import com.github.cyvotia.CopilotBundle;
import com.github.cyvotia.github.DeviceCodeResponse;
import com.github.cyvotia.github.DeviceLoginForm;
import com.github.cyvotia.github.GitHubService;
import com.github.cyvotia.github.IdeaGitHubAccounts;
import com.github.cyvotia.github.IdeaGitHubAuthentication;
import com.github.cyvotia.lang.agent.commands.AuthStatusResult;
import com.github.cyvotia.lang.agent.commands.CheckStatusCommand;
import com.github.cyvotia.lang.agent.commands.SignInConfirmCommand;
import com.github.cyvotia.lang.agent.commands.SignInInitiateCommand;
import com.github.cyvotia.lang.agent.commands.SignInInitiateResult;
import com.github.cyvotia.lang.agent.commands.SignOutCommand;
import com.github.cyvotia.lang.agent.commands.TelemetryNewLoginCommand;
import com.github.cyvotia.lang.agent.commands.TelemetrySuccessfulLoginCommand;
import com.github.cyvotia.lang.agent.rpc.JsonRpcCommand;
import com.github.cyvotia.status.CopilotStatus;
import com.github.cyvotia.status.CopilotStatusService;
import com.intellij.ide.BrowserUtil;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogBuilder;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.util.Pair;

import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * {@link GitHubService} backed by the language server, which owns the token: checkStatus,
 * signInInitiate/signInConfirm (device flow), signInWithGithubToken (IDE account) and signOut.
 * The last status is cached for {@link #getStatus()}.
 */
public class AgentGitHubService implements GitHubService {
  private static final Logger LOG = Logger.getInstance(AgentGitHubService.class);
  /**
   * Ten seconds, in milliseconds for blockingGet; it bounds status checks, sign-out and the
   * initiate request.
   */
  private static final int STATUS_TIMEOUT_MILLIS = (int) TimeUnit.SECONDS.toMillis(10);
  /**
   * The device flow waits for the user to enter the code in the browser.
   */
  private static final int CONFIRM_TIMEOUT_MILLIS = (int) TimeUnit.MINUTES.toMillis(15);

  /**
   * Labels passed to telemetry to say how a sign-in began; the auth type is reported again on
   * success.
   */
  private static final String AUTH_SOURCE = "interactive";
  private static final String AUTH_TYPE_DEVICE_FLOW = "deviceFlow";
  private static final String AUTH_TYPE_IDE_TOKEN = "ideToken";

  /**
   * Null until the first answer arrives; written from several threads, hence volatile.
   */
  private volatile @Nullable AuthStatusResult status;

  /**
   * The last known status. When there is none yet the server is asked without waiting and null is
   * returned; its answer is then published, on a pooled thread, as a refresh of the current status.
   */
  @Nullable
  public AuthStatusResult getStatus() {
    // While nothing is cached, each call sends another check; the first non-null answer to arrive
    // is kept, and later answers are ignored because status is no longer null.
    if (status == null) {
      CopilotAgentProcessService.getInstance().executeCommand(new CheckStatusCommand()).onSuccess(result -> {
        if (result != null && status == null) {
          status = result;
          // Not on the thread that delivers the server's replies: listeners that ask the server would block it.
          ApplicationManager.getApplication().executeOnPooledThread(() -> {
            // The overall status is re-read and published again so listeners pick up the sign-in
            // state that just became known.
            Pair<CopilotStatus, String> current = CopilotStatusService.getCurrentStatus();
            CopilotStatusService.notifyApplication(current.first, current.second);
          });
        }
      });
    }
    return status;
  }

  @Override
  public boolean isSignedIn() {
    // Unlike getStatus, this blocks the calling thread for up to the status timeout while nothing
    // is cached.
    if (status == null) {
      refreshStatus();
    }
    AuthStatusResult current = status;
    // A failed or timed-out check leaves status null, which counts as signed out.
    return current != null && current.isSignedIn();
  }

  @Override
  public void refreshStatus() {
    try {
      AuthStatusResult result = CopilotAgentProcessService.getInstance()
          .executeCommand(new CheckStatusCommand())
          .blockingGet(STATUS_TIMEOUT_MILLIS);
      // A null answer or a failure keeps the previous cached status; failures are only logged at
      // debug level.
      if (result != null) {
        status = result;
      }
    } catch (Exception e) {
      LOG.debug("checkStatus failed", e);
    }
  }

  @Override
  public void logout() {
    try {
      AuthStatusResult result = CopilotAgentProcessService.getInstance()
          .executeCommand(new SignOutCommand())
          .blockingGet(STATUS_TIMEOUT_MILLIS);
      // On no answer or failure the cache falls back to a signed-out result, and the application
      // is told NotSignedIn in every case.
      status = result != null ? result : new AuthStatusResult(AuthStatusResult.Status.NotSignedIn, null, null);
    } catch (Exception e) {
      LOG.warn("signOut failed", e);
      status = new AuthStatusResult(AuthStatusResult.Status.NotSignedIn, null, null);
    }
    CopilotStatusService.notifyApplication(CopilotStatus.NotSignedIn);
  }

  @Override
  public void loginInteractive(@NotNull Project project, @Nullable String githubAppId) {
    IdeaGitHubAccounts ideAccounts = new IdeaGitHubAccounts();
    // Choosing the flow may ask the user; Cancel ends the sign-in with only a debug log.
    InteractiveLoginFlow.AuthFlow flow = new InteractiveLoginFlow(project, this, ideAccounts).pickAuthFlow();
    switch (flow) {
      case DeviceFlow -> loginWithDeviceFlow(project, githubAppId);
      case NativeIDEToken -> {
        sendTelemetry(new TelemetryNewLoginCommand(AUTH_SOURCE, AUTH_TYPE_IDE_TOKEN));
        // The IDE-token result, null or not, goes through the same reporting as the device flow.
        AuthStatusResult result = IdeaGitHubAuthentication.loginWithIDEToken(ideAccounts);
        onLoginResult(project, result, AUTH_TYPE_IDE_TOKEN);
      }
      case Cancel -> LOG.debug("sign-in cancelled");
    }
  }

  private void loginWithDeviceFlow(@NotNull Project project, @Nullable String githubAppId) {
    final CopilotAgentProcessService agent = CopilotAgentProcessService.getInstance();
    final SignInInitiateResult initiate;
    try {
      sendTelemetry(new TelemetryNewLoginCommand(AUTH_SOURCE, AUTH_TYPE_DEVICE_FLOW));
      // Telemetry is fired first without waiting; the optional app id is passed to initiate as
      // given.
      initiate = agent.executeCommand(new SignInInitiateCommand(githubAppId)).blockingGet(STATUS_TIMEOUT_MILLIS);
    } catch (Exception e) {
      LOG.warn("signInInitiate failed", e);
      Messages.showErrorDialog(project, "Could not start signing in to GitHub: " + e.getMessage(),
          CopilotBundle.get("copilot.auth.flowDialogTitle"));
      return;
    }
    // A null answer ends the sign-in silently, with no dialog.
    if (initiate == null) {
      return;
    }
    // If the server says the user is already signed in, or gives no code to enter, there is
    // nothing for the user to do, so the status is re-read and reported as the result.
    if (initiate.isAlreadySignedIn() || initiate.getUserCode() == null) {
      refreshStatus();
      onLoginResult(project, status, AUTH_TYPE_DEVICE_FLOW);
      return;
    }

    // Only the fields that initiate returned are filled in; the first argument is left null.
    final DeviceCodeResponse code = new DeviceCodeResponse(null, initiate.getUserCode(),
        initiate.getVerificationUri(), initiate.getExpiresIn(), initiate.getInterval());
    final DialogBuilder dialog = new DialogBuilder(project);
    dialog.setTitle(CopilotBundle.get("copilot.auth.flowDialogTitle"));
    dialog.setCenterPanel(new DeviceLoginForm(code));
    dialog.addOkAction();
    dialog.addCancelAction();
    // Closing or cancelling the dialog abandons the sign-in without sending confirm.
    if (!dialog.showAndGet()) {
      return;
    }
    // The browser opens only after the user pressed OK, so the code was shown first.
    if (initiate.getVerificationUri() != null) {
      BrowserUtil.browse(initiate.getVerificationUri());
    }

    // The server answers signInConfirm once the code was entered, so wait off the EDT.
    ApplicationManager.getApplication().executeOnPooledThread(() -> {
      AuthStatusResult result;
      try {
        // Waits up to fifteen minutes, because the server answers confirm only once the code was
        // entered.
        result = agent.executeCommand(new SignInConfirmCommand(initiate.getUserCode()))
            .blockingGet(CONFIRM_TIMEOUT_MILLIS);
      } catch (Exception e) {
        LOG.warn("signInConfirm failed", e);
        // Errors and timeouts become null, which is reported to the user as no answer from the
        // language server.
        result = null;
      }
      final AuthStatusResult finalResult = result;
      // The result dialog and notifications are handed to invokeLater.
      ApplicationManager.getApplication().invokeLater(() -> onLoginResult(project, finalResult, AUTH_TYPE_DEVICE_FLOW));
    });
  }

  private void onLoginResult(@NotNull Project project, @Nullable AuthStatusResult result, @NotNull String authType) {
    // A null result leaves the cached status untouched.
    if (result != null) {
      status = result;
    }
    if (result != null && result.isSignedIn()) {
      sendTelemetry(new TelemetrySuccessfulLoginCommand(authType));
      CopilotStatusService.notifyApplication(CopilotStatus.Ready);
    } else {
      // The message prefers "no answer" when result is null, then the server's error text, then
      // the status name, for example "NotSignedIn" when the server sent no text.
      final String reason = result == null ? "no answer from the language server"
          : result.getErrorMessage() != null ? result.getErrorMessage() : String.valueOf(result.getStatus());
      // Only NotAuthorized is kept distinct; every other failure is published as not signed in.
      CopilotStatusService.notifyApplication(
          result != null && result.getStatus() == AuthStatusResult.Status.NotAuthorized
              ? CopilotStatus.NotAuthorized : CopilotStatus.NotSignedIn);
      Messages.showErrorDialog(project, "Signing in to GitHub failed: " + reason,
          CopilotBundle.get("copilot.auth.flowDialogTitle"));
    }
  }

  /**
   * The caller does not wait; a failure is only logged at debug level.
   */
  private static void sendTelemetry(@NotNull JsonRpcCommand<String> command) {
    CopilotAgentProcessService.getInstance().executeCommand(command)
        .onError(e -> LOG.debug("telemetry command failed: " + command.getCommandName(), e));
  }
}
