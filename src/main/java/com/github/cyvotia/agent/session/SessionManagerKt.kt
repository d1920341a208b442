/*
 * Internal extension shortcuts: deleteSession takes a session and passes its id, and
 * activateSession resolves to the member with the same signature.
 */
@file:JvmName("SessionManagerKt")

package com.github.cyvotia.agent.session

internal suspend fun <S: Session, SE>SessionManager<S, SE>.deleteSession(session: S) = deleteSession(session.id)
internal suspend fun <S: Session, SE>SessionManager<S, SE>.activateSession(session: S) = activateSession(session)
