package com.github.cyvotia.actions

import com.github.cyvotia.TestHost
import com.github.cyvotia.TestUser
import com.intellij.openapi.fileEditor.FileEditorManager
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Test

/** The three debug actions write the server's reports to idea.log and open it. */
class LogDiagnosticsActionTest {
    companion object {
        @JvmStatic
        @AfterAll
        fun stop() = TestHost.stop()
    }

    @Test
    fun `diagnostics, certificates and models are written to idea log, which opens in the editor`() {
        val project = TestHost.start()
        val mark = TestUser.logMark()

        TestUser.run("copilot.logDiagnostics")
        TestUser.run("copilot.logCertificates")
        TestUser.run("copilot.logModels")

        TestHost.waitUntil("the reports are in idea.log") {
            val log = TestUser.logSince(mark)
            log.contains("# copilot-language-server-replacement 1.0.0 diagnostics") &&
                Regex("Using [1-9]\\d* CA Certificates:").containsMatchIn(log) &&
                log.contains("Copilot Models (4 total):") && log.contains("Model: ModelMetadata(id=local-chat,")
        }
        TestHost.waitUntil("idea.log is open") {
            FileEditorManager.getInstance(project).selectedFiles.singleOrNull()?.name == "idea.log"
        }

        // Opened again after another report, idea.log shows that report too.
        val header = "# copilot-language-server-replacement 1.0.0 diagnostics"
        val written = TestUser.ideaLog.readText().split(header).size
        TestUser.run("copilot.logDiagnostics")
        TestHost.waitUntil("idea.log shows the new report") {
            FileEditorManager.getInstance(project).selectedTextEditor!!.document.text.split(header).size == written + 1
        }
    }
}
