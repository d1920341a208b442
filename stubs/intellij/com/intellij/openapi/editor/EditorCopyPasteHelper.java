// Stand-in for the IntelliJ Platform: copy/paste options of editors, written from the plug-in's call sites.
package com.intellij.openapi.editor;

public abstract class EditorCopyPasteHelper {
    public static final class CopyPasteOptions {
        public static final CopyPasteOptions DEFAULT = new CopyPasteOptions(false);

        public final boolean isEntireLineFromEmptySelection;

        public CopyPasteOptions(boolean isEntireLineFromEmptySelection) {
            this.isEntireLineFromEmptySelection = isEntireLineFromEmptySelection;
        }
    }
}
