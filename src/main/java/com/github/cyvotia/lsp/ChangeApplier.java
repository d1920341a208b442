package com.github.cyvotia.lsp;

import com.intellij.openapi.vfs.AsyncFileListener;

/**
 * The applier an {@link AsyncFileListener} returns for a batch of VFS events; its
 * afterVfsChange runs once the batch is applied.
 */
public interface ChangeApplier extends AsyncFileListener.ChangeApplier {
}
