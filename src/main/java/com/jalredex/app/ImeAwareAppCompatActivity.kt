/*
 * Passes every touch to KeyboardUi.hideIfTouchOutsideFocusedEditText before normal dispatch, so
 * subclasses run that check even when a child view consumes the event.
 */
package com.jalredex.app

import android.view.MotionEvent
import androidx.appcompat.app.AppCompatActivity

/** 在 dispatch 阶段收键盘，点子视图也能生效 */
open class ImeAwareAppCompatActivity : AppCompatActivity() {
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        KeyboardUi.hideIfTouchOutsideFocusedEditText(this, ev)
        return super.dispatchTouchEvent(ev)
    }
}
