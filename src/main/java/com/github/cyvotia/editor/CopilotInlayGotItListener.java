/*
 * Shows platform "Got it" tooltips beside newly inserted suggestion inlays, listing the shortcuts
 * for accepting and cycling suggestions. On each inlay update, the first inserted inlay anchors
 * the tooltip. The first-suggestion tooltip is offered while it can still show; otherwise the
 * partial-acceptance one is offered instead. Both tooltips are bound to the request's disposable,
 * and display goes through a reflective call chosen by the running build, with failures logged
 * rather than thrown.
 */
package com.github.cyvotia.editor;

import com.github.cyvotia.CopilotBundle;
import com.github.cyvotia.CopilotIcons;
import com.github.cyvotia.request.EditorRequest;
import com.intellij.openapi.application.ApplicationInfo;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.Inlay;
import com.intellij.openapi.keymap.KeymapUtil;
import com.intellij.openapi.options.ShowSettingsUtil;
import com.intellij.openapi.ui.popup.Balloon;
import com.intellij.ui.GotItTooltip;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.lang.reflect.Method;
import java.util.List;

import javax.swing.JComponent;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import org.jetbrains.annotations.NotNull;

/**
 * Displays a "Got it" tooltip on the first inlay insertion
 */
public class CopilotInlayGotItListener implements CopilotInlayListener
{
    @Override
    public void inlaysUpdated(
            @NotNull EditorRequest request,
            @NotNull InlayDisposeContext context,
            @NotNull Editor editor,
            @NotNull List<Inlay<CopilotInlayRenderer>> insertedInlays)
    {
        // No tooltip is attempted for an empty insertion or a cancelled request.
        if (insertedInlays.isEmpty() || request.isCancelled())
        {
            return;
        }

        // Only the first inlay anchors the tooltip; if its bounds are null, nothing is shown.
        final Rectangle inlayBounds = insertedInlays.get(0).getBounds();
        if (inlayBounds == null)
        {
            return;
        }

        // Ensure first suggestion tooltip is displayed first
        final var firstTimeSuggestionTooltip = createFirstSuggestionTooltip(request);
        // At most one tooltip is attempted per update, and the partial-acceptance tooltip is only
        // reached once canShow turns false for the first-suggestion one.
        if (firstTimeSuggestionTooltip.canShow())
        {
            showTooltipSafe(editor, firstTimeSuggestionTooltip, inlayBounds);
        }
        else
        {
            // Only show partial acceptance tooltip once the first suggestion tooltip can no longer be shown
            final var partialAcceptanceTooltip = createPartialAcceptanceTooltip(request);
            showTooltipSafe(editor, partialAcceptanceTooltip, inlayBounds);
        }
    }

    @NotNull
    private GotItTooltip createPartialAcceptanceTooltip(EditorRequest request)
    {
        // Shortcut texts come from the keymap when the tooltip is built, so remapped actions show
        // their current bindings.
        final var nextWordShortcut = KeymapUtil.getShortcutText("copilot.applyInlaysNextWord");
        final var nextLineShortcut = KeymapUtil.getShortcutText("copilot.applyInlaysNextLine");
        final var header = CopilotBundle.get("editor.inlayPartialGotIt.header");
        final var message = CopilotBundle.get("editor.inlayPartialGotIt.message", nextWordShortcut, nextLineShortcut);
        // The id keys this tooltip's shown state in the platform. The link opens the Keymap
        // settings for the request's project.
        return new GotItTooltip("copilot.inlayPartialGotIt", message, request.getDisposable())
                .withHeader(header)
                .withPosition(Balloon.Position.atLeft)
                .withIcon(CopilotIcons.COPILOT)
                .withLink(CopilotBundle.get("editor.inlayPartialGotIt.settingsLink"), () ->
                        ShowSettingsUtil.getInstance().showSettingsDialog(request.getProject(), "Keymap"));
    }

    private void showTooltipSafe(
            @NotNull Editor editor, GotItTooltip tooltip, Rectangle inlayBounds)
    {
        try
        {
            // The anchor point is the inlay's top-left corner, in the content component's
            // coordinates.
            showTooltip(editor.getContentComponent(), tooltip, inlayBounds.getLocation());
        }
        catch (Exception e)
        {
            // Any failure, including a missing show overload, is logged, so the listener still
            // returns normally.
            Logger.getInstance(getClass()).error("Error showing inlay GotIt tooltip", e);
        }
    }

    @NotNull
    private static GotItTooltip createFirstSuggestionTooltip(@NotNull EditorRequest request)
    {
        final var applyShortcut = KeymapUtil.getShortcutText("copilot.applyInlays");
        final var cycleNextShortcut = KeymapUtil.getShortcutText("copilot.cycleNextInlays");
        final var cyclePrevShortcut = KeymapUtil.getShortcutText("copilot.cyclePrevInlays");
        final var header = CopilotBundle.get("editor.inlayGotIt.header");
        final var message = CopilotBundle.get("editor.inlayGotIt.message", applyShortcut, cycleNextShortcut, cyclePrevShortcut);
        return new GotItTooltip("copilot.inlayGotIt", message, request.getDisposable())
                .withHeader(header)
                .withPosition(Balloon.Position.atLeft)
                .withIcon(CopilotIcons.COPILOT);
    }

    /**
     * Need to call reflection since the API changed in a newer version
     *
     * @param component the component to show the tooltip for
     * @param tooltip the tooltip to show
     * @param location the location to show the tooltip
     */
    private void showTooltip(
            @NotNull JComponent component,
            @NotNull GotItTooltip tooltip,
            @NotNull Point location)
            throws Exception
    {
        Class<? extends GotItTooltip> tooltipClass = tooltip.getClass();

        // For example, baseline 211 selects the Function1 overload and baseline 212 selects the
        // Function2 overload.
        if (ApplicationInfo.getInstance().getBuild().getBaselineVersion() <= 211)
        {
            // getMethod throws NoSuchMethodException if this overload is absent. The lambda
            // ignores the component and returns the fixed location.
            final Method method = tooltipClass.getMethod("show", JComponent.class, Function1.class);
            method.invoke(tooltip, component, (Function1<Component, Point>) c -> location);
        }
        else
        {
            // Here the position provider also receives the balloon; both arguments are ignored and
            // the same location is returned.
            final Method method = tooltipClass.getMethod("show", JComponent.class, Function2.class);
            method.invoke(tooltip, component, (Function2<Component, Balloon, Point>) (c, b) -> location);
        }
    }
}
