/*
 * Collects completion context for one Java source file inside a non-blocking read action that
 * waits for smart mode and is dropped with the project. The file's PSI supplies its import text,
 * its language level, and the local project files it refers to, either directly or by following
 * imports breadth-first up to a cap. External library coordinates come from the module's order
 * entries. Each optional part is switched by a feature flag read on every use, so flags may differ
 * between calls.
 */
package com.github.cyvotia.completion.context.provider.java.plugin

import com.github.cyvotia.completion.context.provider.java.ExternalJavaDependency
import com.github.cyvotia.completion.context.provider.java.JavaContext
import com.github.cyvotia.completion.context.provider.java.JavaContextResult
import com.github.cyvotia.completion.context.provider.java.LocalJavaType
import com.github.cyvotia.completion.context.provider.java.toMavenCoordinate
import com.github.cyvotia.featureflags.CopilotFeatureFlags
import com.github.cyvotia.github.feature.FeatureFlagService
import com.github.cyvotia.github.feature.maxChainOfImportCount
import com.github.cyvotia.github.feature.maxProjectDependencyCount
import com.github.cyvotia.github.feature.isFollowChainOfImportsContextEnabled
import com.github.cyvotia.github.feature.isJavaVersionContextEnabled
import com.github.cyvotia.github.feature.isProjectDependencyContextEnabled
import com.github.cyvotia.platform.utils.text
import com.github.cyvotia.platform.utils.uri
import com.github.cyvotia.platform.utils.isClassFile
import com.github.cyvotia.platform.utils.isIndexReady
import com.github.cyvotia.platform.utils.isJavaFile
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.module.ModuleUtilCore
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ModuleRootManager
import com.intellij.openapi.roots.ProjectFileIndex
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiImportStatementBase
import com.intellij.psi.PsiJavaCodeReferenceElement
import com.intellij.psi.PsiJavaFile
import com.intellij.psi.PsiManager
import com.intellij.psi.JavaRecursiveElementWalkingVisitor
import com.intellij.psi.util.PsiUtilCore
import com.intellij.util.concurrency.AppExecutorUtil
import org.jetbrains.concurrency.CancellablePromise

internal data class JetBrainsJavaPlugin(
    private val project: Project,
) : JavaPlugin {

    /**
     * Re-read on each access rather than cached; a null flag set turns every optional part off and
     * leaves the numeric caps at their defaults.
     */
    private val featureFlags: CopilotFeatureFlags?
        get() = FeatureFlagService.featureFlags

    override fun getContextForFile(file: VirtualFile): CancellablePromise<JavaContextResult> {
        return ReadAction.nonBlocking<JavaContextResult> {
            // Not-ready indexes, non-Java files and compiled class files all resolve the promise
            // with null instead of a Success.
            if (!project.isIndexReady || !file.isJavaFile || file.isClassFile) return@nonBlocking null
            val javaFile = file.toPsiJavaFile() ?: return@nonBlocking null

            JavaContextResult.Success(
                JavaContext(
                    file = file.uri,
                    javaVersion = javaFile.getJavaVersionIfEnabled(),
                    imports = javaFile.getImports(),
                    dependencies = javaFile.getExternalDependenciesIfEnabled(),
                    localTypes = javaFile.getLocalTypesIfEnabled(),
                ),
            )
        }
        .inSmartMode(project) // wait for indexes to be ready
        .expireWith(project)
        .submit(AppExecutorUtil.getAppExecutorService())
    }

    private fun PsiJavaFile.getJavaVersionIfEnabled(): String? {
        return if (featureFlags?.isJavaVersionContextEnabled == true) getJavaVersion() else null
    }

    /**
     * Example: flag on, no max configured → up to 10 libraries; flag on, max 0 →
     * getExternalDependencies returns null.
     */
    private fun PsiJavaFile.getExternalDependenciesIfEnabled(defaultMaxProjectDependencyCount: Int = 10): String? {
        return if (featureFlags?.isProjectDependencyContextEnabled == true) getExternalDependencies(
            maxCount = featureFlags?.maxProjectDependencyCount ?: defaultMaxProjectDependencyCount,
        ) else null
    }

    /**
     * Transitive collection is off unless the flag is set, but direct local types are always
     * returned.
     */
    private fun PsiJavaFile.getLocalTypesIfEnabled(defaultMaxChainOfImportCount: Int = 10): Set<LocalJavaType> {
        return localTypes(
            includeTransitiveTypes = featureFlags?.isFollowChainOfImportsContextEnabled ?: false,
            maxTransitiveCount = featureFlags?.maxChainOfImportCount ?: defaultMaxChainOfImportCount,
        )
    }

    private fun VirtualFile.toPsiJavaFile(): PsiJavaFile? {
        return PsiManager.getInstance(project).findFile(this) as? PsiJavaFile
    }

    /**
     * Only files in library classes or library sources are excluded, so any other file counts as
     * local here.
     */
    internal fun VirtualFile.isLocalProjectFile(): Boolean {
        val fileIndex = ProjectFileIndex.getInstance(project)
        return !fileIndex.isInLibraryClasses(this) && !fileIndex.isInLibrarySource(this)
    }

    private fun PsiJavaFile.getJavaVersion(): String {
        return languageLevel.toJavaVersion().toString()
    }

    private fun PsiJavaFile.getImports(): String? {
        // Keeps each import's source text verbatim, one per line; null when the file has no import
        // list.
        return importList?.allImportStatements?.joinToString("\n", transform = PsiImportStatementBase::getText)
    }

    private fun PsiJavaFile.localTypes(
        includeTransitiveTypes: Boolean,
        maxTransitiveCount: Int = 10,
    ): Set<LocalJavaType> {
        // Without transitive mode the cap is not applied, so every direct local type is returned.
        if (!includeTransitiveTypes) return getDirectLocalTypes().toLocalJavaTypes()

        val visitedFiles = mutableSetOf<VirtualFile>()
        val localTypes = mutableSetOf<VirtualFile>()
        val queue = ArrayDeque<PsiJavaFile>()

        // Items are taken from the front and added at the back, so files are visited breadth-first
        // from this file outward.
        queue.addFirst(this)

        try {
            // The cap is checked only between files, so one file's additions can overshoot it:
            // with max 10 and 8 collected, a file contributing 5 types ends with 13.
            while (queue.isNotEmpty() && localTypes.size < maxTransitiveCount) {
                val top = queue.removeFirst()
                val topFile = top.virtualFile

                // Set.add returns false for a file already processed, so files queued twice are
                // expanded once.
                if (visitedFiles.add(topFile)) {
                    val directImports = top.getDirectLocalTypes()

                    localTypes.addAll(directImports)

                    directImports.forEach file@{ file ->
                        if (file !in visitedFiles) {
                            file.toPsiJavaFile()?.let(queue::add)
                        }
                    }
                }
            }
        } catch (e: Throwable) {
            // Cancellation must propagate so the non-blocking read action can restart or expire;
            // any other error just ends the walk early.
            if (e is ProcessCanceledException) throw e
            // keep whatever types were collected so far
        }

        return localTypes.toLocalJavaTypes()
    }

    private fun Set<VirtualFile>.toLocalJavaTypes(): Set<LocalJavaType> {
        return map { LocalJavaType(uri = it.uri, definition = it.text) }.toSet()
    }

    private fun PsiJavaFile.getDirectLocalTypes(): Set<VirtualFile> {
        // Explicit and implicit sets may overlap; the set union removes duplicates.
        return getExplicitLocalTypes() + getImplicitLocalTypes()
    }

    private fun PsiJavaFile.getExplicitLocalTypes(): MutableSet<VirtualFile> {
        val localImports = mutableSetOf<VirtualFile>()

        importList?.allImportStatements?.forEach file@{ importStatement ->
            val targetElement = importStatement.resolve() ?: return@file
            PsiUtilCore.getVirtualFile(targetElement)?.let file@{ file ->
                if (file == virtualFile || !file.isLocalProjectFile()) return@file
                localImports.add(file)
            }
        }

        return localImports
    }

    private fun PsiJavaFile.getImplicitLocalTypes(): MutableSet<VirtualFile> {
        val currentPackage = packageName
        val implicitLocalImports = mutableSetOf<VirtualFile>()

        accept(object : JavaRecursiveElementWalkingVisitor() {
            override fun visitReferenceElement(reference: PsiJavaCodeReferenceElement) {
                // Calling super first keeps the walk descending into nested references such as
                // generic arguments.
                super.visitReferenceElement(reference)

                // if there is no package links in the reference, this
                // is probably the reference to a type in the same package
                if (reference.qualifier != null) return

                // search the class to resolve the package name using the target element
                val targetElement = reference.resolve() as? PsiClass ?: return
                // Only classes defined in Java source files qualify, since the target's containing
                // file must be a PsiJavaFile.
                val file = targetElement.containingFile as? PsiJavaFile ?: return

                // Same package and a different file means the class was used without an import.
                if (file.packageName == currentPackage && file != this@getImplicitLocalTypes) {
                    PsiUtilCore.getVirtualFile(targetElement)?.let file@{ file ->
                        if (!file.isLocalProjectFile()) return
                        implicitLocalImports.add(file)
                    }
                }
            }
        })

        return implicitLocalImports
    }

    private fun PsiJavaFile.getExternalDependencies(maxCount: Int): String? {
        // A zero or negative cap skips the module lookup entirely.
        if (maxCount <= 0) return null

        val module = ModuleUtilCore.findModuleForFile(this) ?: return null

        val dependencies = mutableSetOf<ExternalJavaDependency>()

        // Recursive enumeration also reaches libraries of modules this module depends on, while
        // SDK and module source entries are left out.
        val enumerator = ModuleRootManager.getInstance(module)
            .orderEntries()
            .withoutSdk()
            .withoutModuleSourceEntries()
            .recursively()

        // The callback always returns true, so enumeration continues past the cap; later libraries
        // are only skipped, not visited less.
        enumerator.forEachLibrary { library ->
            if (dependencies.size < maxCount) {
                // Names the parser cannot map are dropped, and an equal dependency seen twice
                // fills one slot of the cap.
                library.presentableName.let(JavaLibraryParser::parseLibrary)?.let(dependencies::add)
            }
            true
        }

        // One Maven coordinate per line, or null when nothing could be parsed.
        return if (dependencies.isEmpty()) null else dependencies.joinToString("\n", transform = ExternalJavaDependency::toMavenCoordinate)
    }
}
