package com.github.cyvotia.agent.edit.workingSet

object SearchUtils {
  /**
   * Return search result text according to the number of results
   * currently will return "0 result found", "1 result found", "x results found"
   *
   * @param resultCount the number of returned results
   * @return the result details text
   */
  fun formatResultCountText(resultCount: Int): String {
    // Negative counts read as zero; only exactly one uses the singular noun.
    return if (resultCount <= 0) "0 result found"
    else if (resultCount == 1) "$resultCount result found"
    else "$resultCount results found"
  }
}
