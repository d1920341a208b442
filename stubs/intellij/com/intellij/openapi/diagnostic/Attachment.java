// Stand-in for the IntelliJ Platform: Attachment (a named text attached to an error report), written from the plug-in's call sites.
package com.intellij.openapi.diagnostic;

public class Attachment {
    private final String path;
    private final String content;
    private boolean included = true;

    public Attachment(String path, String content) {
        this.path = path;
        this.content = content;
    }

    public String getPath() {
        return path;
    }

    public String getName() {
        return path;
    }

    public byte[] getBytes() {
        return content == null ? new byte[0] : content.getBytes(java.nio.charset.StandardCharsets.UTF_8);
    }

    public String getDisplayText() {
        return content;
    }

    public void setIncluded(boolean included) {
        this.included = included;
    }
}
