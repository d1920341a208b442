// Stand-in for the IntelliJ Platform: the file types known to the IDE and the names they claim, written from the plug-in's call sites.
package com.intellij.openapi.fileTypes;

import com.intellij.lang.Language;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.Icon;
import java.awt.Component;
import java.awt.Graphics;
import java.io.IOException;
import java.io.InputStream;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A fixed table of common file types (text types with a language each, and binary types), plus associations
 * added at run time. A file whose name no type claims is read: text content makes it plain text.
 */
public class FileTypeManager extends FileTypeRegistry {
    /** A 16x16 blank placeholder: file types here have no art of their own. */
    public static final Icon BLANK_ICON = new Icon() {
        // Paints nothing, so every file type in this table shows a blank 16x16 icon, whereas the
        // platform's file types carry icons of their own.
        @Override
        public void paintIcon(Component c, Graphics g, int x, int y) {
        }

        @Override
        public int getIconWidth() {
            return 16;
        }

        @Override
        public int getIconHeight() {
            return 16;
        }
    };

    /** Set once the defaults are registered; {@code creating} serves the creating thread until then. */
    private static volatile FileTypeManager instance;
    private static FileTypeManager creating;

    private final Map<String, FileType> byExtension = new ConcurrentHashMap<>();
    private final Map<String, FileType> byName = new ConcurrentHashMap<>();
    private final List<Map.Entry<FileNameMatcher, FileType>> associations = new CopyOnWriteArrayList<>();

    public static FileTypeManager getInstance() {
        FileTypeManager result = instance;
        if (result == null) {
            synchronized (FileTypeManager.class) {
                result = instance != null ? instance : creating;
                if (result == null) {
                    result = creating = new FileTypeManager();
                    result.registerDefaults();
                    instance = result;
                }
            }
        }
        return result;
    }

    protected FileTypeManager() {
    }

    /** A language made for a file type of the table; a plug-in's own language with the same id replaces it. */
    public static final class GenericLanguage extends Language {
        private final String displayName;

        GenericLanguage(String id, String displayName) {
            super(id);
            this.displayName = displayName;
        }

        @Override
        public String getDisplayName() {
            return displayName;
        }
    }

    /** A text file type of the table. */
    public static final class GenericLanguageFileType extends LanguageFileType {
        private final String name;
        private final String description;
        private final String extension;

        GenericLanguageFileType(Language language, String name, String description, String extension) {
            super(language);
            this.name = name;
            this.description = description;
            this.extension = extension;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getDescription() {
            return description;
        }

        @Override
        public String getDefaultExtension() {
            return extension;
        }
    }

    /** A binary file type of the table. */
    public static final class BinaryFileType implements FileType {
        private final String name;
        private final String extension;

        BinaryFileType(String name, String extension) {
            this.name = name;
            this.extension = extension;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getDescription() {
            return name;
        }

        @Override
        public String getDefaultExtension() {
            return extension;
        }

        @Override
        public Icon getIcon() {
            return BLANK_ICON;
        }

        @Override
        public boolean isBinary() {
            return true;
        }
    }

    /**
     * A GenericLanguage is made whenever no language with this id is registered yet, whereas in
     * the platform each language file type and its language come from the plug-in that defines
     * them.
     */
    private void text(String languageId, String name, String description, String... extensions) {
        Language language = Language.findLanguageByID(languageId);
        if (language == null) language = new GenericLanguage(languageId, description);
        FileType type = new GenericLanguageFileType(language, name, description, extensions[0]);
        byName.put(name, type);
        for (String extension : extensions) byExtension.put(extension.toLowerCase(Locale.ROOT), type);
    }

    private void binary(String name, String... extensions) {
        FileType type = new BinaryFileType(name, extensions[0]);
        byName.put(name, type);
        for (String extension : extensions) byExtension.put(extension.toLowerCase(Locale.ROOT), type);
    }

    /**
     * The table of types here is fixed, unlike the platform, where plug-ins register file types
     * through the fileType extension point.
     */
    private void registerDefaults() {
        // the languages of the bundled Markdown and YAML plug-ins, so that their file types carry them
        Objects.requireNonNull(org.intellij.plugins.markdown.lang.MarkdownLanguage.INSTANCE);
        Objects.requireNonNull(org.jetbrains.yaml.YAMLLanguage.INSTANCE);
        byName.put(PlainTextFileType.INSTANCE.getName(), PlainTextFileType.INSTANCE);
        byName.put(UnknownFileType.INSTANCE.getName(), UnknownFileType.INSTANCE);
        for (String extension : new String[]{"txt", "text", "log"}) byExtension.put(extension, PlainTextFileType.INSTANCE);
        text("JAVA", "JAVA", "Java", "java");
        text("kotlin", "Kotlin", "Kotlin", "kt", "kts");
        text("Groovy", "Groovy", "Groovy", "groovy", "gradle");
        text("Scala", "Scala", "Scala", "scala", "sc");
        text("Python", "Python", "Python", "py", "pyw", "pyi");
        text("JavaScript", "JavaScript", "JavaScript", "js", "mjs", "cjs");
        text("JSX Harmony", "JSX Harmony", "JavaScript JSX", "jsx");
        text("TypeScript", "TypeScript", "TypeScript", "ts", "mts", "cts");
        text("TypeScript JSX", "TypeScript JSX", "TypeScript JSX", "tsx");
        text("JSON", "JSON", "JSON", "json");
        text("JSON5", "JSON5", "JSON5", "json5");
        text("Markdown", "Markdown", "Markdown", "md", "markdown");
        text("yaml", "YAML", "YAML", "yaml", "yml");
        text("XML", "XML", "XML", "xml", "xsd", "xsl", "svg", "pom");
        text("HTML", "HTML", "HTML", "html", "htm");
        text("CSS", "CSS", "CSS", "css");
        text("SCSS", "SCSS", "Sass", "scss");
        text("go", "Go", "Go", "go");
        text("Rust", "Rust", "Rust", "rs");
        text("ObjectiveC", "ObjectiveC", "C/C++", "c", "h", "cpp", "cc", "cxx", "hpp", "m", "mm");
        text("C#", "C#", "C#", "cs");
        text("PHP", "PHP", "PHP", "php");
        text("ruby", "Ruby", "Ruby", "rb", "rake");
        text("Shell Script", "Shell Script", "Shell script", "sh", "bash", "zsh");
        text("SQL", "SQL", "SQL", "sql");
        text("Properties", "Properties", "Properties", "properties");
        text("TOML", "TOML", "TOML", "toml");
        text("Dockerfile", "Dockerfile", "Dockerfile", "dockerfile");
        text("Swift", "Swift", "Swift", "swift");
        text("Dart", "Dart", "Dart", "dart");
        text("Lua", "Lua", "Lua", "lua");
        text("R", "R", "R", "r");
        text("Vue", "Vue.js", "Vue.js", "vue");
        text("Ini", "Ini", "Ini", "ini", "cfg");
        text("DIFF", "DIFF", "Diff", "diff", "patch");
        binary("Image", "png", "jpg", "jpeg", "gif", "bmp", "ico", "webp", "tif", "tiff");
        binary("ARCHIVE", "zip", "jar", "war", "tar", "gz", "tgz", "7z", "rar");
        binary("CLASS", "class");
        binary("Native", "exe", "dll", "so", "dylib", "bin", "dat", "app", "dmg", "iso", "img", "o", "a");
        binary("Documents", "pdf", "docx", "pptx", "xlsx", "doc", "xls", "ppt");
        binary("Media", "mp3", "wav", "flac", "mp4", "avi", "mov", "ogg");
    }

    @Override
    public FileType getFileTypeByFileName(String fileName) {
        for (Map.Entry<FileNameMatcher, FileType> association : associations) {
            if (association.getKey().acceptsCharSequence(fileName)) return association.getValue();
        }
        if (fileName.equalsIgnoreCase("Dockerfile")) {
            FileType docker = byName.get("Dockerfile");
            if (docker != null) return docker;
        }
        int dot = fileName.lastIndexOf('.');
        if (dot < 0) return UnknownFileType.INSTANCE;
        return getFileTypeByExtension(fileName.substring(dot + 1));
    }

    @Override
    public FileType getFileTypeByExtension(String extension) {
        FileType type = byExtension.get(extension.toLowerCase(Locale.ROOT));
        return type != null ? type : UnknownFileType.INSTANCE;
    }

    /** By name first; a name no type claims is decided by content: no NUL bytes in the first 8 KB means text. */
    @Override
    public FileType getFileTypeByFile(VirtualFile file) {
        FileType type = getFileTypeByFileName(file.getName());
        if (type != UnknownFileType.INSTANCE || file.isDirectory()) return type;
        try (InputStream in = file.getInputStream()) {
            byte[] head = in.readNBytes(8192);
            for (byte b : head) if (b == 0) return UnknownFileType.INSTANCE;
            return PlainTextFileType.INSTANCE;
        } catch (IOException | RuntimeException e) {
            return UnknownFileType.INSTANCE;
        }
    }

    @Override
    public FileType [] getRegisteredFileTypes() {
        return new LinkedHashSet<>(byName.values()).toArray(FileType.EMPTY_ARRAY);
    }

    public LanguageFileType findFileTypeByLanguage(Language language) {
        for (FileType type : byName.values()) {
            if (type instanceof LanguageFileType && ((LanguageFileType) type).getLanguage().getID().equals(language.getID())) return (LanguageFileType) type;
        }
        return null;
    }

    /** Makes files matching {@code matcher} of {@code type}. */
    public void associate(FileType type, FileNameMatcher matcher) {
        associations.removeIf(e -> e.getKey().equals(matcher));
        associations.add(0, new AbstractMap.SimpleEntry<>(matcher, type));
        byName.putIfAbsent(type.getName(), type);
    }

}
