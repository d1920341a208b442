/*
 * Concrete, instantiable form of the abstract LSP log message, with no members of its own.
 */
package com.github.cyvotia.lang.agent.notifications;

public class WindowLogMessageNotification extends LspLogMessage {
}
