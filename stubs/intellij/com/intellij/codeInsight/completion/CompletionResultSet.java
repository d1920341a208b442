// Stand-in for the IntelliJ Platform: where completion providers put their lookup elements, written from the plug-in's call sites.
package com.intellij.codeInsight.completion;

import com.intellij.codeInsight.lookup.LookupElement;
import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.List;

public class CompletionResultSet {
    private final String prefix;
    private final List<LookupElement> elements;
    /**
     * Never set in this stub, unlike the platform's stopHere().
     */
    private boolean stopped;

    public CompletionResultSet(String prefix, List<LookupElement> sink) {
        this.prefix = prefix;
        this.elements = sink;
    }

    public String getPrefix() {
        return prefix;
    }

    public void addElement(LookupElement element) {
        if (stopped) return;
        String lookup = element.getLookupString();
        // Keeps items whose lookup string contains the prefix anywhere, unlike the platform's
        // prefix matcher.
        if (prefix.isEmpty() || lookup.toLowerCase().startsWith(prefix.toLowerCase()) || lookup.toLowerCase().contains(prefix.toLowerCase())) {
            elements.add(element);
        }
    }

    public boolean isStopped() {
        return stopped;
    }

    public List<LookupElement> getElements() {
        return new ArrayList<>(elements);
    }
}
