/*
 * Shows a feed of moments and lets the user publish a new one with text, any number of images and
 * at most one video. Picking reads each file fully into memory on the activity's executor and
 * checks it against a size limit for its type. Accepted files go into images or video, and the
 * open publish dialog previews them. Publishing uploads the picked items one by one, puts the
 * returned URLs into a media array, posts the moment and reloads the feed. The single executor
 * runs the feed load, file reading and publishing one at a time, and it is also handed to
 * AvatarLoadHelper for thumbnails.
 */
package com.jalredex.app

import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import com.google.android.material.imageview.ShapeableImageView
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.jalredex.app.api.Api
import com.jalredex.app.databinding.ActivityMomentsBinding
import com.jalredex.app.databinding.DialogMomentPublishBinding
import java.util.concurrent.Executors

/** 朋友圈：自己与好友的动态，发布文字 / 图片 / 视频。 */
class MomentsActivity : ImeAwareAppCompatActivity() {

    /**
     * Holds a picked file in memory; its mime prefix later decides whether it is uploaded as a
     * video or an image.
     */
    private class PickedMedia(val mime: String, val bytes: ByteArray)

    private lateinit var binding: ActivityMomentsBinding
    private val io = Executors.newSingleThreadExecutor()

    /**
     * Binding of the publish dialog that is open now, or null; refreshPicked draws only while it
     * is set.
     */
    private var publish: DialogMomentPublishBinding? = null
    /**
     * Both are cleared by showPublishDialog. Images pile up, while a newly picked video replaces
     * the previous one.
     */
    private val images = ArrayList<PickedMedia>()
    private var video: PickedMedia? = null

    /**
     * Each returned URI is read separately; image/jpeg is used only when the resolver reports no
     * type.
     */
    private val pickImages = registerForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        uris.forEach { addMedia(it, "image/jpeg") }
    }
    private val pickVideo = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) addMedia(uri, "video/mp4")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The token captured here is reused for every later request from this screen.
        val token = Session.token(this) ?: run {
            finish()
            return
        }
        binding = ActivityMomentsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.toolbar.setNavigationOnClickListener { finish() }
        binding.btnPublishMoment.setOnClickListener { showPublishDialog(token) }
        load(token)
    }

    private fun load(token: String) {
        io.execute {
            try {
                val items = Api.get("/v1/moments", token).getAsJsonArray("items") ?: JsonArray()
                // Results that arrive after the activity has closed are dropped. A failure only
                // shows a toast and leaves the previous feed in place.
                runOnUiThread { if (!isFinishing && !isDestroyed) showFeed(items) }
            } catch (e: Exception) {
                runOnUiThread { Toast.makeText(this, e.message, Toast.LENGTH_LONG).show() }
            }
        }
    }

    private fun showFeed(items: JsonArray) {
        binding.momentContainer.removeAllViews()
        if (items.size() == 0) {
            binding.momentContainer.addView(StarRoadUi.emptyHint(this, "还没有动态"))
            return
        }
        val d = resources.displayMetrics.density
        val primary = ContextCompat.getColor(this, R.color.text_primary)
        val secondary = ContextCompat.getColor(this, R.color.text_secondary)
        for ((i, el) in items.withIndex()) {
            val o = el.asJsonObject
            // A missing userId becomes 0 and is passed to publicNameOrFallback together with the
            // nickname.
            val uid = o.get("userId")?.asInt ?: 0
            val nick = o.get("nickname")?.takeIf { !it.isJsonNull }?.asString
            val text = o.get("text")?.takeIf { !it.isJsonNull }?.asString?.trim().orEmpty()
            val at = o.get("createdAt")?.takeIf { !it.isJsonNull }?.asString.orEmpty()
            val col = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
            col.addView(TextView(this).apply {
                this.text = UserDisplay.publicNameOrFallback(this@MomentsActivity, nick, uid)
                textSize = 15f
                setTextColor(primary)
            })
            if (text.isNotEmpty()) {
                col.addView(TextView(this).apply {
                    this.text = text
                    textSize = 15f
                    setTextColor(primary)
                    // Sizes are dp multiplied by density and truncated. For example, 4dp at
                    // density 2.75 gives 11 pixels.
                    setPadding(0, (4 * d).toInt(), 0, 0)
                })
            }
            // With no media array there is no media row. Any entry whose type is not video is
            // drawn as an image thumbnail from its url.
            val media = o.getAsJsonArray("media") ?: JsonArray()
            if (media.size() > 0) {
                val row = LinearLayout(this).apply {
                    orientation = LinearLayout.HORIZONTAL
                    setPadding(0, (6 * d).toInt(), 0, 0)
                }
                for (m in media) {
                    val mo = m.asJsonObject
                    val url = mo.get("url")?.asString.orEmpty()
                    row.addView(
                        if (mo.get("type")?.asString == "video") videoTile() else remoteThumb(url),
                        thumbParams(),
                    )
                }
                col.addView(row)
            }
            col.addView(TextView(this).apply {
                this.text = TimeFormats.formatDetail(at)
                textSize = 12f
                setTextColor(secondary)
                setPadding(0, (4 * d).toInt(), 0, 0)
            })
            binding.momentContainer.addView(StarRoadUi.wrapMenuRow(this, i, col))
        }
    }

    private fun thumbParams(): LinearLayout.LayoutParams {
        val d = resources.displayMetrics.density
        // Square 72dp tiles with a 6dp gap after each, shared by the feed and the publish preview.
        // At density 3 that is 216 by 216 pixels with an 18-pixel margin.
        return LinearLayout.LayoutParams((72 * d).toInt(), (72 * d).toInt()).apply { marginEnd = (6 * d).toInt() }
    }

    private fun videoTile(): TextView = TextView(this).apply {
        text = "▶ 视频"
        gravity = Gravity.CENTER
        setTextColor(ContextCompat.getColor(this@MomentsActivity, R.color.text_primary))
        setBackgroundResource(R.drawable.bg_menu_row_slate)
    }

    private fun remoteThumb(url: String) = ShapeableImageView(this).apply {
        scaleType = ImageView.ScaleType.CENTER_CROP
        // AvatarLoadHelper gets this screen's executor, a gallery icon and gray as fallbacks, and
        // an empty completion callback.
        AvatarLoadHelper.loadInto(this@MomentsActivity, this, url, io, android.R.drawable.ic_menu_gallery, Color.GRAY, url) {}
    }

    private fun showPublishDialog(token: String) {
        // Each dialog starts with no media, so files picked for a dismissed dialog are not carried
        // over.
        images.clear()
        video = null
        val p = DialogMomentPublishBinding.inflate(layoutInflater)
        publish = p
        val dialog = StarRoadUi.showCardDialog(this, p.root)
        // publish is cleared only if it still refers to this dialog, so dismissing an older dialog
        // cannot unhook a newer one.
        dialog.setOnDismissListener { if (publish === p) publish = null }
        p.btnPublishPickImage.setOnClickListener { pickImages.launch("image/*") }
        p.btnPublishPickVideo.setOnClickListener { pickVideo.launch("video/*") }
        p.btnPublishCancel.setOnClickListener { dialog.dismiss() }
        p.btnPublishSend.setOnClickListener {
            val text = p.publishInput.text?.toString()?.trim().orEmpty()
            // Images come first, then the video if there is one. This order sets the upload order
            // and the n in each file name.
            val media = images + listOfNotNull(video)
            if (text.isEmpty() && media.isEmpty()) {
                Toast.makeText(this, "请输入内容或添加图片、视频", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // The button stays disabled until the uploads and the post either finish or fail,
            // which prevents a second submission.
            p.btnPublishSend.isEnabled = false
            io.execute {
                try {
                    val arr = JsonArray()
                    for ((n, m) in media.withIndex()) {
                        val isVideo = m.mime.startsWith("video/")
                        // The name combines the current time and the item's position. For example,
                        // a video picked after two images is named moment-<millis>-2.mp4. The
                        // extension depends only on the mime prefix.
                        val name = "moment-${System.currentTimeMillis()}-$n.${if (isVideo) "mp4" else "jpg"}"
                        // Uploads run in turn. A failed upload throws and skips the post, so no
                        // moment is sent with partial media. A missing mediaUrl is stored as an
                        // empty url.
                        val url = Api.postUpload(token, name, m.mime, m.bytes).get("mediaUrl")?.asString.orEmpty()
                        arr.add(JsonObject().apply {
                            addProperty("type", if (isVideo) "video" else "image")
                            addProperty("url", url)
                        })
                    }
                    val body = JsonObject().apply {
                        addProperty("text", text)
                        add("media", arr)
                    }
                    Api.post("/v1/moments", body, token)
                    runOnUiThread {
                        dialog.dismiss()
                        Toast.makeText(this, "已发布", Toast.LENGTH_SHORT).show()
                        load(token)
                    }
                } catch (e: Exception) {
                    runOnUiThread {
                        // On failure the dialog stays open with its picked media, so the user can
                        // send again.
                        p.btnPublishSend.isEnabled = true
                        Toast.makeText(this, e.message, Toast.LENGTH_LONG).show()
                    }
                }
            }
        }
    }

    /** Reads the picked file and keeps it if it is within [MediaLimits.maxForMime]. */
    private fun addMedia(uri: Uri, fallbackMime: String) {
        io.execute {
            try {
                // The resolver's reported type takes precedence; the fallback applies only when it
                // reports none.
                val mime = contentResolver.getType(uri) ?: fallbackMime
                // A URI that cannot be opened is ignored without any message.
                val bytes = contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: return@execute
                val max = MediaLimits.maxForMime(mime)
                runOnUiThread {
                    if (bytes.size > max) {
                        // The limit is shown in whole megabytes, rounded down. For example, a max
                        // of 10485760 bytes shows as 10.
                        Toast.makeText(this, getString(R.string.media_too_large, max / 1024 / 1024), Toast.LENGTH_LONG).show()
                        return@runOnUiThread
                    }
                    // The lists are changed on the main thread, the same thread the send button
                    // reads them from.
                    if (mime.startsWith("video/")) video = PickedMedia(mime, bytes) else images.add(PickedMedia(mime, bytes))
                    refreshPicked()
                }
            } catch (e: Exception) {
                runOnUiThread { Toast.makeText(this, e.message, Toast.LENGTH_LONG).show() }
            }
        }
    }

    private fun refreshPicked() {
        // If the dialog was dismissed while a file was being read, the file is still stored, but
        // nothing is drawn.
        val p = publish ?: return
        p.publishThumbnails.removeAllViews()
        for (m in images) {
            p.publishThumbnails.addView(
                ImageView(this).apply {
                    scaleType = ImageView.ScaleType.CENTER_CROP
                    // Each refresh rebuilds every preview by decoding the stored bytes again.
                    setImageBitmap(BitmapFactory.decodeByteArray(m.bytes, 0, m.bytes.size))
                },
                thumbParams(),
            )
        }
        if (video != null) p.publishThumbnails.addView(videoTile(), thumbParams())
        // For example, two images and a video show 已选 2 张图片，1 个视频.
        p.publishMediaHint.text = "已选 ${images.size} 张图片" + if (video != null) "，1 个视频" else ""
    }
}
