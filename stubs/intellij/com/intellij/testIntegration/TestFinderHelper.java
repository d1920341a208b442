// Stand-in for the IntelliJ Platform: test/source pairing by file-name conventions (FooTest, Foo.test, test_foo, ...), written from the plug-in's call sites.
package com.intellij.testIntegration;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Predicate;

/**
 * This stub pairs tests and sources only by file-name rules and a walk of the project's base
 * directory on disk, whereas the IntelliJ Platform asks each registered TestFinder extension.
 */
public final class TestFinderHelper {
    private static final Set<String> SKIPPED_DIRS = Set.of(".git", ".idea", "node_modules", "build", "out", "target", ".gradle", "dist", "venv", ".venv", "__pycache__");
    private static final int MAX_FILES = 50_000;

    private TestFinderHelper() {}

    /**
     * Here a file counts as a test by its name or a /test/ or /tests/ path segment, while the
     * platform returns true only if some TestFinder accepts the element.
     */
    public static boolean isTest(PsiElement element) {
        PsiFile file = element == null ? null : element.getContainingFile();
        if (file == null || file.getVirtualFile() == null) return false;
        VirtualFile vf = file.getVirtualFile();
        return isTestName(vf.getNameWithoutExtension()) || vf.getPath().contains("/test/") || vf.getPath().contains("/tests/");
    }

    /** Test files whose names derive from this file's name. */
    public static Collection<PsiElement> findTestsForClass(PsiElement element) {
        String base = baseName(element);
        if (base == null) return new ArrayList<>();
        String lower = base.toLowerCase(Locale.ROOT);
        return find(element, name -> {
            String n = name.toLowerCase(Locale.ROOT);
            return isTestName(name) && !n.equals(lower) && sourceNameOf(n).equals(lower);
        });
    }

    /** Source files whose names this test file's name derives from. */
    public static Collection<PsiElement> findClassesForTest(PsiElement element) {
        String base = baseName(element);
        if (base == null || !isTestName(base)) return new ArrayList<>();
        String source = sourceNameOf(base.toLowerCase(Locale.ROOT));
        return find(element, name -> !isTestName(name) && name.toLowerCase(Locale.ROOT).equals(source));
    }

    private static boolean isTestName(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        return n.endsWith("test") || n.endsWith("tests") || n.endsWith("spec") || n.startsWith("test_") || n.startsWith("test-");
    }

    private static String sourceNameOf(String lowerName) {
        String n = lowerName;
        for (String suffix : new String[]{".tests", ".test", ".spec", "_tests", "_test", "_spec", "-test", "-spec", "tests", "test", "spec"}) {
            if (n.endsWith(suffix) && n.length() > suffix.length()) return n.substring(0, n.length() - suffix.length());
        }
        for (String prefix : new String[]{"test_", "test-"}) {
            if (n.startsWith(prefix) && n.length() > prefix.length()) return n.substring(prefix.length());
        }
        return n;
    }

    private static String baseName(PsiElement element) {
        PsiFile file = element == null ? null : element.getContainingFile();
        VirtualFile vf = file == null ? null : file.getVirtualFile();
        if (vf == null) return null;
        String name = vf.getName();
        // "foo.test.ts" keeps ".test": only the last extension goes
        int last = name.lastIndexOf('.');
        return last < 0 ? name : name.substring(0, last);
    }

    private static Collection<PsiElement> find(PsiElement element, Predicate<String> nameMatches) {
        List<PsiElement> result = new ArrayList<>();
        PsiFile self = element.getContainingFile();
        Project project = self.getProject();
        String basePath = project == null ? null : project.getBasePath();
        if (basePath == null) return result;
        VirtualFile selfFile = self.getVirtualFile();
        List<Path> matches = new ArrayList<>();
        try {
            Files.walkFileTree(Paths.get(basePath), new SimpleFileVisitor<>() {
                int seen;

                @Override
                public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
                    Path name = dir.getFileName();
                    return name != null && SKIPPED_DIRS.contains(name.toString()) ? FileVisitResult.SKIP_SUBTREE : FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                    // The walk stops after MAX_FILES files and skips SKIPPED_DIRS, so a match
                    // beyond that limit or inside those folders is never found, a limit the
                    // platform's finder-based lookup does not have.
                    if (++seen > MAX_FILES) return FileVisitResult.TERMINATE;
                    String name = file.getFileName().toString();
                    int last = name.lastIndexOf('.');
                    if (last > 0 && nameMatches.test(name.substring(0, last))) matches.add(file);
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFileFailed(Path file, IOException exc) { return FileVisitResult.CONTINUE; }
            });
        } catch (IOException ignored) {
        }
        for (Path path : matches) {
            VirtualFile vf = LocalFileSystem.getInstance().findFileByNioFile(path);
            if (vf == null || vf.equals(selfFile)) continue;
            PsiFile psi = PsiManager.getInstance(project).findFile(vf);
            if (psi != null) result.add(psi);
        }
        return result;
    }
}
