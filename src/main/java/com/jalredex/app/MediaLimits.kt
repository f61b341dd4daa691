/*
 * Holds the upload size caps per media kind, seeded with defaults and replaced once by server
 * values from /v1/config/limits. The first call to maxForMime or ensureLoaded waits for that
 * request on the caller's thread.
 */
package com.jalredex.app

import com.jalredex.app.api.Api
import java.util.concurrent.atomic.AtomicBoolean

/** 从服务端拉取的媒体上传大小限制（字节）。 */
object MediaLimits {
    @Volatile
    var imageMaxBytes: Long = 15L * 1024 * 1024

    @Volatile
    var fileMaxBytes: Long = 32L * 1024 * 1024

    @Volatile
    var videoMaxBytes: Long = 32L * 1024 * 1024

    private val fetched = AtomicBoolean(false)

    fun ensureLoaded() {
        if (fetched.get()) return
        // Checking again under the lock means only one thread runs the request; a value replaces
        // its default only if present and positive.
        synchronized(MediaLimits) {
            if (fetched.get()) return
            try {
                val o = Api.getPublic("/v1/config/limits")
                o.get("imageMaxBytes")?.asLong?.takeIf { it > 0 }?.let { imageMaxBytes = it }
                o.get("fileMaxBytes")?.asLong?.takeIf { it > 0 }?.let { fileMaxBytes = it }
                o.get("videoMaxBytes")?.asLong?.takeIf { it > 0 }?.let { videoMaxBytes = it }
            } catch (_: Exception) {
            }
            // Set even when the request failed, so the defaults then stay for the whole process
            // and no retry happens.
            fetched.set(true)
        }
    }

    fun maxForMime(mime: String): Long {
        ensureLoaded()
        return when {
            // For example, "image/png" maps to the image cap, and "application/pdf" falls to the
            // file cap.
            mime.startsWith("image/") -> imageMaxBytes
            mime.startsWith("video/") -> videoMaxBytes
            else -> fileMaxBytes
        }
    }
}
