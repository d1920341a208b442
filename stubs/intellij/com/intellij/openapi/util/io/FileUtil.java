// Stand-in for the IntelliJ Platform: FileUtil (file and path helpers over java.io/java.nio), written from the plug-in's call sites.
package com.intellij.openapi.util.io;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

public class FileUtil {
    public static boolean isAbsolute(String path) {
        if (path == null || path.isEmpty()) return false;
        if (path.startsWith("/") || path.startsWith("\\")) return true;
        return path.length() > 2 && Character.isLetter(path.charAt(0)) && path.charAt(1) == ':' && (path.charAt(2) == '/' || path.charAt(2) == '\\');
    }

    public static String toSystemIndependentName(String path) {
        return path == null ? null : path.replace('\\', '/');
    }

    public static String toCanonicalPath(String path) {
        if (path == null) return null;
        return toSystemIndependentName(Path.of(path).normalize().toString());
    }

    public static void setExecutable(File file) throws IOException {
        if (!file.setExecutable(true, false)) {
            throw new IOException("Cannot make executable: " + file);
        }
    }

    public static String getRelativePath(File base, File file) {
        try {
            return toSystemIndependentName(base.toPath().toAbsolutePath().normalize().relativize(file.toPath().toAbsolutePath().normalize()).toString());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public static String getRelativePath(String basePath, String filePath, char separator) {
        String rel = getRelativePath(new File(basePath), new File(filePath));
        return rel == null ? null : rel.replace('/', separator);
    }

    public static boolean isAncestor(String ancestor, String file, boolean strict) {
        Path a = Path.of(ancestor).toAbsolutePath().normalize();
        Path f = Path.of(file).toAbsolutePath().normalize();
        return f.startsWith(a) && (!strict || !f.equals(a));
    }

    public static String getNameWithoutExtension(String name) {
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    public static String getExtension(String name) {
        int dot = name.lastIndexOf('.');
        return dot >= 0 ? name.substring(dot + 1) : "";
    }

    public static boolean delete(File file) {
        if (!file.exists()) return true;
        try (Stream<Path> walk = Files.walk(file.toPath())) {
            walk.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        } catch (IOException e) {
            return false;
        }
        return !file.exists();
    }

    public static File createTempDirectory(String prefix, String suffix) throws IOException {
        // The suffix is glued to the prefix and the random part follows it, so the name does not
        // end with the suffix as it does with the platform's createTempDirectory.
        return Files.createTempDirectory(prefix + (suffix == null ? "" : suffix)).toFile();
    }

    public static File createTempFile(String prefix, String suffix) throws IOException {
        return Files.createTempFile(prefix, suffix).toFile();
    }

}
