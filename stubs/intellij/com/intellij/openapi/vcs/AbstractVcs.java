// Stand-in for the IntelliJ Platform: a version-control system of the project; the stand-in knows git only and reads its history with `git log`, written from the plug-in's call sites.
package com.intellij.openapi.vcs;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vcs.history.VcsFileRevision;
import com.intellij.openapi.vcs.history.VcsHistoryProvider;
import com.intellij.openapi.vcs.history.VcsHistorySession;
import com.intellij.openapi.vcs.impl.LocalGit;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AbstractVcs {
    private static final int HISTORY_LIMIT = 200;

    private final Project project;
    private final String name;

    public AbstractVcs(Project project, String name) {
        this.project = project;
        this.name = name;
    }

    public String getName() { return name; }

    public VcsHistoryProvider getVcsHistoryProvider() {
        return filePath -> {
            Path path = Paths.get(filePath.getPath());
            Path root = LocalGit.findRoot(filePath.isDirectory() ? path : path.getParent());
            if (root == null) throw new VcsException("Not in a git repository: " + filePath.getPath());
            List<String> args = new ArrayList<>(List.of("log", "-n", String.valueOf(HISTORY_LIMIT), "--format=%an%x1f%at%x1f%B%x1e"));
            if (!path.toAbsolutePath().normalize().equals(root)) {
                args.add("--");
                args.add(root.relativize(path.toAbsolutePath().normalize()).toString());
            }
            LocalGit.Result r = LocalGit.run(root, args.toArray(new String[0]));
            List<VcsFileRevision> revisions = new ArrayList<>();
            if (r.ok()) {
                for (String record : r.stdout.split("\u001e")) {
                    String[] parts = record.replaceFirst("^\\s+", "").split("\u001f", 3);
                    if (parts.length < 3) continue;
                    String author = parts[0];
                    Date date = new Date(parseLong(parts[1]) * 1000L);
                    String message = parts[2].trim();
                    revisions.add(new VcsFileRevision() {
                        @Override public String getCommitMessage() { return message; }
                        @Override public String getAuthor() { return author; }
                        @Override public Date getRevisionDate() { return date; }
                    });
                }
            } else if (!r.stderr.contains("does not have any commits")) {
                throw new VcsException("git log failed: " + r.stderr.trim());
            }
            VcsHistorySession session = () -> revisions;
            return session;
        };
    }

    private static long parseLong(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
