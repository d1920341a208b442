// Stand-in for the IntelliJ Platform: the configuration of a module's Kotlin facet, written from the plug-in's call sites.
package org.jetbrains.kotlin.idea.facet;

public class KotlinFacetConfiguration {
}
