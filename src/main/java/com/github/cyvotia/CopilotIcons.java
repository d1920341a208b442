/*
 * Holds the plugin's icons as static constants, each loaded once when the class is initialised.
 * Most go through forUi, which picks a new-ui or old-ui resource folder depending on whether the
 * new UI is enabled at that moment. The rest load one fixed path under /icons or /images,
 * whichever UI is active. Because the fields are static final, the folder choice is made once at
 * class initialisation and is not redone if the UI setting changes later.
 */
package com.github.cyvotia;

import com.github.cyvotia.platform.utils.UiVersionUtil;
import com.intellij.openapi.util.IconLoader;
import com.intellij.ui.AnimatedIcon;

import javax.swing.Icon;

public final class CopilotIcons {

    private CopilotIcons() {
        // empty
    }

    /**
     * Each forUi constant resolves its folder at class initialisation, so AddReference becomes
     * /icons/new-ui/add_reference.svg when the new UI is on and /icons/old-ui/add_reference.svg
     * otherwise; both files must exist for the icon to load under either setting.
     */
    public static final Icon AddReference = forUi("add_reference.svg");
    public static final Icon Airplane = forUi("airplane.svg");
    public static final Icon Archive = forUi("archive.svg");
    public static final Icon Attach = forUi("attach.svg");
    /**
     * Icons loaded directly through IconLoader, like this one, have a single file shared by both
     * UIs and bypass forUi entirely.
     */
    public static final Icon Bing = IconLoader.getIcon("/icons/bing.svg", CopilotIcons.class);
    public static final Icon BulletPoint = forUi("bulletpoint.svg");
    public static final Icon ChevronDown = forUi("chevron_down.svg");
    public static final Icon ChevronRight = forUi("chevron_right.svg");
    public static final Icon ChevronUp = forUi("chevron_up.svg");
    public static final Icon CloseSmall = forUi("close_small.svg");
    public static final Icon Connector = IconLoader.getIcon("/icons/connector.svg", CopilotIcons.class);
    public static final Icon COPILOT = forUi("copilot.svg");
    public static final Icon COPILOTReady = forUi("copilot_ready.svg");
    public static final Icon CopilotBlocked = forUi("copilot_blocked.svg");
    public static final Icon CopilotChatIcon = forUi("copilot_chat.svg");
    public static final Icon CopilotDisconnected = forUi("copilot_disconnected.svg");
    public static final Icon CopilotLearn = forUi("copilot_learn.svg");
    public static final Icon CopilotNotAvailable = forUi("copilot_not_available.svg");
    public static final Icon CopilotWarning = forUi("copilot_warning.svg");
    public static final Icon Copy = forUi("copy.svg");
    public static final Icon Delete = forUi("delete.svg");
    public static final Icon Dislike = forUi("dislike.svg");
    public static final Icon DislikeDimmed = forUi("dislike_dimmed.svg");
    public static final Icon DislikeSelected = forUi("dislike_selected.svg");
    public static final Icon Documentation = forUi("documentation.svg");
    public static final Icon Edit = forUi("edit.svg");
    public static final Icon Error = forUi("error.svg");
    public static final Icon GithubBadge = IconLoader.getIcon("/icons/github_badge.svg", CopilotIcons.class);
    public static final Icon CodingAgent = IconLoader.getIcon("/icons/coding_agent.svg", CopilotIcons.class);
    public static final Icon CodingAgentWithIndicator =
        IconLoader.getIcon("/icons/coding_agent_indicator.svg", CopilotIcons.class);
    public static final Icon GreenCheckmark = forUi("greenCheckmark.svg");
    public static final Icon History = forUi("history.svg");
    public static final Icon Insert = forUi("insert.svg");
    public static final Icon InsertNewFile = forUi("insert_new_file.svg");
    public static final Icon Like = forUi("like.svg");
    public static final Icon LikeDimmed = forUi("like_dimmed.svg");
    public static final Icon LikeSelected = forUi("like_selected.svg");
    public static final Icon NewThread = forUi("new_thread.svg");
    public static final Icon PullRequest = IconLoader.getIcon("/icons/pullrequest.svg", CopilotIcons.class);
    public static final Icon Thread = forUi("thread.svg");
    public static final Icon Show = forUi("show.svg");
    public static final Icon Expand = forUi("expand.svg");
    public static final Icon SignIn = forUi("sign_in.svg");
    public static final Icon SignOut = forUi("sign_out.svg");
    public static final Icon SlashCommand = forUi("slash_command.svg");
    public static final Icon Sparkle = forUi("sparkle.svg");
    public static final Icon SparkleFilled = IconLoader.getIcon("/icons/sparkle_filled.svg", CopilotIcons.class);
    public static final Icon Stop = forUi("stop.svg");
    public static final Icon Success = IconLoader.getIcon("/icons/success.svg", CopilotIcons.class);
    public static final Icon Search = forUi("menu_search.svg");
    public static final Icon SendToCodingAgent = IconLoader.getIcon("/icons/send_to_coding_agent.svg", CopilotIcons.class);
    public static final Icon Web = forUi("web.svg");
    public static final Icon KeyboardTab = forUi("keyboard_tab.svg");
    public static final Icon Vulnerability = forUi("vulnerability.svg");
    /**
     * Unlike the other constants this one is not read from a resource file; AnimatedIcon.Default
     * supplies the platform's own loading animation frames.
     */
    public static final Icon StatusBarCompletionInProgress = new AnimatedIcon.Default();

    // Tool Windows
    public static final Icon CopilotUserBadge = IconLoader.getIcon("/icons/copilot_badge.svg", CopilotIcons.class);
    /**
     * The name passed to forUi may contain a subfolder, which is appended after the UI folder,
     * giving /icons/new-ui/toolwindow/toolwindow_copilot.svg or the old-ui equivalent.
     */
    public static final Icon CopilotToolWindow = forUi("toolwindow/toolwindow_copilot.svg");
    public static final Icon CopilotChatToolWindow = forUi("toolwindow/toolwindow_copilot_chat.svg");
    public static final Icon CopilotLearnToolWindow = forUi("toolwindow/toolwindow_copilot_learn.svg");
    public static final Icon CopilotCompletionsToolWindow =
        IconLoader.getIcon("/icons/toolwindow_completions.svg", CopilotIcons.class);

    // MCP
    public static final Icon McpTools = forUi("tools.svg");
    /**
     * McpRegistry and McpResource load the same /icons/mcp.svg path, so they show identical
     * images.
     */
    public static final Icon McpRegistry = IconLoader.getIcon("/icons/mcp.svg", CopilotIcons.class);
    public static final Icon McpResource = IconLoader.getIcon("/icons/mcp.svg", CopilotIcons.class);
    public static final Icon Warning = forUi("warning.svg");
    public static final Icon Upgrade = IconLoader.getIcon("/icons/upgrade.svg", CopilotIcons.class);

    // big ones
    public static final Icon CopilotOnboardingBanner =
        IconLoader.getIcon("/images/copilot_banner_onboarding.png", CopilotIcons.class);
    /**
     * The large artwork lives under /images rather than /icons and has one version for both UIs.
     */
    public static final Icon CopilotBig = IconLoader.getIcon("/images/copilot_big.svg", CopilotIcons.class);
    public static final Icon CopilotChatBig = IconLoader.getIcon("/images/copilot_chat_big.svg", CopilotIcons.class);
    public static final Icon CopilotNotAvailableBig =
        IconLoader.getIcon("/images/copilot_not_available_big.svg", CopilotIcons.class);

    // code review
    public static final Icon CodeReview = IconLoader.getIcon("/icons/code_review.svg", CopilotIcons.class);
    public static final Icon Up = IconLoader.getIcon("/icons/up.svg", CopilotIcons.class);
    public static final Icon Down = IconLoader.getIcon("/icons/down.svg", CopilotIcons.class);
    public static final Icon Tag = IconLoader.getIcon("/icons/tag.svg", CopilotIcons.class);

    /**
     * Groups the edits icons, all resolved through forUi under the copilot-edits subfolder; as a
     * nested class its fields are initialised when CopilotEdits is first used, not together with
     * the outer constants.
     */
    public static final class CopilotEdits {

        public static final Icon AttachContext = forUi("copilot-edits/attach_context.svg");
        public static final Icon ClearWorkingSet = forUi("copilot-edits/clear_working_set.svg");
        /**
         * Uses the copilot-edits copy of close_small.svg, a different file from the top-level
         * CloseSmall icon.
         */
        public static final Icon RemoveWorkingItem = forUi("copilot-edits/close_small.svg");
        public static final Icon SaveAll = forUi("copilot-edits/save_all.svg");
        public static final Icon ViewAllEdits = forUi("copilot-edits/view_all_edits.svg");
    }

    /**
     * Dispatches icon based on settings to the new and old icon folders.
     */
    @SuppressWarnings({"SameParameterValue"})
    private static Icon forUi(String iconFileName) {
        // The UI setting is read on every call, but since callers are static initialisers, each
        // icon sees the value current at class initialisation.
        final UiVersionUtil uiVersionUtil = UiVersionUtil.INSTANCE;
        if (uiVersionUtil.isNewUIEnabled()) {
            // Resource paths are absolute within the plugin classpath, resolved relative to
            // CopilotIcons' class loader.
            return IconLoader.getIcon("/icons/new-ui/" + iconFileName, CopilotIcons.class);
        }
        return IconLoader.getIcon("/icons/old-ui/" + iconFileName, CopilotIcons.class);
    }
}
