/*
 * The default event carries text; control events leave the text empty.
 */
package com.github.cyvotia.chat.message

data class TypewriterEvent(val text: String = "", val type: TypewriterEventType = TypewriterEventType.ADD_TEXT)
