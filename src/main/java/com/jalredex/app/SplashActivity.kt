/*
 * Shows an animated launch screen and then leaves it for the main shell or the login screen. The
 * logo fades in and grows from 82% to full size with a slight overshoot. When that ends, the title
 * and tagline fade in and the logo pulses once. A fixed 2450 ms timer, which does not wait for the
 * animations, calls goNext. goNext picks the next screen by whether a session token exists, then
 * finishes this activity. Back presses are swallowed the whole time.
 */
package com.jalredex.app

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.OvershootInterpolator
import androidx.activity.OnBackPressedCallback
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import com.jalredex.app.databinding.ActivitySplashBinding

class SplashActivity : ImeAwareAppCompatActivity() {
  private lateinit var binding: ActivitySplashBinding
  /**
   * Set on the first goNext call so any later call returns without starting a second activity.
   */
  private var navigated = false

  override fun onCreate(savedInstanceState: Bundle?) {
    // Install the system splash screen before the activity is created.
    installSplashScreen()
    super.onCreate(savedInstanceState)
    binding = ActivitySplashBinding.inflate(layoutInflater)
    setContentView(binding.root)
    // An enabled callback that does nothing consumes Back, so the user cannot leave before
    // navigation happens.
    onBackPressedDispatcher.addCallback(
      this,
      object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() = Unit
      },
    )

    val logo = binding.splashLogo
    val title = binding.splashTitle
    val tagline = binding.splashTagline

    // These starting values match the animators' from-values, so the first frame never shows the
    // logo at full size or the text visible.
    logo.alpha = 0f
    logo.scaleX = 0.82f
    logo.scaleY = 0.82f
    title.alpha = 0f
    tagline.alpha = 0f

    val logoIn =
      AnimatorSet().apply {
        playTogether(
          ObjectAnimator.ofFloat(logo, View.ALPHA, 0f, 1f),
          ObjectAnimator.ofFloat(logo, View.SCALE_X, 0.82f, 1f),
          ObjectAnimator.ofFloat(logo, View.SCALE_Y, 0.82f, 1f),
        )
        duration = 720
        // A tension of 1.15 lets the scale pass slightly above 1 before it settles, which gives a
        // small bounce.
        interpolator = OvershootInterpolator(1.15f)
      }

    val textIn =
      AnimatorSet().apply {
        playTogether(
          ObjectAnimator.ofFloat(title, View.ALPHA, 0f, 1f),
          ObjectAnimator.ofFloat(tagline, View.ALPHA, 0f, 0.92f),
        )
        duration = 520
        // The delay counts from textIn.start(), which runs when logoIn ends, so the text begins at
        // about 720 + 280 = 1000 ms.
        startDelay = 280
        interpolator = AccelerateDecelerateInterpolator()
      }

    val gentlePulse =
      AnimatorSet().apply {
        val up =
          AnimatorSet().apply {
            playTogether(
              ObjectAnimator.ofFloat(logo, View.SCALE_X, 1f, 1.045f),
              ObjectAnimator.ofFloat(logo, View.SCALE_Y, 1f, 1.045f),
            )
            duration = 700
            interpolator = AccelerateDecelerateInterpolator()
          }
        val down =
          AnimatorSet().apply {
            playTogether(
              ObjectAnimator.ofFloat(logo, View.SCALE_X, 1.045f, 1f),
              ObjectAnimator.ofFloat(logo, View.SCALE_Y, 1.045f, 1f),
            )
            duration = 600
            interpolator = AccelerateDecelerateInterpolator()
          }
        // The pulse lasts 700 + 600 = 1300 ms and ends back at scale 1. Starting at 720 ms, it
        // finishes near 2020 ms, before the 2450 ms navigation.
        playSequentially(up, down)
      }

    logoIn.addListener(
      object : AnimatorListenerAdapter() {
        override fun onAnimationEnd(animation: Animator) {
          textIn.start()
          gentlePulse.start()
        }
      },
    )
    logoIn.start()

    // The delay is posted on the root view's queue, so it runs on the main thread.
    binding.root.postDelayed(
      {
        goNext()
      },
      2450L,
    )
  }

  private fun goNext() {
    if (navigated) return
    navigated = true
    val next =
      if (Session.token(this) != null) {
        MainShellActivity::class.java
      } else {
        LoginActivity::class.java
      }
    startActivity(Intent(this, next))
    // Finishing removes the splash from the back stack, so Back from the next screen does not
    // return here.
    finish()
    // The fade applies to the transition that startActivity and finish just began, so it has to
    // come after both.
    @Suppress("DEPRECATION")
    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
  }
}
