/*
 * Builds the settings object sent to the language agent from the IDE's application-level state,
 * with basedOn as the entry point. It copies the completion flags and disabled language ids and
 * picks either custom or platform proxy settings. It also reads the MCP server configuration and
 * the global instruction and prompt files from their services, and derives workspace instruction
 * and prompt locations from a project. The resulting CopilotSettings tree goes under github, next
 * to the http and github-enterprise sections.
 */
package com.github.cyvotia.lang.agent.commands;

import com.github.cyvotia.copilotInstructions.service.CopilotInstructionsConfigurationService;
import com.github.cyvotia.mcp.service.McpConfigurationService;
import com.github.cyvotia.mcp.service.McpServersConfiguration;
import com.github.cyvotia.settings.CopilotApplicationState;
import com.github.cyvotia.settings.CopilotWorkspaceSettings;
import com.github.cyvotia.settings.CopilotWorkspaceState;
import com.github.cyvotia.util.ApplicationUtil;
import com.google.gson.annotations.SerializedName;
import com.intellij.openapi.project.Project;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors()
public class EditorSettings {

    @Nullable
    @SerializedName("showEditorCompletions")
    Boolean showEditorCompletions;

    @Nullable
    @SerializedName("enableAutoCompletions")
    Boolean enableAutoCompletions;

    /**
     * This field is final and starts empty, so Lombok generates no setter for it. Entries are
     * added only through addDisabledLanguage, and each basedOn call fills a fresh instance.
     */
    @SerializedName("disabledLanguages")
    final List<Language> disabledLanguages = new ArrayList<>();

    @Nullable
    @SerializedName("http")
    AgentHttpSettings http;

    @Nullable
    @SerializedName("github-enterprise")
    AuthProviderSettings githubEnterprise;

    @Nullable
    @SerializedName("github")
    GitHubSettings github;


    /**
     * No project is passed here, so workspace locations come from the project returned by
     * ApplicationUtil.findCurrentProject, if there is one.
     */
    public static EditorSettings basedOn(CopilotApplicationState settings) {
        return basedOn(settings, null);
    }

    public static EditorSettings basedOn(CopilotApplicationState settings, @Nullable Project project) {
        EditorSettings agentSettings = new EditorSettings();
        agentSettings.setShowEditorCompletions(settings.isShowIdeCompletions());
        agentSettings.setEnableAutoCompletions(settings.enableCompletions);

        // Each disabled language id becomes one Language entry, in the order the allow list yields
        // them.
        settings.getLanguageAllowList().getDisabledLanguageIds().forEach(agentSettings::addDisabledLanguage);

        // When the custom proxy flag is set, the host, port, auth flag, login and password come
        // from the stored settings; otherwise the platform's proxy configuration is used. In both
        // cases the Kerberos principal is applied next.
        var httpSettings = settings.customHttpProxyEnabled ?
            AgentHttpSettings.fromCustomSettings(settings.customHttpProxyHost,
                settings.customHttpProxyPort,
                settings.customHttpProxyAuthEnabled,
                settings.customHttpProxyLogin, settings.getCustomHttpProxyPassword()) :
            AgentHttpSettings.fromPlatform();
        httpSettings.setProxyKerberosServicePrincipal(settings.kerberosServicePrincipal);

        // The MCP configuration is passed on as its content string and is not parsed here.
        var mcpConfiguration = McpConfigurationService.Companion.getInstance().getMcpServersConfigurationFromFile();
        var instructionsConfiguration = CopilotInstructionsConfigurationService.Companion.getInstance();

        // Build global instructions with file names and content
        var globalInstructionFiles = instructionsConfiguration.getAllGlobalInstructionFiles()
            .stream()
            .map(file -> new GlobalInstructionFile(file.getFileName(), file.getContent()))
            .collect(Collectors.toList());

        // Build global prompt files with file names and content
        var globalPromptFiles = instructionsConfiguration.getAllGlobalPromptFiles()
            .stream()
            .map(file -> new GlobalPromptFile(file.getFileName(), file.getContent()))
            .collect(Collectors.toList());

        // Build workspace file locations (use provided project or fallback to current)
        WorkspaceFileLocations instructionFileLocations = null;
        WorkspaceFileLocations promptFileLocations = null;
        // A project passed in explicitly takes priority over the current one. If no project is
        // found, or it has no base path, both location fields stay null.
        Project targetProject = project != null ? project : ApplicationUtil.findCurrentProject();

        if (targetProject != null) {
            String basePath = targetProject.getBasePath();
            if (basePath != null) {
                // The base path becomes a file URI; for example, /work/app gives file:/work/app/
                // when that directory exists. Both location objects share this URI.
                String workspaceUri = new File(basePath).toURI().toString();
                CopilotWorkspaceState workspaceState = CopilotWorkspaceSettings.settings(targetProject);
                List<String> instructionLocations = workspaceState.getInstructionFileLocations();
                instructionFileLocations = new WorkspaceFileLocations(workspaceUri, instructionLocations);
                List<String> promptLocs = workspaceState.getPromptFileLocations();
                promptFileLocations = new WorkspaceFileLocations(workspaceUri, promptLocs);
            }
        }

        // The terminal rules are copied into a new LinkedHashMap, which keeps their iteration
        // order. Each stored edit rule is converted field by field (pattern, autoApprove,
        // description) into this package's FileSafetyRule.
        agentSettings.setGithub(new GitHubSettings(new CopilotSettings(
                settings.fetchStrategy,
                settings.selectedCompletionModel,
                new CopilotAgentSettings(settings.toolConfirmAutoApprove, settings.trustToolAnnotations,
                        settings.maxToolCallingLoop, new CopilotToolsSettings(
                        new CopilotTerminalSettings(new LinkedHashMap<>(settings.getTerminalAutoApproveRules())),
                        CopilotEditSettings.fromStructuredFormat(
                                settings.getEditAutoApproveRules().stream()
                                        .map(rule -> new com.github.cyvotia.lang.agent.commands.FileSafetyRule(
                                                rule.getPattern(), rule.isAutoApprove(), rule.getDescription()))
                                        .collect(Collectors.toList())))),
                mcpConfiguration.getContent(),
                instructionsConfiguration.getCopilotInstructionsFromFile().getContent(),
                instructionsConfiguration.getGitCommitInstructionsFromFile().getContent(),
                globalInstructionFiles,
                globalPromptFiles,
                instructionFileLocations,
                promptFileLocations
        )));
        agentSettings.setHttp(httpSettings);
        // The enterprise auth section is derived separately from the same application state by
        // AuthProviderSettings.basedOn.
        agentSettings.setGithubEnterprise(AuthProviderSettings.basedOn(settings));

        return agentSettings;
    }


    /**
     * Duplicates are not filtered, so adding the same id twice gives two Language entries.
     */
    public void addDisabledLanguage(String languageId) {
        this.disabledLanguages.add(new Language(languageId));
    }

}
