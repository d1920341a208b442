// Stand-in for the IntelliJ Platform: a diff request chain over given requests, written from the plug-in's call sites.
package com.intellij.diff.chains;

import com.intellij.diff.requests.DiffRequest;

import java.util.Collections;
import java.util.List;

public class SimpleDiffRequestChain implements DiffRequestChain {
    private final List<DiffRequest> requests;

    public SimpleDiffRequestChain(DiffRequest request) {
        this(Collections.singletonList(request));
    }

    public SimpleDiffRequestChain(List<? extends DiffRequest> requests) {
        this.requests = List.copyOf(requests);
    }

    @Override
    public List<DiffRequest> getRequests() { return requests; }
}
