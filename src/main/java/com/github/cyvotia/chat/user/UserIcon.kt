/*
 * Holds the cache entry the icon service keeps for one user: the downloaded icon, a
 * download-in-progress flag, and the labels waiting for the icon. Callers access the entry under a
 * lock on it.
 */
package com.github.cyvotia.chat.user

import java.util.concurrent.atomic.AtomicBoolean
import javax.swing.Icon

internal class UserIcon(isDownloadInProgress: Boolean = false) {
  var icon: Icon? = null
  private val _isDownloadInProgress = AtomicBoolean(isDownloadInProgress)
  val placeholders = mutableListOf<GitHubUserIcon>()

  var isDownloadInProgress: Boolean
    get() = _isDownloadInProgress.get()
    set(value) = _isDownloadInProgress.set(value)
}
