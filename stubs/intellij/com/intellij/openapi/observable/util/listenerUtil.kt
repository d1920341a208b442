// Stand-in for the IntelliJ Platform: whenTextChanged for Swing documents and text components, written from the plug-in's call sites.
@file:JvmName("ListenerUiUtil")
package com.intellij.openapi.observable.util

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener
import javax.swing.text.Document
import javax.swing.text.JTextComponent

/** Calls the listener on every insert, remove or change of the document, until parentDisposable is disposed. */
fun Document.whenTextChanged(parentDisposable: Disposable? = null, listener: (DocumentEvent) -> Unit) {
    val documentListener = object : DocumentListener {
        override fun insertUpdate(e: DocumentEvent) = listener(e)
        override fun removeUpdate(e: DocumentEvent) = listener(e)
        override fun changedUpdate(e: DocumentEvent) = listener(e)
    }
    addDocumentListener(documentListener)
    if (parentDisposable != null) {
        Disposer.register(parentDisposable, Disposable { removeDocumentListener(documentListener) })
    }
}

fun JTextComponent.whenTextChanged(parentDisposable: Disposable? = null, listener: (DocumentEvent) -> Unit) {
    document.whenTextChanged(parentDisposable, listener)
}
