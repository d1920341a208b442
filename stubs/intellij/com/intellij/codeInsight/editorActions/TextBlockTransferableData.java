// Stand-in for the IntelliJ Platform: extra data carried with copied text, written from the plug-in's call sites.
package com.intellij.codeInsight.editorActions;

import java.awt.datatransfer.DataFlavor;

public interface TextBlockTransferableData {
    DataFlavor getFlavor();

    default int getPriority() {
        return 0;
    }
}
