// Stand-in for the IntelliJ Platform: OrderEnumerator over a module's libraries, written from the plug-in's call sites.
package com.intellij.openapi.roots;

import com.intellij.openapi.roots.libraries.Library;
import com.intellij.util.Processor;

import java.util.ArrayList;
import java.util.List;

public class OrderEnumerator {
    private final List<Library> libraries;

    public OrderEnumerator(List<Library> libraries) {
        this.libraries = new ArrayList<>(libraries);
    }

    public OrderEnumerator withoutSdk() {
        return this;
    }

    public OrderEnumerator withoutModuleSourceEntries() {
        return this;
    }

    /**
     * This changes nothing here; the platform's version also walks entries of dependency modules.
     */
    public OrderEnumerator recursively() {
        return this;
    }

    public void forEachLibrary(Processor<? super Library> processor) {
        for (Library library : libraries) {
            if (!processor.process(library)) return;
        }
    }
}
