// Stand-in for the IntelliJ Platform: the patch of one file (names relative to the base path, text before and after), written from the plug-in's call sites.
package com.intellij.openapi.diff.impl.patch;

public class FilePatch {
    private final String beforeName;
    private final String afterName;
    private final String beforeText;
    private final String afterText;

    public FilePatch(String beforeName, String afterName, String beforeText, String afterText) {
        this.beforeName = beforeName;
        this.afterName = afterName;
        this.beforeText = beforeText;
        this.afterText = afterText;
    }

    public String getBeforeName() { return beforeName; }

    public String getAfterName() { return afterName; }

    /** Null for a new file. */
    public String getBeforeText() { return beforeText; }

    /** Null for a deleted file. */
    public String getAfterText() { return afterText; }

    public boolean isNewFile() { return beforeText == null; }

    public boolean isDeletedFile() { return afterText == null; }
}
