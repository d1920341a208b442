/*
 * Downloads one agent's avatar on an IO coroutine started at construction. Until it arrives, get
 * returns fresh copies of the default icon and records them; on arrival the image fills the cache
 * and each recorded copy is redrawn in place.
 */
package com.github.cyvotia.chat.agent.avatar

import com.github.cyvotia.chat.agent.RemoteAgent
import com.github.cyvotia.util.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.awt.image.BufferedImage
import java.net.URI
import javax.imageio.ImageIO

internal data class CachedAvatar(private val agent: RemoteAgent) {
    private val scope = CoroutineScope("CachedAvatar ${agent.slug}", Dispatchers.IO)

    private var cachedAvatar: RemoteAgentAvatar? = null
    private val cachedImageMutex: Mutex = Mutex()

    internal val placeHolders: MutableList<RemoteAgentAvatar> = mutableListOf()
    internal val placeHoldersMutex: Mutex = Mutex()

    init {
        agent.avatarUrl?.let {
            scope.launch {
                val newImage = downloadAvatar(it)
                cacheAndUpdatePlaceHolders(newImage)
            }
        }
    }

    fun get(): RemoteAgentAvatar? {
        // Without a URL no download runs, so the result is null rather than the default.
        if (agent.avatarUrl == null) return null

        return runBlocking {
            cachedImageMutex.withLock {
                // return the cache result if downloaded already
                cachedAvatar
                // return DEFAULT_ICON if not, and mark a place holder in the queue
                    ?: run {
                        // A copy, so later updates leave the shared DEFAULT_ICON untouched.
                        RemoteAgentAvatar.DEFAULT_ICON.copy().also {
                            placeHoldersMutex.withLock {
                                placeHolders.add(it)
                            }
                        }
                    }
            }
        }
    }

    /**
     * Any failure, a null read included, falls back to the default image.
     */
    private fun downloadAvatar(avatarUrl: String) = try {
        ImageIO.read(URI.create(avatarUrl).toURL())!!
    } catch (e: Throwable) {
        AgentAvatarService.log.warn("failed to download agent icon", e)
        RemoteAgentAvatar.DEFAULT_IMAGE
    }

    private suspend fun cacheAndUpdatePlaceHolders(avatar: BufferedImage) {
        val updated = RemoteAgentAvatar.fromImage(avatar)
        // Filling the cache before the placeholder pass means every placeholder added under this
        // lock is already listed when the loop runs.
        cachedImageMutex.withLock {
            cachedAvatar = updated
        }
        placeHoldersMutex.withLock {
            placeHolders.forEach { it.update(avatar) }
        }
    }
}
