// Stand-in for the IntelliJ Platform: the PSI of a Java source file as read from its text: its package, import statements, top-level classes and the unqualified type names it uses; imports and names resolve to the class files of the project folder (package path, else the same folder), written from the plug-in's call sites.
package com.intellij.psi.impl;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.pom.java.LanguageLevel;
import com.intellij.psi.FileViewProvider;
import com.intellij.psi.JavaElementVisitor;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiImportList;
import com.intellij.psi.PsiImportStatementBase;
import com.intellij.psi.PsiJavaCodeReferenceElement;
import com.intellij.psi.PsiJavaFile;
import com.intellij.psi.PsiManager;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

public class PsiJavaFileImpl extends PsiPlainFileImpl implements PsiJavaFile {
    private static final Pattern PACKAGE = Pattern.compile("(?m)^\\s*package\\s+([\\w.]+)\\s*;");
    private static final Pattern IMPORT = Pattern.compile("(?m)^\\s*import\\s+(static\\s+)?([\\w.]+?)(\\.\\*)?\\s*;");
    private static final Pattern CLASS = Pattern.compile("(?m)^(?:public\\s+|abstract\\s+|final\\s+)*(?:class|interface|enum|record)\\s+(\\w+)");
    private static final Pattern TYPE_NAME = Pattern.compile("(?<![\\w.$])([A-Z][\\w$]*)");

    PsiJavaFileImpl(PsiManager manager, FileViewProvider viewProvider) {
        super(manager, viewProvider, null);
    }

    @Override
    public String getPackageName() {
        Matcher m = PACKAGE.matcher(getText());
        return m.find() ? m.group(1) : "";
    }

    @Override
    public PsiImportList getImportList() {
        List<PsiImportStatementBase> statements = new ArrayList<>();
        Matcher m = IMPORT.matcher(getText());
        while (m.find()) statements.add(new ImportStatement(m));
        return new ImportList(statements.toArray(new PsiImportStatementBase[0]));
    }

    @Override
    public PsiClass[] getClasses() {
        List<PsiClass> classes = new ArrayList<>();
        Matcher m = CLASS.matcher(getText());
        while (m.find()) classes.add(new JavaClass(this, m.group(1), new TextRange(m.start(1), m.end(1))));
        return classes.toArray(new PsiClass[0]);
    }

    @Override
    public LanguageLevel getLanguageLevel() {
        // Always JDK_17 here, whereas the platform takes the level from the project or module
        // settings.
        return LanguageLevel.JDK_17;
    }

    /** A Java visitor sees each unqualified type name used outside the package and import lines. */
    @Override
    public void accept(PsiElementVisitor visitor) {
        if (!(visitor instanceof JavaElementVisitor javaVisitor)) {
            super.accept(visitor);
            return;
        }
        // For a Java visitor the platform calls visitJavaFile on the file; this stub instead hands
        // visitReferenceElement one reference per capitalized name outside import, package and
        // comment lines and not declared in this file, and walks no children.
        String text = getText();
        Set<String> declared = new LinkedHashSet<>();
        for (PsiClass c : getClasses()) declared.add(c.getName());
        Matcher m = TYPE_NAME.matcher(text);
        while (m.find()) {
            int lineStart = text.lastIndexOf('\n', m.start()) + 1;
            String line = text.substring(lineStart, m.start()).trim();
            if (line.startsWith("import") || line.startsWith("package") || line.startsWith("//") || line.startsWith("*")
                || declared.contains(m.group(1))) {
                continue;
            }
            javaVisitor.visitReferenceElement(new Reference(this, m.group(1), null, new TextRange(m.start(1), m.end(1))));
        }
    }

    /** The class [qualifiedName] of the project folder: the file at its package path, else [simpleName].java beside this file. */
    private PsiElement findClass(String qualifiedName) {
        String simpleName = qualifiedName.substring(qualifiedName.lastIndexOf('.') + 1);
        VirtualFile own = getVirtualFile();
        Project project = getManager().getProject();
        Path found = null;
        String relative = qualifiedName.replace('.', '/') + ".java";
        if (qualifiedName.contains(".") && project != null && project.getBasePath() != null) {
            // Looks only at source files under the project folder, at most 16 levels deep, so
            // library and JDK classes resolve to null, unlike on the platform.
            try (Stream<Path> files = Files.walk(Path.of(project.getBasePath()), 16)) {
                found = files.filter(p -> p.toString().replace('\\', '/').endsWith("/" + relative)).findFirst().orElse(null);
            } catch (IOException | RuntimeException e) {
                found = null;
            }
        } else if (own.getParent() != null) {
            Path sibling = Path.of(own.getParent().getPath(), simpleName + ".java");
            if (Files.isRegularFile(sibling)) found = sibling;
        }
        VirtualFile file = found == null ? null : LocalFileSystem.getInstance().findFileByPath(found.toString());
        if (file == null || file.equals(own)) return null;
        PsiFile psi = getManager().findFile(file);
        if (!(psi instanceof PsiJavaFile javaFile)) return null;
        for (PsiClass c : javaFile.getClasses()) if (simpleName.equals(c.getName())) return c;
        return null;
    }

    private final class ImportList extends PsiPlainElement implements PsiImportList {
        private final PsiImportStatementBase[] statements;

        ImportList(PsiImportStatementBase[] statements) {
            super(PsiJavaFileImpl.this, PsiJavaFileImpl.this, Kind.WORD, new TextRange(0, 0), "");
            this.statements = statements;
        }

        @Override
        public PsiImportStatementBase[] getAllImportStatements() {
            return statements;
        }
    }

    private final class ImportStatement extends PsiPlainElement implements PsiImportStatementBase {
        private final boolean onDemand;
        private final Reference reference;

        ImportStatement(Matcher m) {
            super(PsiJavaFileImpl.this, PsiJavaFileImpl.this, Kind.WORD, new TextRange(m.start(), m.end()), m.group().trim());
            this.onDemand = m.group(3) != null;
            // The qualifier is this file itself, not a reference element for the package part as
            // on the platform.
            this.reference = new Reference(PsiJavaFileImpl.this, m.group(2), m.group(2).contains(".") ? PsiJavaFileImpl.this : null,
                                           new TextRange(m.start(2), m.end(2)));
        }

        @Override
        public boolean isOnDemand() {
            return onDemand;
        }

        @Override
        public PsiJavaCodeReferenceElement getImportReference() {
            return reference;
        }

        @Override
        public PsiElement resolve() {
            // On-demand imports resolve to null here, whereas the platform resolves them to the
            // imported package or class.
            return onDemand ? null : reference.resolve();
        }
    }

    private final class Reference extends PsiPlainElement implements PsiJavaCodeReferenceElement {
        private final String name;
        private final PsiElement qualifier;

        Reference(PsiFile file, String name, PsiElement qualifier, TextRange range) {
            super(file, file, Kind.WORD, range, name);
            this.name = name;
            this.qualifier = qualifier;
        }

        @Override
        public PsiElement getQualifier() {
            return qualifier;
        }

        @Override
        public String getReferenceName() {
            return name.substring(name.lastIndexOf('.') + 1);
        }

        @Override
        public String getQualifiedName() {
            // An unqualified name takes this file's package without looking at imports.
            return name.contains(".") || getPackageName().isEmpty() ? name : getPackageName() + "." + name;
        }

        @Override
        public PsiElement resolve() {
            return findClass(name);
        }
    }

    private static final class JavaClass extends PsiPlainElement implements PsiClass {
        private final PsiJavaFile file;
        private final String name;

        JavaClass(PsiJavaFile file, String name, TextRange range) {
            super(file, file, Kind.WORD, range, name);
            this.file = file;
            this.name = name;
        }

        @Override
        public String getQualifiedName() {
            return file.getPackageName().isEmpty() ? name : file.getPackageName() + "." + name;
        }

        @Override
        public String getName() {
            return name;
        }
    }
}
