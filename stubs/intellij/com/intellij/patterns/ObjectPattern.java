// Stand-in for the IntelliJ Platform: a pattern built from conditions, written from the plug-in's call sites.
package com.intellij.patterns;

import com.intellij.util.ProcessingContext;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;

public abstract class ObjectPattern<T, Self extends ObjectPattern<T, Self>> implements ElementPattern<T> {
    private final Class<T> acceptedClass;
    private final List<PatternCondition<? super T>> conditions = new ArrayList<>();

    protected ObjectPattern(Class<T> aClass) {
        this.acceptedClass = aClass;
    }

    @SuppressWarnings("unchecked")
    public Self with(PatternCondition<? super T> condition) {
        conditions.add(condition);
        return (Self) this;
    }

    @Override
    public boolean accepts(Object o) {
        return accepts(o, new ProcessingContext());
    }

    @Override
    @SuppressWarnings("unchecked")
    public boolean accepts(Object o, ProcessingContext context) {
        if (!acceptedClass.isInstance(o)) return false;
        for (PatternCondition<? super T> condition : conditions) {
            if (!((PatternCondition<Object>) condition).accepts(o, context)) return false;
        }
        return true;
    }
}
