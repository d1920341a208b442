// Stand-in for the IntelliJ Platform: the in-memory "temp" file system (a LocalFileSystem kind), written from the plug-in's call sites.
package com.intellij.openapi.vfs.ex.temp;

import com.intellij.openapi.vfs.LocalFileSystem;
import org.jetbrains.annotations.NotNull;

public class TempFileSystem extends LocalFileSystem {
    private static final TempFileSystem INSTANCE = new TempFileSystem();

    protected TempFileSystem() {
    }

    public static TempFileSystem getInstance() {
        return INSTANCE;
    }

    @Override
    public String getProtocol() {
        return "temp";
    }
}
