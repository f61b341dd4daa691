/*
 * Shows and edits the signed-in user's profile. On open it fetches the user record and a QR card
 * payload, fills the nickname, bio and avatar fields, and draws the payload as a QR image. Picking
 * an image starts a square crop, and the cropped file is uploaded. The returned URL is then put
 * into the avatar field and previewed. Save sends nickname, bio and avatar URL in one PATCH and
 * closes the screen. All network and decoding work runs one task at a time on a single background
 * thread, and the UI callbacks skip view updates once the screen is finishing or destroyed.
 */
package com.jalredex.app

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.google.gson.JsonObject
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.jalredex.app.api.Api
import com.jalredex.app.databinding.ActivityProfileBinding
import com.yalantis.ucrop.UCrop
import java.io.File
import java.util.concurrent.Executors

class ProfileActivity : ImeAwareAppCompatActivity() {

    private lateinit var binding: ActivityProfileBinding
    /**
     * A single worker thread runs tasks strictly in the order they are queued, so a preview load
     * queued from a UI callback waits for any task already in progress.
     */
    private val io = Executors.newSingleThreadExecutor()

    /** 头像裁剪（1:1）结果 */
    private val cropAvatarLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        if (result.resultCode != RESULT_OK) return@registerForActivityResult
        // A cancelled crop, missing result data or a missing output URI all end here silently,
        // with no upload and no message.
        val data = result.data ?: return@registerForActivityResult
        val out = UCrop.getOutput(data) ?: return@registerForActivityResult
        uploadCroppedAvatar(out)
    }

    /**
     * Returns the string value for key, or an empty string when the key is absent, JSON null, a
     * number or boolean, or an object or array. Callers can therefore treat empty as not set; for
     * example, a numeric value 5 yields an empty string.
     */
    private fun optString(obj: JsonObject, key: String): String {
        val el = obj.get(key) ?: return ""
        if (el.isJsonNull) return ""
        return try {
            if (el.isJsonPrimitive && el.asJsonPrimitive.isString) el.asString else ""
        } catch (e: Exception) {
            ""
        }
    }

    /**
     * The URI is null when the picker closes without a choice. Errors raised while building the
     * crop request, such as FileProvider rejecting the cache file, become a toast.
     */
    private val pickAvatar = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri == null) return@registerForActivityResult
        try {
            startAvatarCrop(uri)
        } catch (e: Exception) {
            Toast.makeText(this, e.message, Toast.LENGTH_LONG).show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityProfileBinding.inflate(layoutInflater)
        setContentView(binding.root)

        KeyboardUi.wireScrollForm(
            binding.formScroll,
            binding.btnSave,
            binding.nickname,
            binding.bio,
        )

        binding.toolbar.setNavigationOnClickListener { finish() }

        // Without a token the screen closes before any request is queued or any click handler is
        // set. The token read here is reused by the load and save tasks.
        val token = Session.token(this) ?: run {
            finish()
            return
        }

        io.execute {
            try {
                // Both requests run in sequence on the worker. If either throws, no field is
                // filled and only the error toast shows.
                val me = Api.get("/v1/me", token)
                val u = me.getAsJsonObject("user")
                val qr = Api.get("/v1/me/qr-card", token)
                // The whole qr-card response, serialized back to JSON text, becomes the QR
                // content, drawn 480 pixels on a side.
                val bmp = qrBitmap(qr.toString(), 480)
                runOnUiThread {
                    if (isFinishing || isDestroyed) return@runOnUiThread
                    try {
                        val em = optString(u, "email").trim()
                        binding.accountLabel.setText(R.string.profile_account_email)
                        binding.phoneLabel.text = em
                        binding.nickname.setText(optString(u, "nickname"))
                        binding.bio.setText(optString(u, "bio"))
                        // Accepts either key spelling, and avatarUrl wins when both are non-empty.
                        val av = optString(u, "avatarUrl").ifEmpty { optString(u, "avatar_url") }
                        binding.avatarUrl.setText(av)
                        // This queues work on the worker, so the preview fetch starts only after
                        // this UI block returns.
                        loadAvatarPreview(av)
                        binding.qrView.setImageBitmap(bmp)
                    } catch (e: Exception) {
                        Toast.makeText(this, e.message, Toast.LENGTH_LONG).show()
                    }
                }
            } catch (e: Exception) {
                runOnUiThread { Toast.makeText(this, e.message, Toast.LENGTH_LONG).show() }
            }
        }

        binding.avatarRow.setOnClickListener {
            pickAvatar.launch("image/*")
        }

        binding.btnSave.setOnClickListener {
            // Values are read on the UI thread before the task is queued, so edits made after the
            // tap are not sent.
            val nick = binding.nickname.text?.toString()?.trim().orEmpty()
            val bio = binding.bio.text?.toString()?.trim().orEmpty()
            val avatar = binding.avatarUrl.text?.toString()?.trim().orEmpty()
            io.execute {
                try {
                    val body = JsonObject().apply {
                        // Nickname and bio are always sent, even when empty, while avatarUrl is
                        // left out when the field is blank.
                        addProperty("nickname", nick)
                        addProperty("bio", bio)
                        if (avatar.isNotEmpty()) addProperty("avatarUrl", avatar)
                    }
                    Api.patch("/v1/me", body, token)
                    // Reached only when the PATCH does not throw. A failure leaves the screen open
                    // with the error toast.
                    MeFragment.invalidateProfileCache()
                    runOnUiThread {
                        Toast.makeText(this, "???", Toast.LENGTH_SHORT).show()
                        finish()
                    }
                } catch (e: Exception) {
                    runOnUiThread { Toast.makeText(this, e.message, Toast.LENGTH_LONG).show() }
                }
            }
        }
    }

    private fun startAvatarCrop(sourceUri: Uri) {
        // The timestamped name in the cache directory gives each crop its own output file.
        val dest = File(cacheDir, "avatar_crop_${System.currentTimeMillis()}.jpg")
        val destUri = FileProvider.getUriForFile(this, "$packageName.fileprovider", dest)
        val opts = UCrop.Options().apply {
            setCompressionFormat(Bitmap.CompressFormat.JPEG)
            setCompressionQuality(92)
            setHideBottomControls(false)
            setFreeStyleCropEnabled(false)
            setCircleDimmedLayer(false)
            setShowCropFrame(true)
            setShowCropGrid(true)
            setToolbarTitle(getString(R.string.avatar_crop_title))
            setToolbarColor(ContextCompat.getColor(this@ProfileActivity, R.color.surface))
            setStatusBarColor(ContextCompat.getColor(this@ProfileActivity, R.color.status_bar_scrim))
            setActiveControlsWidgetColor(ContextCompat.getColor(this@ProfileActivity, R.color.accent))
            setRootViewBackgroundColor(ContextCompat.getColor(this@ProfileActivity, R.color.app_background))
            setToolbarWidgetColor(ContextCompat.getColor(this@ProfileActivity, R.color.text_primary))
        }
        // Locks a 1:1 crop and caps the saved result at 720 pixels per side, written as JPEG at
        // quality 92.
        val intent = UCrop.of(sourceUri, destUri)
            .withAspectRatio(1f, 1f)
            .withMaxResultSize(720, 720)
            .withOptions(opts)
            .getIntent(this)
        // Lets the crop screen read the picked source URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        cropAvatarLauncher.launch(intent)
    }

    private fun uploadCroppedAvatar(uri: Uri) {
        // Without a token the upload is skipped silently.
        val token = Session.token(this) ?: return
        io.execute {
            try {
                val cr = contentResolver
                // Falls back to image/jpeg when the resolver reports no type, which matches the
                // JPEG format the crop writes.
                val mime = cr.getType(uri) ?: "image/jpeg"
                // An unreadable stream ends the task with no message.
                val bytes = cr.openInputStream(uri)?.use { it.readBytes() } ?: return@execute
                val name = "avatar-${System.currentTimeMillis()}.jpg"
                // The returned URL is only placed into the avatar field here; the PATCH that sends
                // it runs when Save is tapped.
                val up = Api.postUpload(token, name, mime, bytes)
                val mediaUrl = optString(up, "mediaUrl")
                // A response without a string mediaUrl ends silently and leaves the field
                // unchanged.
                if (mediaUrl.isEmpty()) return@execute
                MeFragment.invalidateProfileCache()
                runOnUiThread {
                    if (isFinishing || isDestroyed) return@runOnUiThread
                    binding.avatarUrl.setText(mediaUrl)
                    loadAvatarPreview(mediaUrl)
                    Toast.makeText(this, R.string.avatar_upload_ok, Toast.LENGTH_LONG).show()
                }
            } catch (e: Exception) {
                runOnUiThread { Toast.makeText(this, e.message, Toast.LENGTH_LONG).show() }
            }
        }
    }

    /**
     * Safe to call from either thread. The empty case clears the preview through runOnUiThread,
     * and other paths fetch the bytes on the worker before decoding.
     */
    private fun loadAvatarPreview(path: String) {
        val p = path.trim()
        if (p.isEmpty()) {
            runOnUiThread { binding.avatarPreview.setImageDrawable(null) }
            return
        }
        io.execute {
            try {
                val bytes = Api.getPublicBytes(p)
                // decodeByteArray returns null for bytes it cannot decode. That case and any fetch
                // error both clear the preview rather than keep an older image.
                val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                runOnUiThread {
                    if (isFinishing || isDestroyed) return@runOnUiThread
                    if (bmp != null) binding.avatarPreview.setImageBitmap(bmp)
                    else binding.avatarPreview.setImageDrawable(null)
                }
            } catch (_: Exception) {
                runOnUiThread {
                    if (!isFinishing && !isDestroyed) binding.avatarPreview.setImageDrawable(null)
                }
            }
        }
    }

    /**
     * Encodes text as a QR bit matrix and copies it into a bitmap pixel by pixel, black for set
     * cells and white otherwise. The matrix size is read back rather than assumed, so at 480 that
     * is 230,400 setPixel calls.
     */
    private fun qrBitmap(text: String, size: Int): Bitmap {
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size)
        val w = matrix.width
        val h = matrix.height
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        for (x in 0 until w) {
            for (y in 0 until h) {
                bmp.setPixel(x, y, if (matrix[x, y]) android.graphics.Color.BLACK else android.graphics.Color.WHITE)
            }
        }
        return bmp
    }

    override fun onDestroy() {
        // The worker thread ends with the screen.
        io.shutdown()
        super.onDestroy()
    }
}
