// Stand-in for the IntelliJ Platform: the in-memory file that stands for a diff tab showing a request chain, written from the plug-in's call sites.
package com.intellij.diff.editor;

import com.intellij.diff.chains.DiffRequestChain;
import com.intellij.testFramework.LightVirtualFile;

public class ChainDiffVirtualFile extends LightVirtualFile {
    private final DiffRequestChain chain;

    public ChainDiffVirtualFile(DiffRequestChain chain, String name) {
        super(name, "");
        this.chain = chain;
        setWritable(false);
    }

    public DiffRequestChain getChain() { return chain; }
}
