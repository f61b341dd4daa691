/*
 * Shows a full-screen black dialog that pages horizontally through remote images, starting at a
 * chosen index. show builds a ViewPager2 whose adapter creates one fit-centered ImageView per
 * path. Each bind does one of three things: it keeps a bitmap already loaded for the same path,
 * reuses the caller's cached bitmap for the start page, or clears the view and fetches the bytes
 * on the given executor, then decodes them and binds the result on the UI thread. Tapping any
 * image dismisses the dialog.
 */
package com.jalredex.app

import android.app.Dialog
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.jalredex.app.api.Api
import java.util.concurrent.Executor

object ImagePreviewUi {

    fun show(
        activity: AppCompatActivity,
        mediaPaths: List<String>,
        startIndex: Int,
        io: Executor,
        /** 滑到 [startIndex] 时立即显示，无需等待重新拉取 */
        cachedBitmapForStart: Bitmap? = null
    ) {
        // An empty list has to return here, because lastIndex would be -1 and coerceIn(0, -1)
        // throws.
        if (mediaPaths.isEmpty()) return
        // Clamps the start into range: for example, startIndex 7 with three paths opens page 2,
        // and -1 opens page 0.
        val start = startIndex.coerceIn(0, mediaPaths.lastIndex)
        val dialog = Dialog(activity)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val pager = ViewPager2(activity).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            adapter = ImagePagerAdapter(
                activity,
                mediaPaths,
                io,
                start,
                cachedBitmapForStart
            ) { dialog.dismiss() }
            // Jumps without animation, and runs after the adapter is set so that the page exists.
            setCurrentItem(start, false)
        }
        dialog.setContentView(pager)
        dialog.window?.apply {
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            setBackgroundDrawable(ColorDrawable(Color.BLACK))
        }
        dialog.show()
    }

    private class ImagePagerAdapter(
        private val activity: AppCompatActivity,
        private val paths: List<String>,
        private val io: Executor,
        private val initialIndex: Int,
        private val initialBitmap: Bitmap?,
        private val onTapDismiss: () -> Unit
    ) : RecyclerView.Adapter<ImagePagerAdapter.Holder>() {

        class Holder(val imageView: ImageView) : RecyclerView.ViewHolder(imageView) {
            fun bindBitmap(bmp: Bitmap) {
                imageView.setImageBitmap(bmp)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
            val iv = ImageView(parent.context).apply {
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
                scaleType = ImageView.ScaleType.FIT_CENTER
            }
            return Holder(iv)
        }

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val path = paths[position]
            holder.imageView.setOnClickListener { onTapDismiss() }
            // ViewPager2 可能对已显示页再次 bind；已有大图且同一路径则不要清空为占位图
            if (holder.imageView.tag == path &&
                (holder.imageView.drawable as? BitmapDrawable)?.bitmap != null
            ) {
                return
            }
            // The tag records which path this view shows, which the early-return check above reads
            // on later binds.
            holder.imageView.tag = path
            if (position == initialIndex && initialBitmap != null) {
                holder.bindBitmap(initialBitmap)
                return
            }
            // Clearing removes a recycled view's previous image while loading, so the tag check
            // cannot mistake it for this path's bitmap.
            holder.imageView.setImageDrawable(null)
            io.execute {
                try {
                    val bytes = Api.getPublicBytes(path)
                    val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                    activity.runOnUiThread {
                        // The holder may have been recycled for another page before the fetch
                        // finished; for example, if it was bound for page 0 and now shows page 3,
                        // the result is dropped.
                        if (holder.bindingAdapterPosition != position) return@runOnUiThread
                        if (bmp != null) holder.bindBitmap(bmp)
                        else Toast.makeText(activity, R.string.image_preview_failed, Toast.LENGTH_SHORT).show()
                    }
                } catch (e: Exception) {
                    // Any thrown exception is reported as a long toast showing its message.
                    activity.runOnUiThread {
                        Toast.makeText(activity, e.message, Toast.LENGTH_LONG).show()
                    }
                }
            }
        }

        override fun getItemCount() = paths.size
    }
}
