// Stand-in for the IntelliJ Platform: runs the completion contributors at the caret and shows their items in a popup list, written from the plug-in's call sites.
package com.intellij.codeInsight.completion.impl;

import com.intellij.codeInsight.completion.*;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.lang.injection.InjectedLanguageManager;
import com.intellij.openapi.util.TextRange;
import kotlin.Pair;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.impl.PsiPlainFileImpl;
import org.jetbrains.annotations.NotNull;

import javax.swing.*;
import java.awt.*;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

public final class CompletionPopup {
    private CompletionPopup() {
    }

    /** Collects the items of every registered contributor for the caret position. */
    public static List<LookupElement> collect(Editor editor, boolean autoPopup) {
        List<LookupElement> items = new ArrayList<>();
        if (editor.getProject() == null) return items;
        Document document = editor.getDocument();
        VirtualFile file = FileDocumentManager.getInstance().getFile(document);
        if (file == null) return items;
        PsiFile psiFile = PsiManager.getInstance(editor.getProject()).findFile(file);
        if (psiFile == null) return items;
        int offset = editor.getCaretModel().getOffset();
        String text = document.getText();
        String copy = text.substring(0, offset) + CompletionUtil.DUMMY_IDENTIFIER + text.substring(offset);
        PsiPlainFileImpl copyFile = new PsiPlainFileImpl(psiFile.getManager(), psiFile.getViewProvider(), copy);
        PsiElement position = copyFile.findElementAt(offset);
        if (position == null) return items;
        // inside an injected fragment (a Markdown front matter's YAML) completion runs on the injected file
        List<Pair<PsiElement, TextRange>> injected = InjectedLanguageManager.getInstance(editor.getProject()).getInjectedPsiFiles(position);
        for (Pair<PsiElement, TextRange> fragment : injected == null ? List.<Pair<PsiElement, TextRange>>of() : injected) {
            PsiElement inner = fragment.getSecond().contains(offset) ? fragment.getFirst().findElementAt(offset - fragment.getSecond().getStartOffset()) : null;
            if (inner != null) position = inner;
        }
        CompletionParameters parameters = new CompletionParameters(position, psiFile, CompletionType.BASIC, offset, autoPopup ? 0 : 1, editor);
        CompletionResultSet result = new CompletionResultSet(prefixAt(text, offset), items);
        List<CompletionContributor> contributors;
        try {
            contributors = CompletionContributor.EP.getExtensionList();
        } catch (Throwable t) {
            contributors = List.of();
        }
        for (CompletionContributor contributor : contributors) {
            try {
                contributor.fillCompletionVariants(parameters, result);
            } catch (Throwable t) {
                t.printStackTrace();
            }
            if (result.isStopped()) break;
        }
        return items;
    }

    static String prefixAt(String text, int offset) {
        int start = offset;
        while (start > 0 && (Character.isJavaIdentifierPart(text.charAt(start - 1)) || text.charAt(start - 1) == '-')) start--;
        return text.substring(start, offset);
    }

    public static void show(Editor editor, boolean autoPopup) {
        if (editor.isDisposed()) return;
        List<LookupElement> items = collect(editor, autoPopup);
        if (items.isEmpty()) return;
        int offset = editor.getCaretModel().getOffset();
        String prefix = prefixAt(editor.getDocument().getText(), offset);
        DefaultListModel<LookupElement> model = new DefaultListModel<>();
        items.forEach(model::addElement);
        JList<LookupElement> list = new JList<>(model);
        list.setSelectedIndex(0);
        list.setCellRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> l, Object value, int index, boolean selected, boolean focus) {
                LookupElement element = (LookupElement) value;
                String type = element.getTypeText();
                String label = element.getPresentableText() + (type == null ? "" : "    " + type);
                return super.getListCellRendererComponent(l, label, index, selected, focus);
            }
        });
        JPopupMenu popup = new JPopupMenu();
        popup.setFocusable(false);
        popup.add(new JScrollPane(list));
        Runnable choose = () -> {
            LookupElement chosen = list.getSelectedValue();
            popup.setVisible(false);
            if (chosen != null) insert(editor, chosen, offset - prefix.length(), offset);
        };
        list.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseReleased(MouseEvent e) {
                list.setSelectedIndex(list.locationToIndex(e.getPoint())); // the row clicked
                choose.run();
            }
        });
        JComponent content = editor.getContentComponent();
        KeyAdapter keys = new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                if (!popup.isVisible()) {
                    content.removeKeyListener(this);
                    return;
                }
                switch (e.getKeyCode()) {
                    case KeyEvent.VK_DOWN:
                        list.setSelectedIndex(Math.min(list.getSelectedIndex() + 1, model.size() - 1));
                        e.consume();
                        break;
                    case KeyEvent.VK_UP:
                        list.setSelectedIndex(Math.max(list.getSelectedIndex() - 1, 0));
                        e.consume();
                        break;
                    case KeyEvent.VK_ENTER:
                    case KeyEvent.VK_TAB:
                        e.consume();
                        content.removeKeyListener(this);
                        choose.run();
                        break;
                    case KeyEvent.VK_ESCAPE:
                        e.consume();
                        content.removeKeyListener(this);
                        popup.setVisible(false);
                        break;
                    default:
                        content.removeKeyListener(this);
                        popup.setVisible(false);
                }
            }
        };
        content.addKeyListener(keys);
        Point p = editor.offsetToXY(offset);
        popup.show(content, p.x, p.y + editor.getLineHeight());
    }

    /** Replaces the typed prefix with the item and runs the item's insert handler. */
    public static void insert(Editor editor, LookupElement item, int start, int end) {
        Document document = editor.getDocument();
        String lookup = item.getLookupString();
        document.replaceString(start, end, lookup);
        editor.getCaretModel().moveToOffset(start + lookup.length());
        PsiFile psiFile = null;
        VirtualFile file = FileDocumentManager.getInstance().getFile(document);
        if (file != null && editor.getProject() != null) psiFile = PsiManager.getInstance(editor.getProject()).findFile(file);
        item.handleInsert(new InsertionContext(editor, psiFile, start, start + lookup.length()));
    }
}
