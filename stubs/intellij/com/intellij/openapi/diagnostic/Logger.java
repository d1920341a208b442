// Stand-in for the IntelliJ Platform: Logger over java.util.logging, writing to idea.log under PathManager.getLogPath(), written from the plug-in's call sites.
package com.intellij.openapi.diagnostic;

import com.intellij.openapi.application.PathManager;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;

public class Logger {
    private static volatile boolean configured;
    private static final java.util.logging.Logger ROOT = java.util.logging.Logger.getLogger("idea");
    private static final long START = System.currentTimeMillis();

    private final java.util.logging.Logger jul;
    private final String category;

    protected Logger(String category) {
        this.category = category;
        configure();
        this.jul = java.util.logging.Logger.getLogger("idea." + category);
    }

    public static Logger getInstance(String category) {
        return new Logger(category);
    }

    public static Logger getInstance(Class<?> cl) {
        return new Logger("#" + cl.getName());
    }

    private static synchronized void configure() {
        if (configured) return;
        configured = true;
        Formatter formatter = new Formatter() {
                private final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS");

                @Override
                public synchronized String format(LogRecord r) {
                    String name = r.getLoggerName() == null ? "" : r.getLoggerName().replaceFirst("^idea\\.", "");
                    StringBuilder sb = new StringBuilder();
                    sb.append(format.format(new Date(r.getMillis()))).append(" [")
                      .append(String.format("%7d", r.getMillis() - START)).append("] ")
                      .append(String.format("%5s", levelName(r.getLevel()))).append(" - ")
                      .append(name).append(" - ").append(r.getMessage()).append('\n');
                    if (r.getThrown() != null) {
                        StringWriter sw = new StringWriter();
                        r.getThrown().printStackTrace(new PrintWriter(sw));
                        sb.append(sw);
                    }
                    return sb.toString();
                }
            };
        ROOT.setUseParentHandlers(false);
        java.util.logging.ConsoleHandler console = new java.util.logging.ConsoleHandler();
        console.setFormatter(formatter);
        try {
            console.setLevel(Level.parse(System.getProperty("idea.log.console.level", "WARNING")));
        } catch (IllegalArgumentException e) {
            console.setLevel(Level.WARNING);
        }
        ROOT.addHandler(console);
        try {
            File dir = new File(PathManager.getLogPath());
            dir.mkdirs();
            FileHandler handler = new FileHandler(new File(dir, "idea.log").getPath(), true);
            handler.setFormatter(formatter);
            handler.setLevel(Level.ALL);
            ROOT.addHandler(handler);
        } catch (Exception e) {
            System.err.println("idea.log not writable: " + e);
        }
        String level = System.getProperty("idea.log.level", "INFO");
        try {
            ROOT.setLevel(Level.parse(level.toUpperCase()));
        } catch (IllegalArgumentException e) {
            ROOT.setLevel(Level.INFO);
        }
    }

    private static String levelName(Level level) {
        if (level == Level.SEVERE) return "ERROR";
        if (level == Level.WARNING) return "WARN";
        if (level == Level.FINE) return "DEBUG";
        if (level == Level.FINER || level == Level.FINEST) return "TRACE";
        return level.getName();
    }

    public String getCategory() {
        return category;
    }

    public boolean isDebugEnabled() {
        return jul.isLoggable(Level.FINE);
    }

    public boolean isTraceEnabled() {
        return jul.isLoggable(Level.FINER);
    }

    public void setLevel(Level level) {
        jul.setLevel(level);
    }

    private void log(Level level, String message, Throwable t) {
        if (!jul.isLoggable(level)) return;
        LogRecord r = new LogRecord(level, message == null ? (t == null ? "null" : t.toString()) : message);
        r.setLoggerName(jul.getName());
        r.setThrown(t);
        jul.log(r);
    }

    public void trace(String message) {
        log(Level.FINER, message, null);
    }

    public void trace(Throwable t) {
        log(Level.FINER, null, t);
    }

    public void debug(String message) {
        log(Level.FINE, message, null);
    }

    public void debug(Throwable t) {
        log(Level.FINE, null, t);
    }

    public void debug(String message, Throwable t) {
        log(Level.FINE, message, t);
    }

    /** The message followed by the details, separated by spaces. */
    public void debug(String message, Object... details) {
        StringBuilder text = new StringBuilder(String.valueOf(message));
        for (Object detail : details) text.append(' ').append(detail);
        log(Level.FINE, text.toString(), null);
    }

    public void info(String message) {
        log(Level.INFO, message, null);
    }

    public void info(Throwable t) {
        log(Level.INFO, null, t);
    }

    public void info(String message, Throwable t) {
        log(Level.INFO, message, t);
    }

    public void warn(String message) {
        log(Level.WARNING, message, null);
    }

    public void warn(Throwable t) {
        log(Level.WARNING, null, t);
    }

    public void warn(String message, Throwable t) {
        log(Level.WARNING, message, t);
    }

    public void error(String message) {
        log(Level.SEVERE, message, null);
    }

    public void error(Throwable t) {
        log(Level.SEVERE, null, t);
    }

    public void error(String message, Throwable t) {
        log(Level.SEVERE, message, t);
    }

    public void error(String message, Throwable t, Attachment... attachments) {
        StringBuilder sb = new StringBuilder(message == null ? "" : message);
        if (attachments != null) {
            for (Attachment a : attachments) {
                sb.append("\n[attachment ").append(a.getPath()).append("]\n").append(a.getDisplayText());
            }
        }
        log(Level.SEVERE, sb.toString(), t);
    }
}
