/*
 * Keeps only the most recently appended characters, at most capacity of them, dropping the oldest
 * text as new text arrives; each method is synchronized on the instance.
 */
package com.github.cyvotia.lang.agent.vscodeRpc;

import javax.annotation.concurrent.ThreadSafe;

import org.jetbrains.annotations.NotNull;

@ThreadSafe
class LimitedStringBuilder {
    private final int capacity;
    private final StringBuilder builder;

    public LimitedStringBuilder(int capacity) {
        this.capacity = capacity;
        this.builder = new StringBuilder();
    }

    public synchronized void append(@NotNull CharSequence chars) {
        int length = chars.length();
        if (length == 0) {
            return;
        }

        int builderLength = builder.length();
        // A negative excess is how many old characters must go, e.g. capacity 5 holding "abcd"
        // plus "xyz" gives 5-4-3 = -2, so "ab" is removed and the result is "cdxyz".
        int excess = capacity - builderLength - length;

        // drop the oldest characters so the result stays within capacity
        if (excess < 0 && builderLength > 0) {
            builder.delete(0, Math.min(builderLength, -excess));
        }

        // Input longer than capacity has already emptied the builder above, so only its last
        // capacity characters are kept.
        if (length > capacity) {
            builder.append(chars.subSequence(length - capacity, length));
        } else {
            builder.append(chars);
        }
    }

    public synchronized void clear() {
        this.builder.setLength(0);
    }

    @Override
    public synchronized String toString() {
        return builder.toString();
    }
}
