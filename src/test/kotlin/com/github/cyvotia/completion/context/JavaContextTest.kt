package com.github.cyvotia.completion.context

import com.github.cyvotia.TestHost
import com.github.cyvotia.TestUser
import com.github.cyvotia.editor.CopilotInlayRenderer
import kotlin.test.assertTrue
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Test

/** J18: the Java context provider registers, and a completion in a Java file knows the types it imports. */
class JavaContextTest {
    companion object {
        private const val CALCULATOR = "package com.acme;\n\npublic class Calculator {\n    public int multiply(int a, int b) {\n        return a * b;\n    }\n}\n"
        private const val MAIN = "package com.acme.app;\n\nimport com.acme.Calculator;\n\npublic class Main {\n    public static void main(String[] args) {\n        Calculator calc = new Calculator();\n        int product = calc.mul"

        @JvmStatic
        @AfterAll
        fun stop() = TestHost.stop()
    }

    @Test
    fun `a completion in a Java file uses the imported type's methods`() {
        val project = TestHost.start(mapOf("src/com/acme/Calculator.java" to CALCULATOR, "src/com/acme/app/Main.java" to MAIN))
        val mark = TestUser.logMark()
        TestUser.signIn()
        TestHost.waitUntil("the Java context provider is registered") { TestUser.logSince(mark).contains("context providers registered: java-lsp-context-provider") }
        val editor = TestUser.openEditor(project, "src/com/acme/app/Main.java", MAIN.length)
        // The provider reads the file once it is selected; the completion is asked again until its context has come.
        var shown = false
        repeat(10) {
            if (shown) return@repeat
            TestUser.run("copilot.requestCompletions")
            shown = runCatching {
                TestHost.waitUntil("the completion names the imported type's method", 2_000) {
                    editor.inlayModel.getInlineElementsInRange(0, editor.document.textLength)
                        .any { (it.renderer as? CopilotInlayRenderer)?.lines?.joinToString("\n") == "tiply(" }
                }
            }.isSuccess
        }
        assertTrue(shown, "the completion names the imported type's method")
    }
}
