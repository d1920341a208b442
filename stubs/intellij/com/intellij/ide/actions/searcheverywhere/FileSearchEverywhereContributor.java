// Stand-in for the IntelliJ Platform: finds project files by name (the "Files" tab of Search Everywhere) within a scope, written from the plug-in's call sites.
package com.intellij.ide.actions.searcheverywhere;

import com.intellij.ide.util.scopeChooser.ScopeDescriptor;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Walks the project content (ProjectFileIndex) and matches file names against the pattern: names containing the
 * pattern rank first (exact, then prefix, then substring), then names containing the pattern's letters in order.
 */
public class FileSearchEverywhereContributor implements Disposable {
  private final Project myProject;
  private ScopeDescriptor myScope;

  public FileSearchEverywhereContributor(AnActionEvent event) {
    myProject = event.getProject();
  }

  public void setScope(ScopeDescriptor scope) {
    myScope = scope;
  }

  public ScopeDescriptor getScope() {
    return myScope;
  }

  public String getGroupName() {
    return "Files";
  }

  public ContributorSearchResult<Object> search(String pattern, ProgressIndicator indicator, int elementsLimit) {
    if (myProject == null || elementsLimit <= 0) return new ContributorSearchResult<>(new ArrayList<>(), false);
    String query = pattern.trim().toLowerCase(Locale.ROOT);
    List<VirtualFile> matches = new ArrayList<>();
    ProjectFileIndex.getInstance(myProject).iterateContent(file -> {
      if (!file.isDirectory() && inScope(file) && rank(file.getName().toLowerCase(Locale.ROOT), query) >= 0) {
        matches.add(file);
      }
      return true;
    });
    matches.sort(Comparator.<VirtualFile>comparingInt(f -> rank(f.getName().toLowerCase(Locale.ROOT), query))
                   .thenComparingInt(f -> f.getPath().length())
                   .thenComparing(VirtualFile::getPath));
    List<Object> items = new ArrayList<>();
    PsiManager psiManager = PsiManager.getInstance(myProject);
    for (VirtualFile file : matches) {
      if (items.size() >= elementsLimit) break;
      PsiFile psiFile = psiManager.findFile(file);
      if (psiFile != null) items.add(psiFile);
    }
    return new ContributorSearchResult<>(items, matches.size() > items.size());
  }

  /** Lower is better; -1 means no match. */
  private static int rank(String name, String query) {
    if (query.isEmpty()) return 3;
    if (name.equals(query)) return 0;
    if (name.startsWith(query)) return 1;
    if (name.contains(query)) return 2;
    int i = 0;
    for (char c : name.toCharArray()) {
      if (i < query.length() && c == query.charAt(i)) i++;
    }
    return i == query.length() ? 4 : -1;
  }

  /** Asks the scope's contains(VirtualFile) when the scope offers one; files are accepted otherwise. */
  private boolean inScope(VirtualFile file) {
    Object scope = myScope == null ? null : myScope.getScope();
    if (scope == null) return true;
    try {
      Method contains = scope.getClass().getMethod("contains", VirtualFile.class);
      // A scope's class may be a non-public (anonymous) one, whose public method is invoked only when made accessible.
      contains.setAccessible(true);
      Object result = contains.invoke(scope, file);
      return !(result instanceof Boolean) || (Boolean)result;
    }
    catch (ReflectiveOperationException | RuntimeException e) {
      return true;
    }
  }

  @Override
  public void dispose() {
  }
}
