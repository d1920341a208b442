// Stand-in for the IntelliJ Platform: the version-control status of a file, written from the plug-in's call sites.
package com.intellij.openapi.vcs;

/**
 * Unlike the platform's interface, this is a final class whose statuses carry only an id and text,
 * no colors.
 */
public final class FileStatus {
    public static final FileStatus NOT_CHANGED = new FileStatus("NOT_CHANGED", "Up to date");
    public static final FileStatus MODIFIED = new FileStatus("MODIFIED", "Modified");
    public static final FileStatus ADDED = new FileStatus("ADDED", "Added");
    public static final FileStatus DELETED = new FileStatus("DELETED", "Deleted");
    public static final FileStatus UNKNOWN = new FileStatus("UNKNOWN", "Unversioned");
    public static final FileStatus IGNORED = new FileStatus("IDEA_FILESTATUS_IGNORED", "Ignored");

    private final String id;
    private final String text;

    private FileStatus(String id, String text) {
        this.id = id;
        this.text = text;
    }

    public String getId() { return id; }

    public String getText() { return text; }

    @Override
    public String toString() { return id; }
}
