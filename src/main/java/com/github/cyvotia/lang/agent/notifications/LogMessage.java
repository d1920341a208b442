/*
 * Writes a message to an IntelliJ Logger at a level chosen by its severity. The predicates are
 * tested in the order debug, info, warn, error, and the first true one wins. If none holds,
 * nothing is logged.
 */
package com.github.cyvotia.lang.agent.notifications;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;

import org.jetbrains.annotations.NotNull;

public interface LogMessage {
    public String getMessage();

    public boolean isDebug();

    public boolean isInfo();

    public boolean isWarn();

    public boolean isError();

    default public void outputMessage(@NotNull Logger logger) {
        if( isDebug() ) {
            // In unit tests, debug messages go to the debug level. Otherwise they are written only
            // at trace, and only when trace is enabled; if not, they are dropped.
            if(ApplicationManager.getApplication().isUnitTestMode()) {
                logger.debug(getMessage());
            } else if(logger.isTraceEnabled()) {
                logger.trace(getMessage());
            }
        } else if(isInfo()) {
            logger.info(getMessage());
        } else if(isWarn()) {
            logger.warn(getMessage());
        } else if(isError()) {
            logger.warn(getMessage()); // error messages are logged as warnings
        }
    }
}
