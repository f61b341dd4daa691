package com.jalredex.app

import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.widget.EditText
import android.widget.ImageView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.shape.CornerFamily
import com.google.android.material.shape.ShapeAppearanceModel
import com.google.gson.JsonObject
import com.jalredex.app.api.Api
import com.jalredex.app.databinding.ActivityGroupInfoBinding
import com.yalantis.ucrop.UCrop
import java.io.File
import java.util.concurrent.Executors

class GroupInfoActivity : ImeAwareAppCompatActivity() {

    private lateinit var binding: ActivityGroupInfoBinding

    private var conversationId = 0

    /**
     * One thread runs all network work, so avatar loads, uploads and kicks run one at a time in
     * the order they were submitted.
     */
    private val io = Executors.newSingleThreadExecutor()

    // Receives the cropped square image and uploads it as the new group avatar
    private val cropGroupAvatarLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val data = result.data
            if (result.resultCode == RESULT_OK && data != null) {
                // A result with no output URI is ignored.
                UCrop.getOutput(data)?.let { uploadGroupAvatar(it) }
            }
        }

    private fun confirmKickMember(targetUserId: Int, displayName: String, token: String) {
        materialAlert().setTitle(R.string.group_kick_member)
            .setMessage(getString(R.string.group_kick_confirm_named, displayName))
            .setPositiveButton(android.R.string.ok) { _, _ ->
                io.execute {
                    try {
                        val kb = JsonObject().apply {
                            addProperty("userId", targetUserId)
                        }
                        Api.post("/v1/groups/$conversationId/kick", kb, token)
                        runOnUiThread {
                            Toast.makeText(this, R.string.group_kick_done_toast, Toast.LENGTH_SHORT).show()
                            // Reloads the group so the kicked member disappears from the list.
                            load(token)
                        }
                    } catch (e: Exception) {
                        runOnUiThread {
                            Toast.makeText(this, e.message, Toast.LENGTH_LONG).show()
                        }
                    }
                }
            }.setNegativeButton(android.R.string.cancel, null).show()
    }

    private fun bindGroupAvatar(path: String?) {
        val iv = binding.groupAvatar
        // Converts dp to px. At density 3.0, the 12dp corners are 36px and the 14dp padding is
        // 42px.
        val d = resources.displayMetrics.density
        iv.strokeWidth = 1f * d
        iv.shapeAppearanceModel = ShapeAppearanceModel.builder()
            .setAllCorners(CornerFamily.ROUNDED, 12f * d)
            .build()
        // This resets scale type, background and tint, so the group-specific settings below must
        // come after it. On a blank path, its member placeholder is replaced here.
        bindMemberAvatar(iv, path)
        if (path.isNullOrBlank()) {
            val pad = (14 * d).toInt()
            iv.scaleType = ImageView.ScaleType.FIT_CENTER
            iv.setPadding(pad, pad, pad, pad)
            iv.setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.ic_tab_contacts))
            iv.imageTintList = ColorStateList.valueOf(ContextCompat.getColor(this, R.color.accent))
        } else {
            // Clears padding left over from an earlier placeholder bind on the same view.
            iv.setPadding(0, 0, 0, 0)
            iv.scaleType = ImageView.ScaleType.CENTER_CROP
        }
    }

    private fun startGroupAvatarCrop(sourceUri: Uri) {
        // The timestamp gives every crop its own cache file, so an earlier result is never
        // overwritten.
        val destFile = File(cacheDir, "group_avatar_crop_${System.currentTimeMillis()}.jpg")
        val destUri = FileProvider.getUriForFile(this, "$packageName.fileprovider", destFile)
        val opts = UCrop.Options().apply {
            setCompressionFormat(Bitmap.CompressFormat.JPEG)
            setCompressionQuality(92)
            setHideBottomControls(false)
            setFreeStyleCropEnabled(false)
            setCircleDimmedLayer(false)
            setShowCropFrame(true)
            setShowCropGrid(true)
            setToolbarTitle(getString(R.string.avatar_crop_title))
            setToolbarColor(ContextCompat.getColor(this@GroupInfoActivity, R.color.surface))
            setStatusBarColor(ContextCompat.getColor(this@GroupInfoActivity, R.color.status_bar_scrim))
            setActiveControlsWidgetColor(ContextCompat.getColor(this@GroupInfoActivity, R.color.accent))
            setRootViewBackgroundColor(ContextCompat.getColor(this@GroupInfoActivity, R.color.app_background))
            setToolbarWidgetColor(ContextCompat.getColor(this@GroupInfoActivity, R.color.text_primary))
        }
        // Square output capped at 720×720 px, matching the square avatar frame.
        val intent = UCrop.of(sourceUri, destUri)
            .withAspectRatio(1f, 1f)
            .withMaxResultSize(720, 720)
            .withOptions(opts)
            .getIntent(this)
        // Lets the crop screen read the source and FileProvider URIs, which it could not open
        // otherwise.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        cropGroupAvatarLauncher.launch(intent)
    }

    private fun uploadGroupAvatar(uri: Uri) {
        // Without a session token, nothing is uploaded.
        val tok = Session.token(this) ?: return
        io.execute {
            try {
                val cr = contentResolver
                // Falls back to JPEG when the resolver reports no type; the crop writes JPEG
                // anyway.
                val mime = cr.getType(uri) ?: "image/jpeg"
                // An unopenable stream ends the task silently, with no upload and no toast.
                val bytes = cr.openInputStream(uri)?.use { it.readBytes() } ?: return@execute
                val fileName = "group-avatar-${System.currentTimeMillis()}.jpg"
                val up = Api.postUpload(tok, fileName, mime, bytes)
                // A missing, JSON-null or blank "mediaUrl" all end up as an empty string.
                val mediaUrl = up.get("mediaUrl")?.takeIf { !it.isJsonNull }?.asString?.trim().orEmpty()
                // With no usable media URL, the group is not patched and no toast is shown.
                if (mediaUrl.isEmpty()) return@execute
                val body = JsonObject().apply { addProperty("avatarUrl", mediaUrl) }
                Api.patch("/v1/groups/$conversationId", body, tok)
                runOnUiThread {
                    Toast.makeText(this@GroupInfoActivity, R.string.group_avatar_updated, Toast.LENGTH_SHORT).show()
                    load(tok)
                }
            } catch (e: Exception) {
                runOnUiThread {
                    Toast.makeText(this@GroupInfoActivity, e.message, Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    private fun bindMemberAvatar(iv: com.google.android.material.imageview.ShapeableImageView, path: String?) {
        val muted = ContextCompat.getColor(this, R.color.text_muted)
        iv.scaleType = ImageView.ScaleType.CENTER_CROP
        iv.setBackgroundResource(R.drawable.bg_inbox_avatar_square)
        if (path.isNullOrBlank()) {
            iv.setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.ic_tab_me))
            iv.imageTintList = ColorStateList.valueOf(muted)
        } else {
            // Clear the placeholder's muted tint before the async load, or the tint would colour
            // the loaded photo.
            iv.imageTintList = null
            io.execute {
                try {
                    val raw = Api.getPublicBytes(path)
                    // Bytes that don't decode give a null bitmap, which falls back to the member
                    // placeholder.
                    val bmp = BitmapFactory.decodeByteArray(raw, 0, raw.size)
                    runOnUiThread {
                        if (bmp != null) {
                            iv.setImageBitmap(bmp)
                            iv.imageTintList = null
                        } else {
                            iv.setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.ic_tab_me))
                            iv.imageTintList = ColorStateList.valueOf(muted)
                        }
                    }
                } catch (e: Exception) {
                    runOnUiThread {
                        iv.setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.ic_tab_me))
                        iv.imageTintList = ColorStateList.valueOf(muted)
                    }
                }
            }
        }
    }

    private fun materialAlert(): MaterialAlertDialogBuilder =
        MaterialAlertDialogBuilder(this, R.style.ThemeOverlay_JalreDex_MaterialAlertDialog)

    private fun dialogEditText(): EditText = EditText(this).apply {
        setTextColor(ContextCompat.getColor(this@GroupInfoActivity, R.color.text_primary))
        setHintTextColor(ContextCompat.getColor(this@GroupInfoActivity, R.color.text_muted))
        setBackgroundResource(R.drawable.bg_input_field)
        // Keeps dialog input to a single line.
        minLines = 1
        maxLines = 1
    }

    /**
     * Any role other than "owner" or "admin", including unknown ones, shows as member.
     */
    private fun roleLabel(role: String): String = when (role) {
        "owner" -> getString(R.string.group_role_owner)
        "admin" -> getString(R.string.group_role_admin)
        else -> getString(R.string.group_role_member)
    }
}
