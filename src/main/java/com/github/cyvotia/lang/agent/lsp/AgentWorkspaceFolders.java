/*
 * Converts IDE projects and modules into LSP workspace folder lists and wraps them in add or
 * remove change notifications, and also builds a deduplicated, sorted list of top-level content
 * roots. A project maps to its guessed base directory, and a module maps to each of its content
 * roots; disposed inputs are dropped first. Each notification puts the folders on one side of the
 * change event and an empty list on the other. getAllWorkspaceFolders sorts by URI so that an
 * enclosing root comes before its descendants, then drops any URI nested under an earlier one.
 */
package com.github.cyvotia.lang.agent.lsp;

import com.github.cyvotia.chat.conversation.agent.rpc.command.WorkspaceFolderSchema;
import com.intellij.openapi.components.ComponentManager;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectUtil;
import com.intellij.openapi.roots.ModuleRootManager;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.Nullable;

/**
 * Utility class that maps user workspace/project models to LSP methods.
 */
public final class AgentWorkspaceFolders {

    public static DidChangeWorkspaceFolders projectAddedNotification(Project project) {
        return folderAddedNotification(asWorkspaceFolders(project));
    }

    public static DidChangeWorkspaceFolders projectRemovedNotification(Project project) {
        return folderRemovedNotification(asWorkspaceFolders(project));
    }

    public static DidChangeWorkspaceFolders moduleAddedNotification(Module module) {
        return folderAddedNotification(asWorkspaceFolders(module));
    }

    public static DidChangeWorkspaceFolders moduleRemovedNotification(Module module) {
        return folderRemovedNotification(asWorkspaceFolders(module));
    }

    /**
     * Disposed projects are skipped before their directory is looked up, and projects whose
     * directory cannot be guessed yield null and are filtered out, so the result can be shorter
     * than the input.
     */
    public static List<WorkspaceFolder> asWorkspaceFolders(Project... projects) {
        return Arrays.stream(projects)
                .filter(Predicate.not(ComponentManager::isDisposed))
                .map(AgentWorkspaceFolders::asWorkspaceFolder)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    /**
     * Each module adds one folder per content root, so a module with no content roots adds
     * nothing.
     */
    public static List<WorkspaceFolder> asWorkspaceFolders(Module... modules) {
        return Arrays.stream(modules)
                .filter(Predicate.not(Module::isDisposed))
                .flatMap(AgentWorkspaceFolders::asWorkspaceFolder)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    /**
     * The folders go in the second slot of the change event, the reverse of
     * folderAddedNotification, with an empty list in the first slot.
     */
    private static DidChangeWorkspaceFolders folderRemovedNotification(List<WorkspaceFolder> folders) {
        return new DidChangeWorkspaceFolders(
                new WorkspaceFoldersChangeEvent(Collections.emptyList(), folders));
    }

    private static DidChangeWorkspaceFolders folderAddedNotification(List<WorkspaceFolder> folders) {
        return new DidChangeWorkspaceFolders(
                new WorkspaceFoldersChangeEvent(folders, Collections.emptyList()));
    }

    @Nullable
    public static WorkspaceFolder asWorkspaceFolder(Project project) {
        // guessProjectDir can return null, and in that case the caller gets null rather than a
        // folder.
        VirtualFile projectDir = ProjectUtil.guessProjectDir(project);
        if (projectDir != null) {
            return asWorkspaceFolder(projectDir);
        }

        return null;
    }

    /**
     * Collects the content roots of every module in the project as URI and name pairs, keeping
     * only those not nested inside another root.
     */
    public static List<WorkspaceFolderSchema> getAllWorkspaceFolders(Project project) {
        VirtualFile[] vFiles = ProjectRootManager.getInstance(project).getContentRootsFromAllModules();
        List<WorkspaceFolderSchema> allSchemas = new ArrayList<>();

        for (VirtualFile vFile : vFiles) {
            String uri = VirtualFileUri.from(vFile).getUri();
            String name = vFile.getName();
            allSchemas.add(new WorkspaceFolderSchema(uri, name));
        }

        // remove duplicates
        allSchemas = allSchemas.stream().distinct().collect(Collectors.toList());

        // sort by uri
        allSchemas.sort(((first, second) -> first.getUri().compareTo(second.getUri())));

        // remove items that reside in other paths
        List<WorkspaceFolderSchema> filteredSchemas = new ArrayList<>();
        for (int i = 0; i < allSchemas.size(); i++) {
            WorkspaceFolderSchema schema = allSchemas.get(i);
            String currentUri = schema.getUri();

            boolean isChild = false;

            for (int j = 0; j < i; j++) {
                String potentialParentUri = allSchemas.get(j).getUri();

                // if this uri reside within a previous uri, we don't care it as it will be
                // loaded in the previous uri anyway
                if (isChildPath(currentUri, potentialParentUri)) {
                    isChild = true;
                    break;
                }
            }

            if (!isChild) {
                filteredSchemas.add(schema);
            }
        }
        return filteredSchemas;
    }

    private static boolean isChildPath(String childPath, String parentPath) {
        // Appending a trailing slash to both paths stops a sibling such as /ab from matching the
        // parent /a. The equality check keeps identical paths like x and x/ from counting as
        // parent and child.
        String normalizedChild = childPath.endsWith("/") ? childPath : childPath + "/";
        String normalizedParent = parentPath.endsWith("/") ? parentPath : parentPath + "/";
        return normalizedChild.startsWith(normalizedParent) && !normalizedChild.equals(normalizedParent);
    }

    private static Stream<WorkspaceFolder> asWorkspaceFolder(Module module) {
        VirtualFile[] contentRoots = ModuleRootManager.getInstance(module).getContentRoots();

        return Arrays.stream(contentRoots).map(AgentWorkspaceFolders::asWorkspaceFolder);
    }

    private static WorkspaceFolder asWorkspaceFolder(VirtualFile virtualFile) {
        return new WorkspaceFolder(VirtualFileUri.from(virtualFile));
    }

    /**
     * The private constructor blocks instantiation, because every member is static.
     */
    private AgentWorkspaceFolders() {
    }
}
