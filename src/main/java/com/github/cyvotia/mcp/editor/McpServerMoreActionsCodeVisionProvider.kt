/*
 * Adds a clickable "More..." entry for every MCP server status except "blocked". Clicking it
 * builds a new popup menu of actions for that server. The click handler captures serverName,
 * editor and the server's authInfo when the entry is created, so the menu shows the auth state
 * from that moment. showActionsPopup builds the action group and attaches a data context that
 * holds the editor and project when a project exists. It places the popup at the mouse or, with no
 * mouse event, at the editor's best position.
 */
package com.github.cyvotia.mcp.editor

import com.github.cyvotia.mcp.ManagedServerAuthInfo
import com.github.cyvotia.mcp.McpServerWithTools
import com.github.cyvotia.mcp.agent.rpc.command.MCPServerAction
import com.github.cyvotia.mcp.dialog.McpSamplingModelSelectorDialog
import com.github.cyvotia.style.Style
import com.intellij.codeInsight.codeVision.ui.model.ClickableRichTextCodeVisionEntry
import com.intellij.codeInsight.codeVision.ui.model.richText.RichText
import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.actionSystem.impl.SimpleDataContext
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.ui.popup.JBPopupFactory
import java.awt.event.MouseEvent

/**
 * CodeVision provider that displays the "More" button for MCP server actions.
 * When clicked, shows a popup menu with additional actions: Show Output, Auth Logout, Clear OAuth, and Config Model Access.
 */
class McpServerMoreActionsCodeVisionProvider : BaseMcpServerActionCodeVisionProvider() {
    companion object {
        const val PROVIDER_ID = "com.github.cyvotia.mcp.editor.McpServerMoreActions"
    }

    override val id: String = PROVIDER_ID

    /**
     * The comparison is exact, so only the lowercase string "blocked" hides the entry, and
     * hasError is ignored.
     */
    override fun shouldShowForStatus(status: String, hasError: Boolean): Boolean {
        // Hide for blocked state
        return status != "blocked"
    }

    override fun createEntry(
        serverName: String,
        serverStatus: String,
        hasError: Boolean,
        serverInfo: McpServerWithTools?,
        editor: Editor
    ): ClickableRichTextCodeVisionEntry {
        val more = RichText("More...")
        more.setForeColor(Style.Colors.followUp)

        return ClickableRichTextCodeVisionEntry(
            id,
            more,
            { event, _ ->
                // Show popup menu with additional actions
                showActionsPopup(serverName, editor, event, serverInfo?.authInfo)
            },
            tooltip = "More actions"
        ).also { entry ->
            entry.showInMorePopup = false
        }
    }

    /**
     * Builds the menu in this order: Show Output, then Logout when authInfo is non-null, then
     * Clear OAuth Registration when that auth is dynamic, then Config Model Access. A null
     * authInfo gives two items, and dynamic auth gives four.
     */
    private fun showActionsPopup(
        serverName: String,
        editor: Editor,
        mouseEvent: MouseEvent?,
        authInfo: ManagedServerAuthInfo?
    ) {
        // Create new anonymous AnAction instances for each popup invocation
        val showOutputAction = object : AnAction(
            "Show Output",
            "Open MCP runtime logs",
            AllIcons.Debugger.Console
        ) {
            // Each action here declares BGT, so the platform runs its update step on a background
            // thread. No action overrides update, so each one stays enabled.
            override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT
            override fun actionPerformed(e: AnActionEvent) {
                openMcpLogToolWindowAndSelectServer(serverName)
            }
        }

        val modelAccessAction = object : AnAction(
            "Config Model Access",
            "Configure MCP server settings",
            AllIcons.General.Settings
        ) {
            override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT
            override fun actionPerformed(e: AnActionEvent) {
                // Passes editor.project as it stands, which may be null for an editor without a
                // project.
                McpSamplingModelSelectorDialog.openSamplingModelSelector(serverName, editor.project)
            }
        }

        val group = DefaultActionGroup().apply {
            add(showOutputAction)

            // Add auth-related actions if auth is configured
            authInfo?.let { auth ->
                val accountName = auth.accountName
                // Auth Logout action
                add(object : AnAction(
                    "Logout($accountName)",
                    "Log out from $accountName",
                    AllIcons.Actions.Exit
                ) {
                    override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

                    override fun actionPerformed(e: AnActionEvent) {
                        handleMCPServerAction(
                            serverName,
                            MCPServerAction.LOGOUT
                        )
                    }
                })

                // Clear OAuth action if dynamic auth is configured
                if (auth.isDynamic) {
                    add(object : AnAction(
                        "Clear OAuth Registration",
                        "Clear stored OAuth registration",
                        AllIcons.Actions.GC
                    ) {
                        override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

                        override fun actionPerformed(e: AnActionEvent) {
                            handleMCPServerAction(
                                serverName,
                                MCPServerAction.CLEAR_OAUTH
                            )
                        }
                    })
                }
            }

            add(modelAccessAction)
        }

        // Create appropriate DataContext: use SimpleDataContext with EDITOR and PROJECT when available,
        // otherwise fall back to the empty data context.
        val project = editor.project
        // The ?: fallback covers a null from build(), so the popup always gets a context. Without
        // a project, the actions see neither the editor nor the project through it.
        val dataContext: DataContext = if (project != null) {
            SimpleDataContext.builder()
                .add(CommonDataKeys.EDITOR, editor)
                .add(CommonDataKeys.PROJECT, project)
                .build() ?: DataContext.EMPTY_CONTEXT
        } else {
            DataContext.EMPTY_CONTEXT
        }

        // The popup has no title, and SPEEDSEARCH lets the user filter the items by typing.
        val popup = JBPopupFactory.getInstance()
            .createActionGroupPopup(
                null,
                group,
                dataContext,
                JBPopupFactory.ActionSelectionAid.SPEEDSEARCH,
                false
            )

        // locationOnScreen is already in screen coordinates, so showInScreenCoordinates uses it
        // directly. A click with no mouse event falls back to the editor's best position.
        if (mouseEvent != null) {
            popup.showInScreenCoordinates(editor.component, mouseEvent.locationOnScreen)
        } else {
            popup.showInBestPositionFor(editor)
        }
    }
}
