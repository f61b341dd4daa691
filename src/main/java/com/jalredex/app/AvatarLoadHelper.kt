/*
 * Binds an avatar to a list image view from one of three sources: the placeholder, a cached bitmap
 * or a background download. Every path writes bindId into the view tag first. The download posts
 * back through the view and applies its result only if the tag still matches. Undecodable bytes
 * and failed fetches fall back to the tinted placeholder, and onLayoutHint runs after each applied
 * result.
 */
package com.jalredex.app

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache

import androidx.appcompat.content.res.AppCompatResources

import com.google.android.material.imageview.ShapeableImageView
import com.jalredex.app.api.Api

import java.util.concurrent.Executor

/**
 * 会话列表头像：进程内 [android.util.LruCache]（最多 128 条）按 **trim 后的头像路径** 命中则直接 [ShapeableImageView.setImageBitmap]；
 * 未命中再在 [io] 上用 [Api.getPublicBytes] 拉取字节流并解码；用 [bindId] 防止列表项复用后主线程错贴图。
 */
object AvatarLoadHelper {

    /**
     * Separate from AvatarBitmapCache; the limit of 128 counts entries, not bytes.
     */
    private val cache = LruCache<String, Bitmap>(128)

    /** 与列表绑定用的 key 一致（trim 后路径）。 */
    fun getCached(path: String): Bitmap? = cache.get(path.trim())

    fun loadInto(
        context: Context,
        iv: ShapeableImageView,
        path: String?,
        io: Executor,
        placeholderDrawable: Int,
        mutedColor: Int,
        bindId: Any?,
        onLayoutHint: () -> Unit,
    ) {
        if (path.isNullOrBlank()) {
            iv.setTag(R.id.tag_avatar_bind_id, bindId)
            iv.setImageDrawable(AppCompatResources.getDrawable(context, placeholderDrawable))
            iv.imageTintList = ColorStateList.valueOf(mutedColor)
            onLayoutHint()
            return
        }
        val key = path.trim()
        cache.get(key)?.let { bmp ->
            iv.setTag(R.id.tag_avatar_bind_id, bindId)
            iv.setImageBitmap(bmp)
            iv.imageTintList = null
            onLayoutHint()
            return
        }
        // Clears any tint left by a placeholder. The view keeps its previous drawable until the
        // download finishes.
        iv.imageTintList = null
        iv.setTag(R.id.tag_avatar_bind_id, bindId)
        io.execute {
            try {
                val raw = Api.getPublicBytes(path)
                // A null result means the bytes could not be decoded, and it leads to the
                // placeholder branch below.
                val bmp = BitmapFactory.decodeByteArray(raw, 0, raw.size)
                iv.post {
                    // A changed tag means the view was rebound to another item, so this result is
                    // dropped.
                    if (iv.getTag(R.id.tag_avatar_bind_id) != bindId) return@post
                    if (bmp != null) {
                        // The bitmap is cached only when the view is still bound to this bindId.
                        cache.put(key, bmp)
                        iv.setImageBitmap(bmp)
                        iv.imageTintList = null
                    } else {
                        iv.setImageDrawable(AppCompatResources.getDrawable(context, placeholderDrawable))
                        iv.imageTintList = ColorStateList.valueOf(mutedColor)
                    }
                    onLayoutHint()
                }
            } catch (_: Exception) {
                iv.post {
                    if (iv.getTag(R.id.tag_avatar_bind_id) != bindId) return@post
                    iv.setImageDrawable(AppCompatResources.getDrawable(context, placeholderDrawable))
                    iv.imageTintList = ColorStateList.valueOf(mutedColor)
                    onLayoutHint()
                }
            }
        }
    }
}
