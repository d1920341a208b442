// Stand-in for the IntelliJ Platform: a command line (executable, parameters, environment, working directory, charset) started over ProcessBuilder, written from the plug-in's call sites.
package com.intellij.execution.configurations;

import com.intellij.execution.ExecutionException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GeneralCommandLine {
    private String exePath;
    private final List<String> parameters = new ArrayList<>();
    private final Map<String, String> environment = new LinkedHashMap<>();
    private File workDirectory;
    /**
     * Defaults to UTF-8 here, while IntelliJ's command line defaults to the system's default
     * charset.
     */
    private Charset charset = StandardCharsets.UTF_8;

    public GeneralCommandLine(String... command) {
        this(Arrays.asList(command));
    }

    public GeneralCommandLine(List<String> command) {
        if (!command.isEmpty()) {
            exePath = command.get(0);
            parameters.addAll(command.subList(1, command.size()));
        }
    }

    public List<String> getParameters() { return Collections.unmodifiableList(parameters); }

    public GeneralCommandLine withParameters(String... params) { parameters.addAll(Arrays.asList(params)); return this; }

    public GeneralCommandLine withParameters(List<String> params) { parameters.addAll(params); return this; }

    /** Variables added on top of the parent environment; an empty value overrides the inherited one. */
    public Map<String, String> getEnvironment() { return environment; }

    public GeneralCommandLine withEnvironment(String key, String value) {
        if (key != null && value != null) environment.put(key, value);
        return this;
    }

    public GeneralCommandLine withEnvironment(Map<String, String> env) {
        if (env != null) env.forEach(this::withEnvironment);
        return this;
    }

    public void setWorkDirectory(String path) { workDirectory = path == null ? null : new File(path); }

    public void setWorkDirectory(File dir) { workDirectory = dir; }

    public GeneralCommandLine withWorkDirectory(String path) { setWorkDirectory(path); return this; }

    public GeneralCommandLine withWorkDirectory(File dir) { setWorkDirectory(dir); return this; }

    public Charset getCharset() { return charset; }

    public void setCharset(Charset charset) { this.charset = charset == null ? StandardCharsets.UTF_8 : charset; }

    public List<String> getCommandLineList(String exeOverride) {
        List<String> all = new ArrayList<>();
        all.add(exeOverride != null ? exeOverride : exePath);
        all.addAll(parameters);
        return all;
    }

    public String getCommandLineString() {
        StringBuilder sb = new StringBuilder();
        for (String part : getCommandLineList(null)) {
            if (sb.length() > 0) sb.append(' ');
            // Only empty parts and parts containing a space are wrapped in quotes, and quotes
            // inside a part are left unescaped; IntelliJ's join escapes them as well.
            sb.append(part.isEmpty() || part.contains(" ") ? '"' + part + '"' : part);
        }
        return sb.toString();
    }

    public Process createProcess() throws ExecutionException {
        if (exePath == null || exePath.isEmpty()) throw new ExecutionException("No executable given");
        if (workDirectory != null && !workDirectory.isDirectory()) {
            throw new ExecutionException("Cannot start process, the working directory '" + workDirectory + "' does not exist");
        }
        ProcessBuilder builder = new ProcessBuilder(getCommandLineList(null));
        builder.environment().putAll(environment);
        if (workDirectory != null) builder.directory(workDirectory);
        try {
            return builder.start();
        } catch (IOException e) {
            // Failures come out as a plain ExecutionException here; IntelliJ throws its
            // ProcessNotCreatedException subclass, which also carries the command line.
            throw new ExecutionException("Cannot run program \"" + exePath + "\": " + e.getMessage(), e);
        }
    }

    @Override
    public String toString() { return getCommandLineString(); }
}
