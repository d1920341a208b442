// Stand-in for the IntelliJ Platform: a sequence of diff requests shown in one diff tab, written from the plug-in's call sites.
package com.intellij.diff.chains;

import com.intellij.diff.requests.DiffRequest;

import java.util.List;

public interface DiffRequestChain {
    List<? extends DiffRequest> getRequests();
}
