// Stand-in for the IntelliJ Platform: a set of completion providers, each for a place pattern, written from the plug-in's call sites.
package com.intellij.codeInsight.completion;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.patterns.ElementPattern;
import com.intellij.psi.PsiElement;
import com.intellij.util.ProcessingContext;
import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.List;

public abstract class CompletionContributor {
    public static final ExtensionPointName<CompletionContributor> EP = ExtensionPointName.create("com.intellij.completion.contributor");

    private final List<Registration> registrations = new ArrayList<>();

    private static final class Registration {
        final CompletionType type;
        final ElementPattern<? extends PsiElement> place;
        final CompletionProvider<CompletionParameters> provider;

        Registration(CompletionType type, ElementPattern<? extends PsiElement> place, CompletionProvider<CompletionParameters> provider) {
            this.type = type;
            this.place = place;
            this.provider = provider;
        }
    }

    public final void extend(CompletionType type, ElementPattern<? extends PsiElement> place,
                             CompletionProvider<CompletionParameters> provider) {
        registrations.add(new Registration(type, place, provider));
    }

    /** Runs each provider whose type matches and whose pattern accepts the completion position. */
    public void fillCompletionVariants(CompletionParameters parameters, CompletionResultSet result) {
        for (Registration registration : registrations) {
            if (result.isStopped()) return;
            // A registration whose type is null never matches here, while the platform runs
            // null-type providers for every completion type.
            if (registration.type != parameters.getCompletionType()) continue;
            ProcessingContext context = new ProcessingContext();
            if (registration.place.accepts(parameters.getPosition(), context)) {
                registration.provider.addCompletionVariants(parameters, context, result);
            }
        }
    }
}
