/*
 * Builds a ConditionalEditorActionPredicate for a given ActionScope.
 */
package com.github.cyvotia.chat.inline

interface PredicateFactory {
    fun predicate(scope: ActionScope): ConditionalEditorActionPredicate
}
