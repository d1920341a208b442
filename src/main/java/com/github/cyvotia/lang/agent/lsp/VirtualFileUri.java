package com.github.cyvotia.lang.agent.lsp;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.SystemInfo;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.openapi.vfs.VirtualFileSystem;
import com.intellij.openapi.vfs.ex.temp.TempFileSystem;

import java.lang.reflect.Type;
import java.net.URI;
import java.net.URISyntaxException;

import lombok.Value;

import org.jetbrains.annotations.NotNull;

/**
 * Holds a URI string for a file. TypeAdapter writes it as a bare JSON string.
 */
@Value
public class VirtualFileUri {
    private static final Logger LOG = Logger.getInstance(VirtualFileUri.class);

    @NotNull
    String uri;

    @NotNull
    public static VirtualFileUri from(@NotNull VirtualFile file) {
        return from(file.getFileSystem(), file.getPath());
    }

    @NotNull
    public static VirtualFileUri from(@NotNull VirtualFileSystem fileSystem, @NotNull String path) {
        // Backslashes become slashes first, so the check and the URI see "/" separators, e.g.
        // "C:\a\b" becomes "C:/a/b", then "/C:/a/b".
        String linuxStylePath = FileUtil.toSystemIndependentName(path);
        String processedPath = processWindowsPath(fileSystem, linuxStylePath);
        String uri;
        try {
            uri = new URI(fileSystem.getProtocol(), "", processedPath, null).toString();
        } catch (URISyntaxException e) {
            // The fallback builds the URL with the platform helper and logs the inputs.
            uri = VirtualFileManager.constructUrl(fileSystem.getProtocol(), processedPath);
            LOG.warn(String.format(
                    "Unable to parse as URI with '%s', original path: '%s', processedPath: '%s', using fallback: '%s'",
                    fileSystem.getClass().getCanonicalName(),
                    path, processedPath, uri));
        }

        return new VirtualFileUri(uri);
    }


    public static final class TypeAdapter implements JsonSerializer<VirtualFileUri> {

        @Override
        public JsonElement serialize(
                VirtualFileUri file,
                Type type,
                JsonSerializationContext jsonSerializationContext
        ) {
            // The plain string is written, not an object with a "uri" field.
            return new JsonPrimitive(file.uri);
        }

    }

    /**
     * Prefixes a local Windows path with a slash so that it forms a valid URI path.
     * 
     * @param fileSystem the file system
     * @param linuxStyleAbsPath the file path to process
     * @return processed path
     */
    private static String processWindowsPath(@NotNull VirtualFileSystem fileSystem, @NotNull String linuxStyleAbsPath) {
        if (isWindowsLocalPath(fileSystem, linuxStyleAbsPath)) {
            return "/" + linuxStyleAbsPath;
        }
        
        return linuxStyleAbsPath;
    }

    /**
     * Check if this is a Windows local path that needs special handling.
     * 
     * @param fileSystem the file system
     * @param linuxStylePath the file path
     * @return true if this is a Windows local path
     */
    private static boolean isWindowsLocalPath(@NotNull VirtualFileSystem fileSystem, @NotNull String linuxStylePath) {
        // TempFileSystem is a LocalFileSystem subclass, so it is excluded explicitly.
        return SystemInfo.isWindows 
            && fileSystem instanceof LocalFileSystem 
            && !(fileSystem instanceof TempFileSystem)
            && !linuxStylePath.startsWith("/"); // Not already starting with a slash
    }


}
