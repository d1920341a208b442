// Stand-in for the IntelliJ Platform: ExtendableHTMLViewFactory, an HTML view factory that lets extensions replace views (e.g. word wrapping), written from the plug-in's call sites.
package com.intellij.util.ui;

import javax.swing.text.Element;
import javax.swing.text.LabelView;
import javax.swing.text.StyleConstants;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.InlineView;
import javax.swing.text.html.ParagraphView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ExtendableHTMLViewFactory extends HTMLEditorKit.HTMLFactory {
    /** Given an element and the view the default factory made for it, returns a replacement or null to keep it. */
    @FunctionalInterface
    public interface Extension {
        View invoke(Element element, View defaultView);
    }

    public static final class Extensions {
        private Extensions() {}

        /** Lets long words break anywhere, so text wraps at the component's width instead of widening it; line breaks (br) keep their own view. */
        public static final Extension WORD_WRAP = (element, view) -> {
            if (view instanceof InlineView && element.getAttributes().getAttribute(StyleConstants.NameAttribute) != HTML.Tag.BR) {
                return new InlineView(element) {
                    @Override
                    public int getBreakWeight(int axis, float pos, float len) {
                        return axis == View.X_AXIS ? GoodBreakWeight : super.getBreakWeight(axis, pos, len);
                    }

                    @Override
                    public View breakView(int axis, int p0, float pos, float len) {
                        if (axis == View.X_AXIS) {
                            int p1 = getGlyphPainter().getBoundedPosition(this, p0, pos, len);
                            if (p0 == getStartOffset() && p1 == getEndOffset()) return this;
                        }
                        return super.breakView(axis, p0, pos, len);
                    }

                    @Override
                    public float getMinimumSpan(int axis) {
                        return axis == View.X_AXIS ? 0 : super.getMinimumSpan(axis);
                    }
                };
            }
            if (view instanceof ParagraphView) {
                return new ParagraphView(element) {
                    @Override
                    protected javax.swing.SizeRequirements calculateMinorAxisRequirements(int axis, javax.swing.SizeRequirements r) {
                        javax.swing.SizeRequirements req = super.calculateMinorAxisRequirements(axis, r);
                        req.minimum = 1;
                        return req;
                    }
                };
            }
            return null;
        };
    }

    private final List<Extension> extensions;

    public ExtendableHTMLViewFactory(Extension... extensions) {
        this(Arrays.asList(extensions));
    }

    public ExtendableHTMLViewFactory(List<? extends Extension> extensions) {
        this.extensions = new ArrayList<>(extensions);
    }

    @Override
    public View create(Element elem) {
        View view = super.create(elem);
        for (Extension e : extensions) {
            View replaced = e.invoke(elem, view);
            if (replaced != null) view = replaced;
        }
        return view;
    }
}
