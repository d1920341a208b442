// Stand-in for the IntelliJ Platform: a file held in memory (name, text, file type, language), written from the plug-in's call sites.
package com.intellij.testFramework;

import com.intellij.lang.Language;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileSystem;

import java.nio.charset.Charset;

public class LightVirtualFile extends VirtualFile {
    private static final VirtualFileSystem LIGHT_FILE_SYSTEM = new VirtualFileSystem() {
        @Override
        public String getProtocol() { return "mock"; }

        @Override
        public VirtualFile findFileByPath(String path) { return null; }
    };

    private String name;
    private CharSequence content;
    private FileType fileType;
    private Language language;
    private boolean writable = true;
    private long timeStamp = System.currentTimeMillis();

    public LightVirtualFile(String name) { this(name, ""); }

    public LightVirtualFile(String name, CharSequence content) { this(name, null, content); }

    public LightVirtualFile(String name, FileType fileType, CharSequence text) {
        this.name = name == null ? "" : name;
        this.fileType = fileType;
        this.content = text == null ? "" : text;
    }

    @Override
    public String getName() { return name; }

    @Override
    public String getPath() { return "/" + name; }

    @Override
    public VirtualFileSystem getFileSystem() { return LIGHT_FILE_SYSTEM; }

    @Override
    public FileType getFileType() { return fileType != null ? fileType : super.getFileType(); }

    public void setFileType(FileType fileType) { this.fileType = fileType; }

    public Language getLanguage() { return language; }

    public void setLanguage(Language language) { this.language = language; }

    public CharSequence getContent() { return content; }

    public void setContent(Object requestor, CharSequence content, boolean fireEvent) {
        this.content = content == null ? "" : content;
        timeStamp = System.currentTimeMillis();
        bumpModificationStamp();
    }

    @Override
    public boolean isWritable() { return writable; }

    @Override
    public void setWritable(boolean writable) { this.writable = writable; }

    /**
     * This stub always returns true, while the platform's light file reports false once it has
     * been invalidated.
     */
    @Override
    public boolean isValid() { return true; }

    @Override
    public byte[] contentsToByteArray() {
        return content.toString().getBytes(getCharset());
    }

    @Override
    public void setBinaryContent(byte[] bytes, long newModificationStamp, long newTimeStamp, Object requestor) {
        Charset charset = getCharset();
        setContent(requestor, new String(bytes, charset), true);
    }

    @Override
    public long getTimeStamp() { return timeStamp; }

    @Override
    public String toString() { return "LightVirtualFile: " + getPresentableUrl(); }
}
