/*
 * Pairs a workspace URI with a list of location strings, which Gson writes under the same field
 * names.
 */
package com.github.cyvotia.lang.agent.commands;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public record WorkspaceFileLocations(
    @SerializedName( "workspaceUri" ) String workspaceUri,
    @SerializedName( "locations" ) List<String> locations
) {
}
