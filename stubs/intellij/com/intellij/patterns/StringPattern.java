// Stand-in for the IntelliJ Platform: a pattern of strings, written from the plug-in's call sites.
package com.intellij.patterns;

import com.intellij.util.ProcessingContext;
import org.jetbrains.annotations.NotNull;

public class StringPattern extends ObjectPattern<String, StringPattern> {
    public StringPattern() {
        super(String.class);
    }

    public StringPattern startsWith(String prefix) {
        return with(new PatternCondition<String>("startsWith") {
            @Override
            public boolean accepts(String s, ProcessingContext context) {
                return s.startsWith(prefix);
            }
        });
    }

    public StringPattern endsWith(String suffix) {
        return with(new PatternCondition<String>("endsWith") {
            @Override
            public boolean accepts(String s, ProcessingContext context) {
                return s.endsWith(suffix);
            }
        });
    }

    public StringPattern contains(String part) {
        return with(new PatternCondition<String>("contains") {
            @Override
            public boolean accepts(String s, ProcessingContext context) {
                return s.contains(part);
            }
        });
    }
}
