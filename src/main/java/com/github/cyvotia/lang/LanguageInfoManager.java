/*
 * Resolves the language identifier the language server expects for a file. Directories and binary
 * files get no language at all. Otherwise an exact lowercased file name is tried first, then a
 * lowercased extension, and anything else falls back to plain text. Both lookup tables are
 * immutable and only read, so the static lookup keeps no state between calls.
 */
package com.github.cyvotia.lang;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.concurrency.annotations.RequiresReadLock;

import java.util.Locale;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Maps files to the language identifiers the language server uses (VS Code's ids), by file name
 * and extension.
 */
public final class LanguageInfoManager {
  /**
   * One shared instance serves every unknown text file; LanguageInfo is a value class, so reusing
   * it is equivalent to building a new one each time.
   */
  private static final LanguageInfo PLAIN_TEXT = new LanguageInfo("plaintext");

  /**
   * Keys are whole file names in lower case and are checked before the extension, so
   * "CMakeLists.txt" becomes "cmake" rather than "plaintext" through its "txt" extension.
   */
  private static final Map<String, String> BY_FILE_NAME = Map.of(
      "dockerfile", "dockerfile",
      "makefile", "makefile",
      "gnumakefile", "makefile",
      "cmakelists.txt", "cmake");

  /**
   * Keys are lowercased extensions without the dot; Map.ofEntries rejects duplicate keys when the
   * class initializes, so adding an extension that is already listed makes class loading fail.
   */
  private static final Map<String, String> BY_EXTENSION = Map.ofEntries(
      Map.entry("java", "java"), Map.entry("kt", "kotlin"), Map.entry("kts", "kotlin"),
      Map.entry("groovy", "groovy"), Map.entry("gradle", "groovy"), Map.entry("scala", "scala"),
      Map.entry("py", "python"), Map.entry("pyi", "python"), Map.entry("rb", "ruby"),
      Map.entry("js", "javascript"), Map.entry("mjs", "javascript"), Map.entry("cjs", "javascript"),
      Map.entry("jsx", "javascriptreact"), Map.entry("ts", "typescript"), Map.entry("mts", "typescript"),
      Map.entry("tsx", "typescriptreact"), Map.entry("go", "go"), Map.entry("rs", "rust"),
      Map.entry("c", "c"), Map.entry("h", "c"), Map.entry("cc", "cpp"), Map.entry("cpp", "cpp"),
      Map.entry("cxx", "cpp"), Map.entry("hpp", "cpp"), Map.entry("hh", "cpp"), Map.entry("cs", "csharp"),
      Map.entry("swift", "swift"), Map.entry("m", "objective-c"), Map.entry("mm", "objective-cpp"),
      Map.entry("php", "php"), Map.entry("pl", "perl"), Map.entry("lua", "lua"), Map.entry("r", "r"),
      Map.entry("dart", "dart"), Map.entry("sh", "shellscript"), Map.entry("bash", "shellscript"),
      Map.entry("zsh", "shellscript"), Map.entry("ps1", "powershell"), Map.entry("bat", "bat"),
      Map.entry("sql", "sql"), Map.entry("html", "html"), Map.entry("htm", "html"), Map.entry("xml", "xml"),
      Map.entry("css", "css"), Map.entry("scss", "scss"), Map.entry("less", "less"),
      Map.entry("json", "json"), Map.entry("jsonc", "jsonc"), Map.entry("json5", "json5"),
      Map.entry("yaml", "yaml"), Map.entry("yml", "yaml"), Map.entry("toml", "toml"),
      Map.entry("ini", "ini"), Map.entry("properties", "properties"), Map.entry("md", "markdown"),
      Map.entry("markdown", "markdown"), Map.entry("tex", "latex"), Map.entry("vue", "vue"),
      Map.entry("svelte", "svelte"), Map.entry("ex", "elixir"), Map.entry("exs", "elixir"),
      Map.entry("erl", "erlang"), Map.entry("hs", "haskell"), Map.entry("clj", "clojure"),
      Map.entry("fs", "fsharp"), Map.entry("vb", "vb"), Map.entry("tf", "terraform"),
      Map.entry("txt", "plaintext"));

  /**
   * Static lookups only; not meant to be instantiated.
   */
  private LanguageInfoManager() {
  }

  /**
   * The language of the file, or null for directories and binary files, which are not sent to the
   * server. Unknown text files are "plaintext".
   */
  @RequiresReadLock
  @Nullable
  public static LanguageInfo findLanguage(@NotNull Project project, @NotNull VirtualFile file) {
    // Null tells callers not to send this file to the server at all.
    if (file.isDirectory() || file.getFileType().isBinary()) {
      return null;
    }
    // The root locale keeps lowercasing independent of the user's default locale, so "MAKEFILE"
    // always becomes "makefile".
    String byName = BY_FILE_NAME.get(file.getName().toLowerCase(Locale.ROOT));
    if (byName != null) {
      return new LanguageInfo(byName);
    }
    // A name without an extension yields null here and goes straight to the plain-text fallback.
    String extension = file.getExtension();
    if (extension != null) {
      String byExtension = BY_EXTENSION.get(extension.toLowerCase(Locale.ROOT));
      if (byExtension != null) {
        return new LanguageInfo(byExtension);
      }
    }
    // Text files whose name and extension match neither table, such as "notes.log", end up here.
    return PLAIN_TEXT;
  }
}
