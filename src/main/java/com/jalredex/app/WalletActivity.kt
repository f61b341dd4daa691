/*
 * Shows the wallet balance and a list of ledger entries, both fetched in one request. The recharge
 * button posts to the server and reloads the wallet on success. Amounts arrive as integer cents
 * and are formatted by RedPacketFormat.yuanFromCents. Each ledger row is labelled by the sign of
 * its amount and shows the optional note and the formatted time. Requests run on a single-thread
 * executor, so the reload that follows a recharge always runs after the recharge has returned.
 */
package com.jalredex.app

import android.os.Bundle
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.jalredex.app.api.Api
import com.jalredex.app.databinding.ActivityWalletBinding
import java.util.concurrent.Executors

/** 钱包：余额、流水（红包收发）与充值。 */
class WalletActivity : ImeAwareAppCompatActivity() {
    private lateinit var binding: ActivityWalletBinding
    private val io = Executors.newSingleThreadExecutor()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val token = Session.token(this) ?: run {
            finish()
            return
        }
        binding = ActivityWalletBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.toolbar.setNavigationOnClickListener { finish() }
        binding.btnRecharge.setOnClickListener {
            // The button stays disabled until the recharge request returns, so it cannot be sent
            // twice.
            binding.btnRecharge.isEnabled = false
            io.execute {
                // Payment is the billing service's answer; it is shown as it comes.
                val msg = try {
                    // The request carries no amount, only an empty JSON object.
                    Api.post("/v1/wallet/recharge", JsonObject(), token)
                    null
                } catch (e: Exception) {
                    e.message
                }
                runOnUiThread {
                    binding.btnRecharge.isEnabled = true
                    Toast.makeText(this, msg ?: "充值成功", Toast.LENGTH_LONG).show()
                    if (msg == null) load(token)
                }
            }
        }
        load(token)
    }

    /** 1234 → "+12.34"，-5 → "-0.05". */
    private fun signedYuan(cents: Int): String =
        (if (cents < 0) "" else "+") + RedPacketFormat.yuanFromCents(cents)

    private fun load(token: String) {
        io.execute {
            try {
                val w = Api.get("/v1/wallet", token)
                // A missing balance shows as 0. A missing ledger shows the empty hint.
                val balance = w.get("balanceCents")?.asInt ?: 0
                val ledger = w.getAsJsonArray("ledger") ?: JsonArray()
                runOnUiThread {
                    // Results that arrive after the activity has closed are dropped.
                    if (isFinishing || isDestroyed) return@runOnUiThread
                    binding.balanceYuan.text = "¥${RedPacketFormat.yuanFromCents(balance)}"
                    // The list is rebuilt from scratch on every load, including the load after a
                    // recharge.
                    binding.ledgerContainer.removeAllViews()
                    if (ledger.size() == 0) {
                        binding.ledgerContainer.addView(StarRoadUi.emptyHint(this, "暂无流水"))
                        return@runOnUiThread
                    }
                    val primary = ContextCompat.getColor(this, R.color.text_primary)
                    val secondary = ContextCompat.getColor(this, R.color.text_secondary)
                    for ((i, el) in ledger.withIndex()) {
                        val o = el.asJsonObject
                        // A missing amount counts as 0, which is labelled as received and shown
                        // with a plus sign.
                        val cents = o.get("amountCents")?.asInt ?: 0
                        val note = o.get("note")?.takeIf { !it.isJsonNull }?.asString?.trim().orEmpty()
                        val at = o.get("createdAt")?.takeIf { !it.isJsonNull }?.asString.orEmpty()
                        val col = LinearLayout(this).apply {
                            orientation = LinearLayout.VERTICAL
                            addView(TextView(this@WalletActivity).apply {
                                // Zero and positive amounts read 领取红包 and negative ones 发出红包. For
                                // example, -500 with the note 生日 reads 发出红包：生日.
                                text = (if (cents < 0) "发出红包" else "领取红包") + if (note.isEmpty()) "" else "：$note"
                                textSize = 15f
                                setTextColor(primary)
                            })
                            addView(TextView(this@WalletActivity).apply {
                                text = TimeFormats.formatDetail(at)
                                textSize = 12f
                                setTextColor(secondary)
                            })
                        }
                        val row = LinearLayout(this).apply {
                            orientation = LinearLayout.HORIZONTAL
                            gravity = Gravity.CENTER_VERTICAL
                            // Zero width with weight 1 lets the text column fill the spare width,
                            // which keeps the amount at the right edge.
                            addView(col, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
                            addView(TextView(this@WalletActivity).apply {
                                text = signedYuan(cents)
                                textSize = 16f
                                setTextColor(primary)
                            })
                        }
                        binding.ledgerContainer.addView(StarRoadUi.wrapMenuRow(this, i, row))
                    }
                }
            } catch (e: Exception) {
                runOnUiThread { Toast.makeText(this, e.message, Toast.LENGTH_LONG).show() }
            }
        }
    }
}
