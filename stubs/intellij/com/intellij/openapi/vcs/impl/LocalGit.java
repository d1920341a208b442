// Stand-in for the IntelliJ Platform: the stand-in's runner of the git command (repository roots, status, file contents at HEAD), used by the VCS and git4idea stand-ins.
package com.intellij.openapi.vcs.impl;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vcs.FilePath;
import com.intellij.openapi.vcs.VcsException;
import com.intellij.openapi.vcs.changes.ContentRevision;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

public final class LocalGit {
    private LocalGit() {}

    public static final class Result {
        public final int exitCode;
        public final String stdout;
        public final String stderr;

        Result(int exitCode, String stdout, String stderr) {
            this.exitCode = exitCode;
            this.stdout = stdout;
            this.stderr = stderr;
        }

        public boolean ok() { return exitCode == 0; }
    }

    /** Runs {@code git args} in {@code dir}; a failure to start gives exit code -1. */
    public static Result run(Path dir, String... args) {
        List<String> command = new ArrayList<>();
        command.add("git");
        command.addAll(Arrays.asList(args));
        ProcessBuilder pb = new ProcessBuilder(command);
        if (dir != null) pb.directory(dir.toFile());
        pb.environment().put("GIT_TERMINAL_PROMPT", "0");
        pb.environment().put("LC_ALL", "C");
        try {
            Process p = pb.start();
            p.getOutputStream().close();
            ByteArrayOutputStream err = new ByteArrayOutputStream();
            Thread errReader = new Thread(() -> copy(p.getErrorStream(), err), "git stderr");
            errReader.setDaemon(true);
            errReader.start();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(p.getInputStream(), out);
            if (!p.waitFor(60, TimeUnit.SECONDS)) {
                p.destroyForcibly();
                return new Result(-1, out.toString(StandardCharsets.UTF_8), "git timed out");
            }
            errReader.join(1000);
            return new Result(p.exitValue(), out.toString(StandardCharsets.UTF_8), err.toString(StandardCharsets.UTF_8));
        } catch (IOException e) {
            return new Result(-1, "", String.valueOf(e.getMessage()));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return new Result(-1, "", "interrupted");
        }
    }

    private static void copy(InputStream in, ByteArrayOutputStream out) {
        byte[] buf = new byte[8192];
        try (in) {
            int n;
            while ((n = in.read(buf)) >= 0) out.write(buf, 0, n);
        } catch (IOException ignored) {
        }
    }

    /** Like {@link #run} but throws VcsException when git fails. */
    public static String runOrThrow(Path dir, String... args) throws VcsException {
        Result r = run(dir, args);
        if (!r.ok()) throw new VcsException("git " + String.join(" ", args) + " failed: " + r.stderr.trim());
        return r.stdout;
    }

    /** One entry of {@code git status --porcelain}: the two status letters, the path and, for renames, the old path. */
    public static final class StatusEntry {
        public final char index;
        public final char workTree;
        public final String path;
        public final String origPath;

        StatusEntry(char index, char workTree, String path, String origPath) {
            this.index = index;
            this.workTree = workTree;
            this.path = path;
            this.origPath = origPath;
        }
    }

    /** Parses {@code git status --porcelain=v1 -z} run with the given extra arguments. */
    public static List<StatusEntry> status(Path root, String... extraArgs) {
        List<String> args = new ArrayList<>(Arrays.asList("status", "--porcelain=v1", "-z"));
        args.addAll(Arrays.asList(extraArgs));
        Result r = run(root, args.toArray(new String[0]));
        List<StatusEntry> entries = new ArrayList<>();
        if (!r.ok()) return entries;
        String[] tokens = r.stdout.split("\0");
        for (int i = 0; i < tokens.length; i++) {
            String t = tokens[i];
            if (t.length() < 4) continue;
            char x = t.charAt(0);
            char y = t.charAt(1);
            String path = t.substring(3);
            String orig = null;
            if ((x == 'R' || x == 'C') && i + 1 < tokens.length) orig = tokens[++i];
            entries.add(new StatusEntry(x, y, path, orig));
        }
        return entries;
    }

    /** The nearest directory at or above {@code start} holding .git, or null. */
    public static Path findRoot(Path start) {
        for (Path p = start == null ? null : start.toAbsolutePath().normalize(); p != null; p = p.getParent()) {
            if (Files.exists(p.resolve(".git"))) return p;
        }
        return null;
    }

    /** Repository roots of the project: the one holding its base directory, else those directly inside it. */
    public static List<Path> findRoots(Project project) {
        List<Path> roots = new ArrayList<>();
        String base = project == null ? null : project.getBasePath();
        if (base == null) return roots;
        Path basePath = Paths.get(base);
        Path root = findRoot(basePath);
        if (root != null) {
            roots.add(root);
            return roots;
        }
        if (Files.isDirectory(basePath)) {
            try (Stream<Path> children = Files.list(basePath)) {
                children.filter(c -> Files.isDirectory(c) && Files.exists(c.resolve(".git"))).sorted().forEach(roots::add);
            } catch (IOException ignored) {
            }
        }
        return roots;
    }

    /** The text of {@code relativePath} at HEAD in the repository at {@code root}. */
    public static final class HeadRevision implements ContentRevision {
        private final Path root;
        private final String relativePath;
        private final FilePath file;

        public HeadRevision(Path root, String relativePath, FilePath file) {
            this.root = root;
            this.relativePath = relativePath;
            this.file = file;
        }

        @Override
        public String getContent() throws VcsException {
            return runOrThrow(root, "show", "HEAD:" + relativePath);
        }

        @Override
        public FilePath getFile() { return file; }
    }
}
