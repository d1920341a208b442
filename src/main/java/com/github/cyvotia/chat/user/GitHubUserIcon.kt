/*
 * A label showing an icon, which the icon service can later swap in place.
 */
package com.github.cyvotia.chat.user

import javax.swing.Icon
import javax.swing.JLabel

class GitHubUserIcon(icon: Icon) : JLabel(icon)
