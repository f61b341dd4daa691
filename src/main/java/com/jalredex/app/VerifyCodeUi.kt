package com.jalredex.app

import android.os.CountDownTimer

import com.google.android.material.button.MaterialButton

/** 「获取验证码」按钮：发送成功后倒计时 60 秒，期间按钮不可用。 */
object VerifyCodeUi {
    private const val COOLDOWN_SEC = 60

    /**
     * A click calls [onActivated] unless a countdown runs; the caller calls the given onSuccess only
     * after the code was sent, which starts the countdown.
     */
    fun bindSendButton(
        button: MaterialButton,
        textIdle: () -> String,
        textCooldown: (Int) -> String,
        onActivated: (onSuccess: () -> Unit) -> Unit,
    ) {
        button.text = textIdle()
        val onSuccess: () -> Unit = {
            button.isEnabled = false
            button.text = textCooldown(COOLDOWN_SEC)
            object : CountDownTimer(COOLDOWN_SEC * 1000L, 1000L) {
                override fun onTick(millisUntilFinished: Long) {
                    // Rounds up, so the first tick still shows 60 and the last one 1.
                    button.text = textCooldown(((millisUntilFinished + 999) / 1000).toInt())
                }

                override fun onFinish() {
                    button.isEnabled = true
                    button.text = textIdle()
                }
            }.start()
        }
        // The button is disabled exactly while a countdown runs; performClick still reaches here then.
        button.setOnClickListener {
            if (button.isEnabled) onActivated(onSuccess)
        }
    }
}
