/*
 * Turns batches of virtual file system events into language-server notifications for the agent.
 * prepareChange keeps refresh events plus move and property events. It walks each batch newest
 * first, so only the last event for each path survives, and wraps the result in an applier. After
 * the VFS applies the batch, the applier moves to a pooled thread and dispatches each event by
 * type to close, change or reopen calls on LSPManager. It then publishes once on an
 * application-level topic. When the agent is unsupported or no event qualifies, no applier is
 * created.
 */
package com.github.cyvotia.lsp;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectUtil;
import com.intellij.openapi.vfs.AsyncFileListener;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.newvfs.events.VFileContentChangeEvent;
import com.intellij.openapi.vfs.newvfs.events.VFileDeleteEvent;
import com.intellij.openapi.vfs.newvfs.events.VFileEvent;
import com.intellij.openapi.vfs.newvfs.events.VFileMoveEvent;
import com.intellij.openapi.vfs.newvfs.events.VFilePropertyChangeEvent;
import com.intellij.util.messages.Topic;

import java.util.List;

import lombok.Data;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LSPAsyncFileChangesListener implements AsyncFileListener {

    /**
     * Application-level topic whose Runnable subscribers are called on the pooled thread after
     * every event of a batch has been handled.
     */
    @Topic.AppLevel
    public static final Topic<Runnable> TOPIC_AFTER_VFS_CHANGE =
        Topic.create("afterVfsChange", Runnable.class);

    @Override
    public @Nullable LSPChangeApplier prepareChange(@NotNull List<? extends VFileEvent> events) {
        // Returning null tells the platform that no post-change work is needed, so nothing is
        // queued while the agent is unsupported.
        if (LSPManager.isDisabled()) {
            return null;
        }

        // Reversing before distinct keeps the newest event for each path, and the kept list stays
        // newest first, which is the order the applier replays it in. Example: a content change
        // followed by a delete on the same path leaves only the delete.
        List<? extends VFileEvent> refreshEvents = StreamEx.ofReversed(events)
            .filter(this::isSupportedEvent)
            .distinct(VFileEvent::getPath)
            .toList();
        return refreshEvents.isEmpty() ? null : new LSPChangeApplier(refreshEvents);
    }

    /**
     * Refresh events carry changes made outside the editor, while editor edits reach the agent
     * through document events. Moves and property changes pass whatever their source.
     */
    private boolean isSupportedEvent(@NotNull VFileEvent e) {
        return e.isFromRefresh() ||
            e instanceof VFileMoveEvent ||
            e instanceof VFilePropertyChangeEvent;
    }

    @Data
    static class LSPChangeApplier implements ChangeApplier {
        private static final Logger LOG = Logger.getInstance(LSPChangeApplier.class);

        private final List<? extends VFileEvent> refreshEvents;

        @Override
        public void afterVfsChange() {
            // Hands the work to a pooled thread so the handlers' read actions and notifications do
            // not run inside the VFS update.
            ApplicationManager.getApplication().executeOnPooledThread(this::afterVfsChangeAsync);
        }

        void afterVfsChangeAsync() {
            LOG.debug("afterVfsChange:", refreshEvents.size());
            LSPManager manager = LSPManager.getInstance();
            for (VFileEvent event : refreshEvents) {
                handleEvent(manager, event);
            }
            // Published only after the loop, so subscribers run once every event of this batch has
            // been handled.
            ApplicationManager.getApplication()
                .getMessageBus()
                .syncPublisher(TOPIC_AFTER_VFS_CHANGE)
                .run();
        }

        /**
         * Only content, delete, move and property events act; any other refresh event that passed
         * the filter, such as a creation, produces no notification.
         */
        private void handleEvent(@NotNull LSPManager manager, @NotNull VFileEvent event) {
            if (event instanceof VFileContentChangeEvent contentChangeEvent) {
                handleContentChangeEvent(manager, contentChangeEvent);
            } else if (event instanceof VFileDeleteEvent deleteEvent) {
                handleDeleteEvent(manager, deleteEvent);
            } else if (event instanceof VFileMoveEvent moveEvent) {
                handleMoveEvent(manager, moveEvent);
            } else if (event instanceof VFilePropertyChangeEvent propertyChangeEvent) {
                handlePropertyChangeEvent(manager, propertyChangeEvent);
            }
        }

        private void handleDeleteEvent(@NotNull LSPManager manager, @NotNull VFileDeleteEvent event) {
            // LSPManager sends the close only if the file was opened on the current agent process.
            manager.notifyDidClose(event.getFile());
        }

        private void handleContentChangeEvent(@NotNull LSPManager manager, @NotNull VFileContentChangeEvent event) {
            manager.notifyDidChange(event.getFile());
        }

        private void handleMoveEvent(@NotNull LSPManager manager, @NotNull VFileMoveEvent event) {
            VirtualFile file = event.getFile();
            // The close uses the old path so the agent drops the document under the URI it knew.
            // The reopen then announces the document at its new location.
            manager.notifyDidClose(file, event.getOldPath());
            // Reopening needs a valid file and a project to look up its language; without either,
            // the file stays closed on the agent.
            if (file.isValid()) {
                Project project = ProjectUtil.guessProjectForFile(file);
                if (project != null) {
                    manager.notifyDidOpen(project, file);
                }
            }
        }

        private void handlePropertyChangeEvent(@NotNull LSPManager manager, @NotNull VFilePropertyChangeEvent event) {
            if (!VirtualFile.PROP_NAME.equals(event.getPropertyName())) {
                return; // we are only interested to name change.
                        // the file is still in the same directory
            }
            Object oldValue = event.getOldValue();
            if (oldValue != null && oldValue.equals(event.getNewValue())) {
                LOG.debug("Ignore property change event, old value equals new value '" + oldValue + "'");
                return;
            }
            // Close the file under its old path and reopen it under the new name
            VirtualFile file = event.getFile();
            manager.notifyDidClose(file, event.getOldPath());
            if (file.isValid()) {
                Project project = ProjectUtil.guessProjectForFile(file);
                if (project != null) {
                    manager.notifyDidOpen(project, file);
                }
            }
        }
    }
}
