/*
 * Keeps form inputs clear of the on-screen keyboard and hides the keyboard when a tap lands
 * outside the focused text field. An inset listener sets each target's bottom padding to the
 * keyboard or system bar height and, while the keyboard is up, asks for the focused view to be
 * shown. Focus listeners then scroll the new field, or a submit button or anchor, into view with a
 * 24 dp margin below it. Touch handling hit-tests raw screen coordinates against the view tree to
 * decide whether to hide.
 */
package com.jalredex.app

import android.app.Activity
import android.graphics.Rect
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ScrollView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding
import androidx.core.widget.NestedScrollView
import kotlin.math.max

/** 输入框顶到键盘上方、以及点击空白处收起键盘的公共逻辑。 */
object KeyboardUi {

    /**
     * Does nothing if the input method service or the focus view is null; clearing focus after
     * hiding means the next tap on the field focuses it again.
     */
    fun hideIme(activity: Activity, focus: View? = activity.currentFocus) {
        val imm = activity.getSystemService(InputMethodManager::class.java) ?: return
        focus?.let {
            imm.hideSoftInputFromWindow(it.windowToken, 0)
            it.clearFocus()
        }
    }

    /**
     * Acts only on ACTION_DOWN and returns true only when it hid the keyboard. A tap on any
     * EditText, even another one, keeps the keyboard so focus can move between fields.
     */
    fun hideIfTouchOutsideFocusedEditText(activity: Activity, event: MotionEvent): Boolean {
        if (event.action != MotionEvent.ACTION_DOWN) return false
        val focused = activity.currentFocus as? EditText ?: return false
        val touched = findViewAt(activity, event.rawX, event.rawY)
        if (touched is EditText) return false
        if (!isTouchInsideView(focused, event)) {
            hideIme(activity, focused)
            return true
        }
        return false
    }

    /**
     * 表单滚动页：输入框尽量顶到键盘上方，指定输入框获得焦点时露出提交按钮。
     */
    fun wireScrollForm(
        scrollView: ScrollView,
        submitButton: View? = null,
        vararg revealSubmitWhenFocused: View
    ) {
        // Padding and field scrolling are installed first; the submit-button reveal is added on
        // top.
        installScrollAboveIme(scrollView)
        wireRevealSubmitOnFocus(scrollView, submitButton, *revealSubmitWhenFocused)
    }

    fun wireNestedScrollForm(
        scrollView: NestedScrollView,
        submitButton: View? = null,
        vararg revealSubmitWhenFocused: View
    ) {
        installNestedScrollAboveIme(scrollView)
        // Without a submit button only the inset and scroll behaviour is installed.
        submitButton ?: return
        fun revealSubmit() {
            scrollView.postDelayed({ ensureVisible(scrollView, submitButton) }, 120)
        }
        // setOnFocusChangeListener replaces any listener the field already had, so the calling
        // screen cannot keep its own.
        revealSubmitWhenFocused.forEach { field ->
            field.setOnFocusChangeListener { _, hasFocus ->
                if (hasFocus) revealSubmit()
            }
        }
    }

    private fun wireRevealSubmitOnFocus(
        scrollView: ScrollView,
        submitButton: View?,
        vararg revealSubmitWhenFocused: View
    ) {
        submitButton ?: return
        fun revealSubmit() {
            scrollView.postDelayed({ ensureVisible(scrollView, submitButton) }, 120)
        }
        revealSubmitWhenFocused.forEach { field ->
            field.setOnFocusChangeListener { _, hasFocus ->
                if (hasFocus) revealSubmit()
            }
        }
    }

    /**
     * Each call adds another global focus listener, so calling it twice on the same view scrolls
     * twice.
     */
    fun installScrollAboveIme(scrollView: ScrollView) {
        applyImeBottomPadding(scrollView) { focused -> focused?.let { scrollChildIntoView(scrollView, it) } }
        scrollView.viewTreeObserver.addOnGlobalFocusChangeListener { _, newFocus ->
            if (newFocus is EditText) {
                // Posted so the scroll runs after the focus change is handled, not inside the
                // callback.
                scrollView.post { scrollChildIntoView(scrollView, newFocus) }
            }
        }
    }

    fun installNestedScrollAboveIme(scrollView: NestedScrollView) {
        applyImeBottomPadding(scrollView) { focused -> focused?.let { scrollChildIntoView(scrollView, it) } }
        scrollView.viewTreeObserver.addOnGlobalFocusChangeListener { _, newFocus ->
            if (newFocus is EditText) {
                scrollView.post { scrollChildIntoView(scrollView, newFocus) }
            }
        }
    }

    /**
     * Used for containers that are not scroll views: it asks ancestors to show the whole focused
     * view, with no extra margin.
     */
    fun installImePadding(target: View) {
        applyImeBottomPadding(target) { focused ->
            focused?.requestRectangleOnScreen(Rect(0, 0, focused.width, focused.height), true)
        }
    }

    /**
     * Each pair is (field, anchor): focusing the field reveals the anchor plus 24 dp below it,
     * measured with the field's density.
     */
    fun wireRevealWhenFocused(vararg pairs: Pair<View, View>) {
        pairs.forEach { (field, anchor) ->
            field.setOnFocusChangeListener { _, hasFocus ->
                if (hasFocus) {
                    field.postDelayed({
                        anchor.requestRectangleOnScreen(
                            Rect(0, 0, anchor.width, anchor.height + extraScrollPx(field)),
                            true
                        )
                    }, 120)
                }
            }
        }
    }

    fun ensureVisible(scrollView: ScrollView, child: View) {
        scrollChildIntoView(scrollView, child)
    }

    fun ensureVisible(scrollView: NestedScrollView, child: View) {
        scrollChildIntoView(scrollView, child)
    }

    /**
     * The listener returns the insets unchanged, so child views still receive them.
     */
    private fun applyImeBottomPadding(target: View, onImeVisible: (View?) -> Unit) {
        ViewCompat.setOnApplyWindowInsetsListener(target) { v, insets ->
            val ime = insets.getInsets(WindowInsetsCompat.Type.ime())
            val sys = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            // For example, a keyboard of 800 px over a 48 px navigation bar gives 800 px of
            // padding; once the keyboard closes, the padding drops back to 48 px.
            val bottom = max(ime.bottom, sys.bottom)
            v.updatePadding(bottom = bottom)
            if (ime.bottom > 0) {
                // The focused view may be null if nothing inside the target has focus.
                onImeVisible(v.findFocus())
            }
            insets
        }
    }

    /**
     * 24 dp in pixels, truncated; at density 2.75 this is 66 px.
     */
    private fun extraScrollPx(view: View): Int = (24 * view.resources.displayMetrics.density).toInt()

    private fun scrollChildIntoView(scrollView: ScrollView, child: View) {
        // The rectangle uses the child's own coordinates and extends below it, so the margin under
        // the field is scrolled into view too. Passing true scrolls at once, without animation.
        child.requestRectangleOnScreen(
            Rect(0, 0, child.width, child.height + extraScrollPx(scrollView)),
            true
        )
    }

    private fun scrollChildIntoView(scrollView: NestedScrollView, child: View) {
        child.requestRectangleOnScreen(
            Rect(0, 0, child.width, child.height + extraScrollPx(scrollView)),
            true
        )
    }

    private fun isTouchInsideView(view: View, event: MotionEvent): Boolean {
        val loc = IntArray(2)
        view.getLocationOnScreen(loc)
        val x = event.rawX
        val y = event.rawY
        // Both edges count as inside, matching the check in findViewAt.
        return x >= loc[0] && x <= loc[0] + view.width && y >= loc[1] && y <= loc[1] + view.height
    }

    private fun findViewAt(activity: Activity, rawX: Float, rawY: Float): View? {
        // If the content view is missing, null comes back; null is not an EditText, so the caller
        // can still hide the keyboard.
        val content = activity.window.decorView.findViewById<View>(android.R.id.content) ?: return null
        return findViewAt(content, rawX, rawY)
    }

    // 从最上层的子 View 开始查找，返回包含触点的最深层可见 View
    private fun findViewAt(parent: View, rawX: Float, rawY: Float): View {
        if (parent is ViewGroup) {
            for (i in parent.childCount - 1 downTo 0) {
                val child = parent.getChildAt(i)
                if (child.visibility != View.VISIBLE) continue
                val loc = IntArray(2)
                child.getLocationOnScreen(loc)
                if (rawX >= loc[0] && rawX <= loc[0] + child.width &&
                    rawY >= loc[1] && rawY <= loc[1] + child.height
                ) {
                    return findViewAt(child, rawX, rawY)
                }
            }
        }
        // If no visible child contains the point, the parent itself is the deepest hit.
        return parent
    }
}
