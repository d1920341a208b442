/*
 * Caches one avatar entry per user name and hands out labels that fill in once the avatar arrives.
 * The first request for a name starts a download on a pooled thread and returns a placeholder.
 * Later requests made while that download runs get their own placeholders, recorded on the same
 * entry. When the download finishes, the entry's lock guards storing the result and copying the
 * waiting labels, which are then updated outside the lock.
 */
package com.github.cyvotia.chat.user

import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.github.cyvotia.platform.utils.runOnPooledThread
import java.net.URI
import java.util.concurrent.ConcurrentHashMap
import javax.imageio.ImageIO
import javax.swing.Icon

object GitHubUserIconService {
  private val log = GitHubLogger(GitHubUserIconService::class.java)
  private val userIcons: MutableMap<String, UserIcon> = ConcurrentHashMap<String, UserIcon>()

  fun getUserIcon(user: String): GitHubUserIcon {
    userIcons[user]?.let { ui ->
      return synchronized(ui) {
        if (!ui.isDownloadInProgress) {
          if (ui.icon != null) {
            GitHubUserIcon(ui.icon!!)
          } else {
            placeholder()
          }
        } else {
          placeholder().also {
            ui.placeholders.add(it)
          }
        }
      }
    }

    // Download user icon in the background
    val placeholder = placeholder()
    val userIcon = UserIcon(isDownloadInProgress = true).also {
      userIcons[user] = it
      it.placeholders.add(placeholder)
    }

    runOnPooledThread {
      val downloaded = downloadUserIcon(user)
      // Copying the list under the lock means any label requested afterwards sees the finished
      // flag instead, so it never waits for an update that will not come.
      val targets = synchronized(userIcon) {
        userIcon.icon = downloaded
        userIcon.isDownloadInProgress = false
        userIcon.placeholders.toList()
      }

      for (target in targets) {
        target.icon = downloaded
        target.revalidate()
        target.repaint()
      }
    }

    return placeholder
  }

  private fun placeholder() = GitHubUserIcon(GitHubUser.DEFAULT_ICON)

  private fun downloadUserIcon(user: String): Icon {
    return try {
      // Any failure here, including a null image from ImageIO, falls back to the default badge.
      val imageURL = URI.create("https://github.com/$user.png").toURL()
      val image = ImageIO.read(imageURL)

      // Scale down the icon and add rounded clipping mask
      AutoScaledIcon(image = image!!, baseSize = 24, arcRatio = 1.0)
    } catch (ex: Exception) {
      log.warn("failed to download user icon", ex)
      GitHubUser.DEFAULT_ICON
    }
  }
}
