/*
 * Lists the IDE editor action IDs used by inline chat, each paired with an ActionScope. The list
 * is built the first time ideActions is read and is reused after that. Entries without an explicit
 * scope take the IdeAction default of INPUT_FOCUSED, while navigation, clipboard, Enter, Tab,
 * indent and select-all are marked INLINE_CHAT_FOCUSED, and Escape is INLINE_CHAT_OPENED.
 */
package com.github.cyvotia.chat.inline

object IdeActionService {
    /**
     * Stays null until ideActions is first read, then holds the built list.
     */
    private var _ideActions: List<IdeAction>? = null
    val ideActions: List<IdeAction>
        get() {
            // The first read fills the backing field, and each later read returns that same list
            // instance.
            if (_ideActions == null) _ideActions = ideActionIds()
            return _ideActions!!
        }

    private fun ideActionIds(): List<IdeAction> {
        // Order follows the listing, and IDs are platform action IDs such as "EditorEnter" or
        // "$SelectAll", with the dollar sign escaped in the Kotlin string.
        return listOf(
            IdeAction("EditorBackSpace"),
            IdeAction("EditorDelete"),
            IdeAction("EditorCut", ActionScope.INLINE_CHAT_FOCUSED),
            IdeAction("EditorCopy", ActionScope.INLINE_CHAT_FOCUSED),
            IdeAction("EditorPaste", ActionScope.INLINE_CHAT_FOCUSED),
            IdeAction("EditorEscape", ActionScope.INLINE_CHAT_OPENED),
            IdeAction("EditorEnter", ActionScope.INLINE_CHAT_FOCUSED),
            IdeAction("EditorTab", ActionScope.INLINE_CHAT_FOCUSED),
            IdeAction("EditorDeleteLine"),
            IdeAction("EditorDeleteToWordStart"),
            IdeAction("EditorDeleteToWordEnd"),
            IdeAction("EditorLeft", ActionScope.INLINE_CHAT_FOCUSED),
            IdeAction("EditorRight", ActionScope.INLINE_CHAT_FOCUSED),
            IdeAction("EditorUp", ActionScope.INLINE_CHAT_FOCUSED),
            IdeAction("EditorDown", ActionScope.INLINE_CHAT_FOCUSED),
            IdeAction("EditorStartNewLine"),
            IdeAction("EditorIndentSelection", ActionScope.INLINE_CHAT_FOCUSED),
            IdeAction("EditorUnindentSelection", ActionScope.INLINE_CHAT_FOCUSED),
            IdeAction("EditorDownWithSelection"),
            IdeAction("EditorUpWithSelection"),
            IdeAction("EditorLeftWithSelection"),
            IdeAction("EditorRightWithSelection"),
            IdeAction("EditorBackwardParagraphWithSelection"),
            IdeAction("EditorForwardParagraphWithSelection"),
            IdeAction("EditorPageDownWithSelection"),
            IdeAction("EditorPageUpWithSelection"),
            IdeAction("EditorLineStartWithSelection"),
            IdeAction("EditorLineEndWithSelection"),
            IdeAction("EditorPageDown"),
            IdeAction("EditorPageUp"),
            IdeAction("EditorLineStart"),
            IdeAction("EditorLineEnd"),
            IdeAction("EditorSelectWord"),
            IdeAction("EditorForwardParagraph"),
            IdeAction("EditorBackwardParagraph"),
            IdeAction("\$SelectAll", ActionScope.INLINE_CHAT_FOCUSED),
            IdeAction("EditorNextWordWithSelection"),
            IdeAction("EditorPreviousWordWithSelection"),
            IdeAction("EditorNextWord"),
            IdeAction("EditorPreviousWord"),
            IdeAction("MoveLineDown"),
            IdeAction("MoveLineUp"),
            IdeAction("MoveStatementUp"),
            IdeAction("MoveStatementDown"),
            IdeAction("EditorDeleteLine")
        )
    }
}
