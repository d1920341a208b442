// Stand-in for the IntelliJ Platform: the user-data keys a diff request or context may carry, written from the plug-in's call sites.
package com.intellij.diff.util;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.util.Key;

import java.util.List;

public interface DiffUserDataKeys {
    /** Set to true to show whitespace-only changes whatever the ignore policy says. */
    Key<Boolean> DO_NOT_IGNORE_WHITESPACES = Key.create("Diff.DoNotIgnoreWhitespaces");

    /** Actions shown in the diff viewer's toolbar. */
    Key<List<AnAction>> CONTEXT_ACTIONS = Key.create("Diff.ContextActions");
}
