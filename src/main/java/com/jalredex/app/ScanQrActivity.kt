/*
 * Opens a portrait QR scanner at once and reads the scanned text as a JSON card of type user with
 * a userId. It then sends a friend request to that user through FriendsActivity's shared helper.
 * The activity finishes in every case: on cancel, on an unreadable or invalid card, and after the
 * request's result, whether the request succeeded or failed.
 */
package com.jalredex.app

import android.os.Bundle
import android.widget.Toast
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions

/** 扫描名片二维码（[ProfileActivity] 展示的 qr-card JSON），向其用户发送好友请求。 */
class ScanQrActivity : ImeAwareAppCompatActivity() {

    /**
     * The launcher is registered as a field, before onCreate, as the result API requires, so a
     * result delivered after recreation still reaches onScanned.
     */
    private val scan = registerForActivityResult(ScanContract()) { result -> onScanned(result.contents) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (Session.token(this) == null) {
            finish()
            return
        }
        // After recreation the scan that is already running delivers its result here.
        if (savedInstanceState == null) {
            scan.launch(
                ScanOptions()
                    .setCaptureActivity(PortraitQrCaptureActivity::class.java)
                    .setDesiredBarcodeFormats(ScanOptions.QR_CODE)
                    .setOrientationLocked(true)
                    .setBeepEnabled(false)
                    .setPrompt(""),
            )
        }
    }

    private fun onScanned(text: String?) {
        // Null means the scan was cancelled.
        if (text == null) {
            finish()
            return
        }
        val userId = try {
            val o = JsonParser.parseString(text).asJsonObject
            // Any other type, a missing userId, or text that is not a JSON object gives null;
            // parse errors are caught below.
            if (o.get("type")?.asString == "user") o.get("userId")?.asInt else null
        } catch (_: Exception) {
            null
        }
        if (userId == null || !UserDisplay.isValidPublicUserId(userId)) {
            Toast.makeText(this, "不是有效的名片二维码", Toast.LENGTH_LONG).show()
            finish()
            return
        }
        // finish runs for both outcomes, after sendFriendRequest has shown its toast.
        FriendsActivity.sendFriendRequest(this, JsonObject().apply { addProperty("toUserId", userId) }) { finish() }
    }
}
