/*
 * Builds a canned SetCompletionDocumentsCommand for UI tests from two fixed versions of one Java
 * source file, paired with that file's name.
 */
package com.github.cyvotia.util;

import com.github.cyvotia.lang.agent.commands.testing.SetCompletionDocumentsCommand;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class CodeCompletionUiTestUtil {

  public static SetCompletionDocumentsCommand getMockCommand() {
    // Each call builds a new command, and the file name matches the class declared in both source
    // strings.
    return new SetCompletionDocumentsCommand(getStrings(), "CodeCompletionUiTestComparator.java");
  }

  @NotNull
  private static List<String> getStrings() {
    // The two options are identical except for the parameter names of getMinNumber: uiTestLeft and
    // uiTestRight here, a and b in option2.
    String option1 = "package com.example;\n" +
        "\n" +
        "public class CodeCompletionUiTestComparator {\n" +
        "\n" +
        "    // Get max number from an int array\n" +
        "    public int getMax(int n, int m) {\n" +
        "        return (n > m) ? n : m;\n" +
        "    }\n" +
        "\n" +
        "    public int getMinNumber(int uiTestLeft, int uiTestRight) {\n" +
        "        return (uiTestLeft < uiTestRight) ? uiTestLeft : uiTestRight;\n" +
        "    }\n" +
        "}\n";
    String option2 = "package com.example;\n" +
        "\n" +
        "public class CodeCompletionUiTestComparator {\n" +
        "\n" +
        "    // Get max number from an int array\n" +
        "    public int getMax(int n, int m) {\n" +
        "        return (n > m) ? n : m;\n" +
        "    }\n" +
        "\n" +
        "    public int getMinNumber(int a, int b) {\n" +
        "        return (a < b) ? a : b;\n" +
        "    }\n" +
        "}\n";

    // List.of keeps option1 ahead of option2 and returns an unmodifiable list.
    return List.of(
        option1,
        option2
    );
  }
}
