/*
 * Loads avatar thumbnails into AvatarBitmapCache on a six-thread pool. fetchAvatarToCache checks
 * the cache, then takes a per-path lock and checks again before downloading. Callers that got the
 * same lock therefore wait for the first one and re-check the cache. prefetchUrls trims the paths,
 * drops blank, cached and duplicate ones, and queues one fetch for each remaining path.
 */
package com.jalredex.app

import android.graphics.Bitmap
import android.graphics.BitmapFactory

import com.jalredex.app.api.Api

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

/**
 * 后台拉取头像字节流并解码的线程池。
 * [prefetchUrls] 经 [fetchAvatarToCache] 拉取，按路径共用 [fetchLocks]，避免重复拉同一路径。
 */
object AvatarRemoteLoader {

    private val executor = Executors.newFixedThreadPool(6)
    private val fetchLocks = ConcurrentHashMap<String, Any>()

    fun execute(task: Runnable) {
        executor.execute(task)
    }

    /** 解码可缩放到约 [TARGET_MAX_SIDE] 边长，降低内存。 */
    fun decodeAvatarThumb(bytes: ByteArray): Bitmap? {
        if (bytes.isEmpty()) return null
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        val w = bounds.outWidth
        val h = bounds.outHeight
        if (w <= 0 || h <= 0) return null
        var sample = 1
        // Doubles the sample while either side is above 256. For example, 1000x600 goes 1→2→4,
        // which decodes at 250x150.
        while (w / sample > TARGET_MAX_SIDE || h / sample > TARGET_MAX_SIDE) sample *= 2
        val opt = BitmapFactory.Options().apply { inSampleSize = sample }
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opt)
    }

    fun fetchAvatarToCache(key: String): Bitmap? {
        AvatarBitmapCache.get(key)?.let { return it }
        val lock = fetchLocks.computeIfAbsent(key) { Any() }
        synchronized(lock) {
            AvatarBitmapCache.get(key)?.let { return it }
            return try {
                val raw = Api.getPublicBytes(key)
                // A failed decode returns null and is not cached, so a later call tries again.
                decodeAvatarThumb(raw)?.also { AvatarBitmapCache.put(key, it) }
            } catch (_: Exception) {
                null
            } finally {
                // The lock entry is removed after each attempt, so the map keeps entries only
                // while a fetch is running.
                fetchLocks.remove(key)
            }
        }
    }

    /** 去重后在线程池里预拉头像，不阻塞调用方。 */
    fun prefetchUrls(paths: Iterable<String>) {
        val missing = linkedSetOf<String>()
        for (p in paths) {
            val t = p.trim()
            if (t.isEmpty()) continue
            if (AvatarBitmapCache.get(t) != null) continue
            missing.add(t)
        }
        if (missing.isEmpty()) return
        for (path in missing) {
            executor.execute {
                try {
                    fetchAvatarToCache(path)
                } catch (_: Exception) {
                    /* ignore */
                }
            }
        }
    }

    private const val TARGET_MAX_SIDE = 256
}
