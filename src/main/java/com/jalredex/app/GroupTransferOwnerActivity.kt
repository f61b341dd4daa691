/*
 * Lists a group's members other than the signed-in user and lets the owner pick one to receive
 * ownership. onCreate reads the conversation id and closes the screen on a missing or non-positive
 * value. onResume rebuilds the member list each time the screen comes to the front. Member
 * loading, the transfer request and avatar downloads all run on one single-thread executor and
 * post their results back with runOnUiThread. Tapping a row opens a confirmation dialog whose OK
 * posts the transfer and closes the screen on success.
 */
package com.jalredex.app

import android.content.res.ColorStateList
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.imageview.ShapeableImageView
import com.google.android.material.shape.CornerFamily
import com.google.android.material.shape.ShapeAppearanceModel
import com.jalredex.app.api.Api
import com.jalredex.app.databinding.ActivityGroupTransferOwnerBinding
import com.jalredex.app.databinding.ItemGroupMemberBinding
import java.util.concurrent.Executors

/** 群主：选择一名其他群成员移交群主权限。 */
class GroupTransferOwnerActivity : ImeAwareAppCompatActivity() {

    private lateinit var binding: ActivityGroupTransferOwnerBinding
    private var conversationId: Int = 0

    /**
     * One worker thread, so avatar downloads queued by bindMemberAvatar run only after the member
     * load that queued them finishes.
     */
    private val io = Executors.newSingleThreadExecutor()

    /**
     * One pickable member; avatarPath is null when neither avatar field holds non-blank text.
     */
    private data class Row(val userId: Int, val displayName: String, val avatarPath: String?)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityGroupTransferOwnerBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // A missing extra yields 0, which the check below treats like an invalid id.
        conversationId = intent.getIntExtra(EXTRA_CONVERSATION_ID, 0)
        if (conversationId <= 0) {
            finish()
            return
        }
        binding.toolbar.setNavigationOnClickListener { finish() }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so the list reflects membership changes made while another screen
        // was in front.
        loadMembers()
    }

    private fun loadMembers() {
        // Without a session token there is nothing to request, so the screen closes.
        val token = Session.token(this) ?: run {
            finish()
            return
        }
        io.execute {
            try {
                val me = Api.get("/v1/me", token).getAsJsonObject("user")
                // The caller's own id is read only to leave the caller out of the candidates; a
                // null id gives 0, which excludes no extra row.
                val myId = if (me.get("id").isJsonNull) 0 else me.get("id").asInt
                val data = Api.get("/v1/groups/$conversationId", token)
                // A response without a members array is treated as an empty group and shows the
                // no-other-member message.
                val memberArr = data.getAsJsonArray("members") ?: com.google.gson.JsonArray()
                val rows = memberArr.mapNotNull { el ->
                    val o = el.asJsonObject
                    val uid = o.get("userId")?.takeUnless { it.isJsonNull }?.asInt ?: 0
                    // Drops rows with a missing or non-positive id and the caller. For example,
                    // ids [5, 7, 0] with myId 5 keep only 7.
                    if (uid <= 0 || uid == myId) return@mapNotNull null
                    val nick = o.get("nickname")?.takeUnless { it.isJsonNull }?.asString?.trim().orEmpty()
                    val display = if (nick.isNotEmpty()) nick else getString(R.string.group_member_default_name)
                    // Tries avatarUrl first and falls back to avatar_url. For example, avatarUrl "
                    // " with avatar_url "a.png" gives "a.png", and two blank values give null.
                    val avatar = o.get("avatarUrl")?.takeUnless { it.isJsonNull }?.asString?.trim().orEmpty()
                        .ifBlank {
                            o.get("avatar_url")?.takeUnless { it.isJsonNull }?.asString?.trim().orEmpty()
                        }
                        .trim()
                        .ifEmpty { null }
                    Row(uid, display, avatar)
                }

                runOnUiThread {
                    // Clears rows from an earlier resume so repeated loads don't stack duplicates.
                    binding.memberContainer.removeAllViews()
                    // Converts dp to pixels. At density 2, the empty-state padding becomes 16px
                    // horizontally and 24px vertically.
                    val d = resources.displayMetrics.density
                    if (rows.isEmpty()) {
                        binding.memberContainer.addView(
                            TextView(this).apply {
                                text = getString(R.string.transfer_owner_no_other_member)
                                setTextColor(ContextCompat.getColor(this@GroupTransferOwnerActivity, R.color.text_secondary))
                                textSize = 14f
                                setPadding((8 * d).toInt(), (12 * d).toInt(), (8 * d).toInt(), (12 * d).toInt())
                            },
                        )
                        return@runOnUiThread
                    }
                    rows.forEach { r ->
                        val row = ItemGroupMemberBinding.inflate(layoutInflater, binding.memberContainer, false)
                        row.memberAvatar.strokeWidth = 0f
                        row.memberAvatar.shapeAppearanceModel = ShapeAppearanceModel.builder()
                            .setAllCorners(CornerFamily.ROUNDED, 8f * d)
                            .build()
                        row.memberNickname.text = r.displayName
                        // The shared member row layout has a menu button that this screen doesn't
                        // use; only a tap on the whole row acts.
                        row.btnMemberMore.visibility = View.GONE
                        bindMemberAvatar(row.memberAvatar, r.avatarPath)
                        row.root.isClickable = true
                        row.root.background = ContextCompat.getDrawable(this, android.R.drawable.list_selector_background)
                        // The token captured by this load is reused for the transfer request.
                        row.root.setOnClickListener { confirmTransfer(r.userId, r.displayName, token) }
                        binding.memberContainer.addView(row.root)
                    }
                }
            } catch (e: Exception) {
                runOnUiThread {
                    Toast.makeText(this, e.message, Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    /**
     * Sends nothing unless OK is pressed; Cancel just dismisses the dialog.
     */
    private fun confirmTransfer(newOwnerUserId: Int, displayName: String, token: String) {
        materialAlert()
            .setTitle(R.string.transfer_owner)
            .setMessage(getString(R.string.transfer_owner_confirm, displayName))
            .setPositiveButton(android.R.string.ok) { _, _ ->
                io.execute {
                    try {
                        val body = com.google.gson.JsonObject().apply {
                            addProperty("newOwnerUserId", newOwnerUserId)
                        }
                        // The response body is unused. Any thrown exception skips the success
                        // toast and leaves the screen open with the error message.
                        Api.post("/v1/groups/$conversationId/transfer-owner", body, token)
                        runOnUiThread {
                            Toast.makeText(this, R.string.transfer_owner_done, Toast.LENGTH_SHORT).show()
                            finish()
                        }
                    } catch (e: Exception) {
                        runOnUiThread {
                            Toast.makeText(this, e.message, Toast.LENGTH_LONG).show()
                        }
                    }
                }
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /**
     * Shows a tinted placeholder at once when there is no path. Otherwise it downloads and decodes
     * the image on the worker thread, and falls back to the same placeholder when decoding returns
     * null or the download throws.
     */
    private fun bindMemberAvatar(iv: ShapeableImageView, path: String?) {
        val tintPlace = ContextCompat.getColor(this, R.color.text_muted)
        iv.scaleType = ImageView.ScaleType.CENTER_CROP
        iv.setBackgroundResource(R.drawable.bg_inbox_avatar_square)
        if (path.isNullOrBlank()) {
            iv.setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.ic_tab_me))
            iv.imageTintList = ColorStateList.valueOf(tintPlace)
            return
        }
        // Clears the placeholder tint so a downloaded photo isn't drawn in the muted colour.
        iv.imageTintList = null
        io.execute {
            try {
                val raw = Api.getPublicBytes(path)
                val bmp = BitmapFactory.decodeByteArray(raw, 0, raw.size)
                runOnUiThread {
                    if (bmp != null) {
                        iv.setImageBitmap(bmp)
                        iv.imageTintList = null
                    } else {
                        iv.setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.ic_tab_me))
                        iv.imageTintList = ColorStateList.valueOf(tintPlace)
                    }
                }
            } catch (_: Exception) {
                runOnUiThread {
                    iv.setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.ic_tab_me))
                    iv.imageTintList = ColorStateList.valueOf(tintPlace)
                }
            }
        }
    }

    /**
     * Dialog builder themed with the app's alert dialog overlay.
     */
    private fun materialAlert(): MaterialAlertDialogBuilder =
        MaterialAlertDialogBuilder(this, R.style.ThemeOverlay_JalreDex_MaterialAlertDialog)

    companion object {
        // Intent extra key; callers must pass a positive conversation id or the screen closes
        // immediately.
        const val EXTRA_CONVERSATION_ID = "conversationId"
    }
}
