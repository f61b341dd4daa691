/*
 * Drives the send-red-packet screen. bind wires the toolbar, the group-only rows and the send
 * button, and sendPacket reads the form, checks it, builds a JSON body and posts it on a
 * background thread. The amount field is read as yuan and turned into whole cents by yuanToCents
 * before it goes into the body. Results come back on the UI thread: success clears the button's
 * retry id and calls onSent, while failure re-enables the button and shows the error message.
 */
package com.jalredex.app

import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.gson.JsonObject
import com.jalredex.app.api.Api
import com.jalredex.app.databinding.ActivitySendRedPacketBinding
import java.util.UUID
import java.util.concurrent.Executors
import kotlin.math.roundToInt

object SendRedPacketController {

    /**
     * Shared by every screen this object binds, so sends run one at a time in the order they were
     * tapped.
     */
    private val io = Executors.newSingleThreadExecutor()

    fun bind(
        activity: AppCompatActivity,
        binding: ActivitySendRedPacketBinding,
        conversationId: Int,
        isGroup: Boolean,
        onClose: () -> Unit,
        onSent: (JsonObject) -> Unit,
    ) {
        binding.toolbar.setNavigationOnClickListener { onClose() }

        // The mode and count rows are only ever made visible here; for a one-to-one chat they keep
        // the layout's own visibility.
        if (isGroup) {
            binding.groupModeRow.visibility = View.VISIBLE
            binding.countRow.visibility = View.VISIBLE
        }

        binding.amountLabel.text = activity.getString(R.string.red_packet_amount_yuan)

        binding.btnSendPacket.setOnClickListener {
            sendPacket(activity, binding, conversationId, isGroup, onSent)
        }

        KeyboardUi.wireNestedScrollForm(
            binding.sendRedPacketScroll,
            binding.btnSendPacket,
            binding.inputAmount,
            binding.inputCount,
            binding.inputGreeting,
        )
    }

    /**
     * Returns null for empty, unparseable, zero or negative text. A comma is taken as the decimal
     * point, so "12,5" becomes 12.5 and then 1250 cents.
     */
    private fun yuanToCents(text: String): Int? {
        val t = text.trim().replace(",", ".")
        if (t.isEmpty()) return null
        val d = t.toDoubleOrNull() ?: return null
        if (d <= 0) return null
        return (d * 100).roundToInt()
    }

    private fun sendPacket(
        activity: AppCompatActivity,
        binding: ActivitySendRedPacketBinding,
        conversationId: Int,
        isGroup: Boolean,
        onSent: (JsonObject) -> Unit,
    ) {
        // Without a stored token the tap does nothing.
        val token = Session.token(activity) ?: return
        val greeting = binding.inputGreeting.text?.toString()?.trim().orEmpty()
            .ifEmpty { activity.getString(R.string.red_packet_greeting_default) }
        // A failed send keeps its id on the button for the next tap, so a retry after a lost reply
        // is the same send and the server drops the duplicate; a send that succeeds clears it.
        val clientMsgId = binding.btnSendPacket.tag as? String ?: UUID.randomUUID().toString()
        // The id is stored before validation, so a tap rejected for bad input keeps the same id
        // for the corrected retry.
        binding.btnSendPacket.tag = clientMsgId
        val body = JsonObject().apply {
            addProperty("conversationId", conversationId)
            addProperty("greeting", greeting)
            addProperty("clientMsgId", clientMsgId)
        }
        if (isGroup) {
            // Blank or non-numeric input becomes 0, which the 1..100 range check then rejects.
            val count = binding.inputCount.text?.toString()?.trim()?.toIntOrNull() ?: 0
            if (count !in 1..100) {
                Toast.makeText(activity, R.string.red_packet_count_invalid, Toast.LENGTH_SHORT).show()
                return
            }
            body.addProperty("count", count)
            val lucky = binding.modeLucky.isChecked
            val cents = yuanToCents(binding.inputAmount.text?.toString().orEmpty())
                ?: run {
                    Toast.makeText(activity, R.string.red_packet_amount_invalid, Toast.LENGTH_SHORT).show()
                    return
                }
            // In lucky mode the entered amount is the whole pot. In equal mode it is each share,
            // so 5.00 yuan for 10 people sends perPersonCents 500 and totalCents 5000.
            if (lucky) {
                body.addProperty("mode", "group_lucky")
                body.addProperty("totalCents", cents)
            } else {
                body.addProperty("mode", "group_equal")
                body.addProperty("perPersonCents", cents)
                body.addProperty("totalCents", cents * count)
            }
        } else {
            val cents = yuanToCents(binding.inputAmount.text?.toString().orEmpty())
                ?: run {
                    Toast.makeText(activity, R.string.red_packet_amount_invalid, Toast.LENGTH_SHORT).show()
                    return
                }
            body.addProperty("mode", "direct")
            body.addProperty("totalCents", cents)
            // A direct packet always has exactly one share.
            body.addProperty("count", 1)
        }
        // The button is disabled only once the input has passed every check; the success path
        // leaves it disabled and hands the response to onSent.
        binding.btnSendPacket.isEnabled = false
        io.execute {
            try {
                val resp = Api.post("/v1/red-packets/send", body, token)
                activity.runOnUiThread {
                    binding.btnSendPacket.tag = null
                    Toast.makeText(activity, R.string.red_packet_send_ok, Toast.LENGTH_SHORT).show()
                    onSent(resp)
                }
            } catch (e: Exception) {
                activity.runOnUiThread {
                    binding.btnSendPacket.isEnabled = true
                    Toast.makeText(activity, e.message, Toast.LENGTH_LONG).show()
                }
            }
        }
    }
}
