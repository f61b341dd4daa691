/*
 * Keeps one process-wide bitmap LRU keyed by path, sized in KB from the heap limit; get and put
 * both lock on the cache.
 */
package com.jalredex.app

import android.graphics.Bitmap
import android.util.LruCache

/**
 * 按路径字符串缓存头像 [Bitmap] 的 LRU，容量以 KB 计。
 */
object AvatarBitmapCache {
    private val cache: LruCache<String, Bitmap> = run {
        // Heap limit in KB divided by 32, held to 32..256. For example, a 256 MB heap gives 8192,
        // capped to 256.
        val maxKb = (Runtime.getRuntime().maxMemory() / 1024 / 32).toInt()
        object : LruCache<String, Bitmap>(maxKb.coerceIn(32, 256)) {
            override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount / 1024
        }
    }

    fun get(path: String): Bitmap? = synchronized(cache) { cache.get(path) }

    fun put(path: String, bmp: Bitmap) {
        synchronized(cache) { cache.put(path, bmp) }
    }
}
