/*
 * Checks that an inline completion in a Java file uses a type imported from another file in the
 * workspace. It does so first after sign-in and again after the language server is killed and
 * signed in anew. The two ordered tests share the editor kept in the companion, so test 2 needs
 * test 1 to have opened Main.java.
 */
package com.github.cyvotia.completion.context

import com.github.cyvotia.TestHost
import com.github.cyvotia.TestUser
import com.github.cyvotia.editor.CopilotInlayRenderer
import com.intellij.openapi.editor.Editor
import kotlin.test.assertTrue
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.MethodOrderer
import org.junit.jupiter.api.Order
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestMethodOrder

/** The Java context provider registers, and a completion in a Java file knows the types it imports, also after a server restart. */
@TestMethodOrder(MethodOrderer.OrderAnnotation::class)
class JavaContextTest {
    companion object {
        private const val CALCULATOR = "package com.acme;\n\npublic class Calculator {\n    public int multiply(int a, int b) {\n        return a * b;\n    }\n}\n"
        /**
         * The text ends in the middle of an identifier, at calc.mul, and the caret is placed at
         * its end, so the expected completion is the rest of Calculator's multiply, "tiply(".
         */
        private const val MAIN = "package com.acme.app;\n\nimport com.acme.Calculator;\n\npublic class Main {\n    public static void main(String[] args) {\n        Calculator calc = new Calculator();\n        int product = calc.mul"
        lateinit var editor: Editor

        @JvmStatic
        @AfterAll
        fun stop() = TestHost.stop()

        fun assertCompletesImportedMethod() {
            // The provider reads the file once it is selected; the completion is asked again until its context has come.
            var shown = false
            // Up to 10 rounds, each asking for a completion and waiting 2 seconds for it; once one
            // is shown, the remaining rounds do nothing.
            repeat(10) {
                if (shown) return@repeat
                TestUser.run("copilot.requestCompletions")
                // A wait that runs out throws, and runCatching turns that into false, so the next
                // round asks again.
                shown = runCatching {
                    TestHost.waitUntil("the completion names the imported type's method", 2_000) {
                        // The renderer's lines, joined with newlines, must be exactly "tiply(".
                        editor.inlayModel.getInlineElementsInRange(0, editor.document.textLength)
                            .any { (it.renderer as? CopilotInlayRenderer)?.lines?.joinToString("\n") == "tiply(" }
                    }
                }.isSuccess
            }
            assertTrue(shown, "the completion names the imported type's method")
        }
    }

    @Test
    @Order(1)
    fun `a completion in a Java file uses the imported type's methods`() {
        val project = TestHost.start(mapOf("src/com/acme/Calculator.java" to CALCULATOR, "src/com/acme/app/Main.java" to MAIN))
        // The mark is taken before sign-in, so the registration line logged during sign-in is
        // found after it.
        val mark = TestUser.logMark()
        TestUser.signIn()
        TestHost.waitUntil("the Java context provider is registered") { TestUser.logSince(mark).contains("context providers registered: java-lsp-context-provider") }
        editor = TestUser.openEditor(project, "src/com/acme/app/Main.java", MAIN.length)
        assertCompletesImportedMethod()
    }

    @Test
    @Order(2)
    fun `after the language server was killed and started again a completion still uses the imported type's methods`() {
        TestUser.killLanguageServer()
        TestUser.signIn()
        assertCompletesImportedMethod()
    }
}
