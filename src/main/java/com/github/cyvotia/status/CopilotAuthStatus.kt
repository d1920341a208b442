/*
 * Closed set of Copilot sign-in states; only Ready carries data, the signed-in GitHub user, while
 * the others are singletons.
 */
package com.github.cyvotia.status

import com.github.cyvotia.chat.user.GitHubUser

sealed class CopilotAuthStatus {

    data class Ready(val user: GitHubUser) : CopilotAuthStatus()

    object NotSignedIn : CopilotAuthStatus()

    object TokenInvalid : CopilotAuthStatus()

    object NotAuthorized : CopilotAuthStatus()

    object FailedToGetToken : CopilotAuthStatus()

    object Unknown : CopilotAuthStatus()

}
