/*
 * Shows a full-screen dialog for opening one red packet and reports the claimed amount inside it.
 * show builds the dialog and then does two things on a shared background executor: it first checks
 * whether the current user already holds a claim, and it sends the open request when the button is
 * tapped. Both paths hand their results back to the UI thread and into showClaimed, which swaps
 * the button for the amount. Only a fresh claim from the open request starts the coin rain; an
 * existing claim found by the check, or one reported as already claimed, is shown without it.
 */
package com.jalredex.app

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.gson.JsonObject
import com.jalredex.app.api.Api
import java.util.concurrent.Executors

object RedPacketOpenUi {
    /**
     * One thread shared by every dialog, so the status check and any open requests run one after
     * another in submission order, never at the same time.
     */
    private val io = Executors.newSingleThreadExecutor()

    fun show(
        activity: AppCompatActivity,
        packetId: Int,
        titleLine: String,
        greeting: String,
    ) {
        // Without a session token no dialog is shown and no request is made.
        val token = Session.token(activity) ?: return
        val dialog = Dialog(activity, R.style.Theme_JalreDex_RedPacketDialog)
        val content = LayoutInflater.from(activity).inflate(R.layout.dialog_open_red_packet, null, false)
        dialog.setContentView(content)
        dialog.setCancelable(true)
        // The window fills the whole screen with a transparent background, so the layout's scrim
        // covers everything and taps outside the card reach the scrim's dismiss listener.
        dialog.window?.apply {
            setLayout(
                android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                android.view.ViewGroup.LayoutParams.MATCH_PARENT,
            )
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            setGravity(Gravity.CENTER)
        }
        val btn = content.findViewById<TextView>(R.id.btnOpenPacket)
        val resultTv = content.findViewById<TextView>(R.id.openResult)
        val resultHint = content.findViewById<TextView>(R.id.openResultHint)
        content.findViewById<TextView>(R.id.openTitle).text = titleLine
        content.findViewById<TextView>(R.id.openGreeting).text = greeting
        content.findViewById<View>(R.id.openPacketScrim).setOnClickListener { dialog.dismiss() }
        // Consumes taps on the card so they are not passed through to the scrim, which would
        // dismiss the dialog.
        content.findViewById<View>(R.id.openPacketCard).setOnClickListener { /* swallow */ }
        content.findViewById<View>(R.id.btnClosePacket).setOnClickListener { dialog.dismiss() }

        // If the check fails, or the user has no claim on this packet, the dialog stays on the
        // open button; errors here are ignored.
        io.execute {
            try {
                val myClaim = Api.get("/v1/red-packets/$packetId", token).get("myClaimCents")
                if (myClaim != null && !myClaim.isJsonNull) {
                    activity.runOnUiThread {
                        showClaimed(btn, resultTv, resultHint, activity, content, myClaim.asInt, false)
                    }
                }
            } catch (_: Exception) {
            }
        }

        btn.setOnClickListener {
            // Disabled before the request so repeated taps cannot send a second open; it is
            // re-enabled only when the request fails.
            btn.isEnabled = false
            io.execute {
                try {
                    val res = Api.post("/v1/red-packets/$packetId/open", JsonObject(), token)
                    // A missing amount shows as 0. When the server reports alreadyClaimed true,
                    // the amount is shown without the coin rain.
                    val cents = res.get("amountCents")?.asInt ?: 0
                    val already = res.get("alreadyClaimed")?.asBoolean == true
                    activity.runOnUiThread {
                        showClaimed(btn, resultTv, resultHint, activity, content, cents, !already)
                    }
                } catch (e: Exception) {
                    activity.runOnUiThread {
                        btn.isEnabled = true
                        Toast.makeText(activity, e.message, Toast.LENGTH_LONG).show()
                    }
                }
            }
        }

        dialog.show()
        // Started after show so the card animates once the dialog is on screen.
        content.findViewById<View>(R.id.openPacketCard).startAnimation(
            AnimationUtils.loadAnimation(activity, R.anim.red_packet_dialog_enter),
        )
    }

    private fun showClaimed(
        btn: TextView,
        resultTv: TextView,
        resultHint: TextView,
        activity: AppCompatActivity,
        content: View,
        cents: Int,
        celebrate: Boolean,
    ) {
        // Removing the button means no further open request can be sent from this dialog.
        btn.visibility = View.GONE
        resultTv.visibility = View.VISIBLE
        resultHint.visibility = View.VISIBLE
        resultTv.text = activity.getString(R.string.red_packet_opened_amount, RedPacketFormat.yuanFromCents(cents))
        if (celebrate) {
            // The dialog's layout root must be a ViewGroup for this cast to succeed.
            RedPacketCoinRainView.attach(content as android.view.ViewGroup)
        }
    }
}
