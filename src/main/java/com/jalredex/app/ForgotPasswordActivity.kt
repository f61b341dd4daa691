/*
 * Drives a password reset screen in two network steps: sending a reset code to the entered email,
 * then submitting that code with a new password. Both requests run on one single-thread executor,
 * off the main thread, and each result or error is posted back with runOnUiThread before views or
 * toasts are touched. VerifyCodeUi.bindSendButton drives the send button's idle and countdown
 * text, and the code request calls its onSuccess callback only after a reply arrives without an
 * exception. A completed reset closes the screen, and onDestroy shuts the executor down.
 */
package com.jalredex.app

import android.os.Bundle
import android.view.View
import android.widget.Toast
import com.google.gson.JsonObject
import com.jalredex.app.api.Api
import com.jalredex.app.databinding.ActivityForgotPasswordBinding
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class ForgotPasswordActivity : ImeAwareAppCompatActivity() {
  private lateinit var binding: ActivityForgotPasswordBinding
  /**
   * Single-threaded, so a second tap queues behind the first request instead of running alongside
   * it.
   */
  private val io: ExecutorService = Executors.newSingleThreadExecutor()

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    binding = ActivityForgotPasswordBinding.inflate(layoutInflater)
    setContentView(binding.root)

    KeyboardUi.wireScrollForm(
      binding.formScroll,
      binding.btnResetPassword,
      binding.resetToken,
      binding.password,
      binding.password2
    )

    binding.btnBackLogin.setOnClickListener { finish() }

    VerifyCodeUi.bindSendButton(
      binding.btnRequestVerifyCode,
      textIdle = { getString(R.string.get_verify_code) },
      textCooldown = { remainSec -> getString(R.string.verify_code_countdown_sec, remainSec) },
      onActivated = { onSuccess ->
        val email = binding.email.text?.toString()?.trim().orEmpty()
        if (email.isEmpty()) {
          Toast.makeText(this, R.string.enter_email_before_verify, Toast.LENGTH_SHORT).show()
          // This returns only from the lambda; with no email nothing is sent and onSuccess is not
          // called.
          return@bindSendButton
        }
        io.execute {
          try {
            val body = JsonObject().apply { addProperty("email", email) }
            val res = Api.post("/v1/auth/send-reset-code", body, null)
            // Read on the worker thread; when the field is absent, get returns null and the token
            // field is left alone.
            val devTok = res.get("_devResetToken")?.asString
            runOnUiThread {
              // Falls back to a local string when the reply carries no message field.
              val msg = res.get("message")?.asString ?: getString(R.string.verify_code_sent_toast)
              // When the server returns a development token, fill it in directly
              if (!devTok.isNullOrBlank()) {
                binding.resetToken.setText(devTok)
                Toast.makeText(this, R.string.reset_code_filled_dev, Toast.LENGTH_SHORT).show()
              } else {
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
              }
              // Reached from both branches but never from the catch below, so a failed request
              // does not report success to the button.
              onSuccess()
            }
          } catch (e: Exception) {
            runOnUiThread {
              Toast.makeText(this, e.message, Toast.LENGTH_LONG).show()
            }
          }
        }
      }
    )

    binding.btnResetPassword.setOnClickListener {
      val email = binding.email.text?.toString()?.trim().orEmpty()
      val token = binding.resetToken.text?.toString()?.trim().orEmpty()
      // Passwords are not trimmed, unlike email and token, so they are compared and sent exactly
      // as typed.
      val password = binding.password.text?.toString().orEmpty()
      val password2 = binding.password2.text?.toString().orEmpty()
      if (token.isEmpty()) {
        Toast.makeText(this, R.string.verify_code_required_toast, Toast.LENGTH_SHORT).show()
        return@setOnClickListener
      }
      // Only equality is checked here; for example "abc" and "abc " differ and stop at this line.
      if (password != password2) { Toast.makeText(this, R.string.password_mismatch, Toast.LENGTH_SHORT).show(); return@setOnClickListener }
      io.execute {
        try {
          val body = JsonObject().apply {
            addProperty("email", email)
            addProperty("token", token)
            addProperty("newPassword", password)
          }
          // The reply is ignored; getting past this call without an exception counts as success.
          Api.post("/v1/auth/reset-password", body, null)
          runOnUiThread {
            Toast.makeText(this, R.string.reset_password_ok, Toast.LENGTH_LONG).show()
            finish()
          }
        } catch (e: Exception) {
          runOnUiThread { Toast.makeText(this, e.message, Toast.LENGTH_LONG).show() }
        }
      }
    }
  }

  override fun onDestroy() {
    // The worker thread ends with the screen.
    io.shutdown()
    super.onDestroy()
  }
}
