// Stand-in for the IntelliJ Platform: StringUtil, written from the plug-in's call sites.
package com.intellij.openapi.util.text;

public class StringUtil {
    public static int countChars(CharSequence text, char c, int offset, boolean stopAtOtherChar) {
        int count = 0;
        for (int i = offset; i < text.length(); i++) {
            if (text.charAt(i) == c) count++;
            else if (stopAtOtherChar) break;
        }
        return count;
    }

    public static int countChars(CharSequence text, char c) {
        return countChars(text, c, 0, false);
    }

    public static String repeatSymbol(char c, int count) {
        return String.valueOf(c).repeat(Math.max(0, count));
    }

    public static String repeat(String s, int count) {
        return s.repeat(Math.max(0, count));
    }

    public static String defaultIfEmpty(String value, String defaultValue) {
        return value == null || value.isEmpty() ? defaultValue : value;
    }

    public static boolean isNotEmpty(String s) {
        return s != null && !s.isEmpty();
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static String nullize(String s) {
        return s == null || s.isEmpty() ? null : s;
    }

    public static String escapeXmlEntities(String text) {
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    public static String convertLineSeparators(String text) {
        return text.replace("\r\n", "\n").replace('\r', '\n');
    }

    public static LineColumn offsetToLineColumn(CharSequence text, int offset) {
        int line = 0;
        int lineStart = 0;
        int end = Math.min(offset, text.length());
        for (int i = 0; i < end; i++) {
            char c = text.charAt(i);
            if (c == '\n' || c == '\r') {
                if (c == '\r' && i + 1 < text.length() && text.charAt(i + 1) == '\n') {
                    if (i + 1 >= end) return LineColumn.of(line, i - lineStart);
                    i++;
                }
                line++;
                lineStart = i + 1;
            }
        }
        return LineColumn.of(line, end - lineStart);
    }

    public static String trimEnd(String s, String suffix) {
        return s.endsWith(suffix) ? s.substring(0, s.length() - suffix.length()) : s;
    }

    public static String trimStart(String s, String prefix) {
        return s.startsWith(prefix) ? s.substring(prefix.length()) : s;
    }

    public static String join(Iterable<?> items, String separator) {
        StringBuilder sb = new StringBuilder();
        for (Object o : items) {
            if (sb.length() > 0) sb.append(separator);
            sb.append(o);
        }
        return sb.toString();
    }
}
