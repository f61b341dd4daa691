package com.jalredex.app

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer

/**
 * The start command (README), not a test of the suite: starts ShejiaoApp and the launcher activity
 * under Robolectric against the server at -Djalredex.baseUrl, lets the splash run, and prints the
 * screen it reaches.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
  @Test
  fun start() {
    val app = RuntimeEnvironment.getApplication()
    val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    val splash = Robolectric.buildActivity(Class.forName(launch.component!!.className).asSubclass(Activity::class.java), launch).setup().get()
    println("Started ${app.javaClass.simpleName}, then ${splash.javaClass.simpleName}, server ${System.getProperty("jalredex.baseUrl")}")
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500))
    val next = shadowOf(splash).nextStartedActivity
    // Frames now run only as the clock moves: the login logo pulses forever.
    ShadowChoreographer.setPaused(true)
    val screen = Robolectric.buildActivity(Class.forName(next.component!!.className).asSubclass(Activity::class.java), next).setup().get()
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
    println("Reached ${screen.javaClass.simpleName}:")
    fun dump(v: View) {
      if (v.visibility != View.VISIBLE) return
      if (v is TextView) (v.text?.takeIf { it.isNotBlank() } ?: (v as? EditText)?.hint)?.let { println("  $it") }
      if (v is ViewGroup) for (i in 0 until v.childCount) dump(v.getChildAt(i))
    }
    dump(screen.window.decorView)
  }
}
