/*
 * Subclasses JLabel without changes, passing the text to JLabel's constructor.
 */
package com.github.cyvotia.agent.edit.session.component

import javax.swing.JLabel

class SecondaryTextLabel(text: String) : JLabel(text)
