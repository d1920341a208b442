// Stand-in for the IntelliJ Platform: LinkListener, called when a LinkLabel is clicked, written from the plug-in's call sites.
package com.intellij.ui.components.labels;

@FunctionalInterface
public interface LinkListener<T> {
    void linkSelected(LinkLabel<T> source, T linkData);
}
