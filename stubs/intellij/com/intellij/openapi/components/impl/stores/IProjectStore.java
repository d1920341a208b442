// Stand-in for the IntelliJ Platform: IProjectStore (where a project keeps its settings), written from the plug-in's call sites.
package com.intellij.openapi.components.impl.stores;

import java.nio.file.Path;

public interface IProjectStore {
    Path getProjectBasePath();

    /** The .idea folder of the project. */
    Path getDirectoryStorePath();

    String getProjectWorkspaceId();
}
