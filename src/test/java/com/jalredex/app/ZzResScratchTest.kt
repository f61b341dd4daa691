package com.jalredex.app

import android.app.Application
import android.app.Dialog
import android.view.LayoutInflater
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.ContextThemeWrapper
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// Scratch check by RES, deleted after the run.
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ZzResScratchTest {
    @Test
    fun splashAndLoginStart() {
        val sp = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        assertNotNull(sp.findViewById<View>(R.id.splash_logo))
        println("SPLASH OK")
        val pq = Robolectric.buildActivity(PortraitQrCaptureActivity::class.java).setup().get()
        assertNotNull(pq.findViewById<View>(R.id.zxing_barcode_scanner))
        println("QR OK")
        val lc = Robolectric.buildActivity(LoginActivity::class.java).create().get()
        assertNotNull(lc.findViewById<View>(R.id.btnLogin))
        println("LOGIN CREATE OK")
        val lg = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        println("LOGIN SETUP OK")
    }

    @Test
    fun everyBindingInflates() {
        val act = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        act.setTheme(R.style.Theme_JalreDex)
        val inf = LayoutInflater.from(ContextThemeWrapper(act, R.style.Theme_JalreDex))
        val parent = FrameLayout(act)
        val names = java.io.File("src/main/java/com/jalredex/app/databinding").list()!!
            .filter { it.endsWith("Binding.java") }.map { it.removeSuffix(".java") }.sorted()
        val failures = mutableListOf<String>()
        for (n in names) {
            try {
                val c = Class.forName("com.jalredex.app.databinding.$n")
                val m = c.getMethod("inflate", LayoutInflater::class.java, android.view.ViewGroup::class.java, Boolean::class.javaPrimitiveType)
                assertNotNull(m.invoke(null, inf, parent, false))
            } catch (e: Throwable) {
                val cause = (e as? java.lang.reflect.InvocationTargetException)?.targetException ?: e
                failures += "$n: $cause"
            }
        }
        for (l in listOf(R.layout.activity_qr_capture, R.layout.item_at_member_row)) {
            try { inf.inflate(l, parent, false) } catch (e: Throwable) { failures += "layout $l: $e" }
        }
        println("BINDINGS ${names.size}")
        failures.forEach { println("FAIL $it") }
        assertEquals(emptyList<String>(), failures)

        val tb = inf.inflate(R.layout.fragment_messages, parent, false).findViewById<MaterialToolbar>(R.id.toolbar)
        tb.inflateMenu(R.menu.menu_messages)
        assertNotNull(tb.menu.findItem(R.id.action_filter_conv).actionView as androidx.appcompat.widget.SearchView)
        assertNotNull(tb.findViewById<View>(R.id.toolbarInlineTitle))
        val nav = inf.inflate(R.layout.activity_main_shell, parent, false).findViewById<BottomNavigationView>(R.id.bottomNav)
        assertEquals(4, nav.menu.size())
        nav.getOrCreateBadge(R.id.nav_contacts).number = 3
        AnimationUtils.loadAnimation(act, R.anim.popup_enter)
        AnimationUtils.loadAnimation(act, R.anim.red_packet_dialog_enter)
        val d = Dialog(act, R.style.Theme_JalreDex_RedPacketDialog)
        d.setContentView(LayoutInflater.from(act).inflate(R.layout.dialog_open_red_packet, null, false))
        d.show()
        MaterialAlertDialogBuilder(act, R.style.ThemeOverlay_JalreDex_MaterialAlertDialog).setTitle("x").create().show()
        for (id in listOf(R.drawable.bg_btn_hermes_capsule, R.drawable.ic_logo, R.drawable.ic_tab_me, R.drawable.bg_input_field)) {
            assertNotNull(act.getDrawable(id))
        }
    }
}
