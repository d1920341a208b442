package com.github.cyvotia.github;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Sign-in state of the GitHub account Cyvotia uses. Application service; plugin.xml binds it to
 * {@link com.github.cyvotia.lang.agent.AgentGitHubService}, which asks the language server.
 */
public interface GitHubService {
  @NotNull
  static GitHubService getInstance() {
    return ApplicationManager.getApplication().getService(GitHubService.class);
  }

  /**
   * From the last known status; {@link #refreshStatus()} updates it.
   */
  boolean isSignedIn();

  /**
   * Asks the server for the current status and waits (briefly) for the answer.
   */
  void refreshStatus();

  /**
   * Signs out; the status becomes NotSignedIn.
   */
  void logout();

  /**
   * Lets the user pick device flow or the IDE's GitHub account, and signs in. Must be called on
   * the EDT, since it shows dialogs.
   */
  default void loginInteractive(@NotNull Project project) {
    loginInteractive(project, null);
  }

  /**
   * As {@link #loginInteractive(Project)}, for the given GitHub app (e.g. one with more scopes).
   */
  void loginInteractive(@NotNull Project project, @Nullable String githubAppId);
}
