// Stand-in for the IntelliJ Platform: a module's Kotlin facet, written from the plug-in's call sites.
package org.jetbrains.kotlin.idea.facet;

import com.intellij.openapi.module.Module;

public class KotlinFacet {
    private final KotlinFacetConfiguration configuration;

    public KotlinFacet(KotlinFacetConfiguration configuration) { this.configuration = configuration; }

    /** The module's Kotlin facet; the stand-in host configures no facets, so there is none. */
    public static KotlinFacet get(Module module) { return null; }

    public KotlinFacetConfiguration getConfiguration() { return configuration; }
}
