/*
 * Builds menu-screen views in code and styles existing ones. A shared layout-params helper gives
 * every built row full width and a 10dp bottom gap. A ten-drawable palette colors rows by their
 * index. The header, empty-hint, action-row and wrapper builders all reuse those params. Button
 * stylers, a card dialog and toolbar helpers act on views the caller already has. The object holds
 * no state beyond the fixed drawable array, so its functions can be called in any order.
 */
package com.jalredex.app

import android.app.Dialog
import android.content.Context
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.ActionMenuView
import androidx.appcompat.widget.SearchView
import androidx.core.content.ContextCompat
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder

/**
 * 星道风格的轻量组件工厂。
 */
object StarRoadUi {

    /**
     * Row backgrounds chosen by menuRowBackground; adding or removing entries shifts which color
     * each index gets.
     */
    private val MENU_ROWS = intArrayOf(
        R.drawable.bg_menu_row_teal,
        R.drawable.bg_menu_row_indigo,
        R.drawable.bg_menu_row_violet,
        R.drawable.bg_menu_row_amber,
        R.drawable.bg_menu_row_blue,
        R.drawable.bg_menu_row_green,
        R.drawable.bg_menu_row_orange,
        R.drawable.bg_menu_row_pink,
        R.drawable.bg_menu_row_slate,
        R.drawable.bg_menu_row_cyan,
    )

    /** 菜单行统一间距与布局 */
    fun menuRowLayoutParams(context: Context): LinearLayout.LayoutParams {
        // 10dp becomes pixels by multiplying by density and truncating; for example, density 2.75
        // gives 27px.
        val gap = (10 * context.resources.displayMetrics.density).toInt()
        return LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT,
        ).apply { bottomMargin = gap }
    }

    /** 按序号循环取背景（负序号也落在范围内） */
    fun menuRowBackground(index: Int): Int = MENU_ROWS[index.mod(MENU_ROWS.size)]

    /** 统一分组标题 */
    fun sectionHeader(context: Context, text: CharSequence): TextView {
        val d = context.resources.displayMetrics.density
        val padH = (12 * d).toInt()
        val padV = (8 * d).toInt()
        return TextView(context).apply {
            this.text = text
            textSize = 13f
            typeface = Typeface.DEFAULT_BOLD
            setTextColor(ContextCompat.getColor(context, R.color.text_primary))
            // Top padding is doubled, so at density 2 the header gets 32px above its text and 16px
            // below.
            setPadding(padH, padV * 2, padH, padV)
            setBackgroundResource(R.drawable.bg_section_header_cosmic)
            // Starts from the shared row params to keep the 10dp bottom gap, then adds a 4dp top
            // margin to set the header apart from the row before it.
            layoutParams = menuRowLayoutParams(context).apply {
                topMargin = (4 * d).toInt()
            }
        }
    }

    /**
     * Builds a muted placeholder row for an empty section. Its top padding is half the other
     * sides: at density 2, that is 14px on top and 28px elsewhere.
     */
    fun emptyHint(context: Context, text: CharSequence): TextView {
        val d = context.resources.displayMetrics.density
        val pad = (14 * d).toInt()
        return TextView(context).apply {
            this.text = text
            textSize = 13f
            setTextColor(ContextCompat.getColor(context, R.color.text_muted))
            setPadding(pad, pad / 2, pad, pad)
            layoutParams = menuRowLayoutParams(context)
        }
    }

    /**
     * 构建菜单入口卡片（title + 可选 subtitle）
     */
    fun menuActionRow(
        context: Context,
        index: Int,
        title: CharSequence,
        subtitle: CharSequence? = null,
        onClick: () -> Unit,
    ): LinearLayout {
        val d = context.resources.displayMetrics.density
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            minimumHeight = (56 * d).toInt()
            gravity = Gravity.CENTER_VERTICAL
            setBackgroundResource(menuRowBackground(index))
            // The selector is drawn as foreground because the colored background above takes the
            // background slot; this keeps press feedback visible over it.
            foreground = ContextCompat.getDrawable(
                context,
                android.R.drawable.list_selector_background,
            )
            // Makes the row reachable by focus navigation as well as by touch.
            isClickable = true
            isFocusable = true
            setPadding(
                (16 * d).toInt(),
                (14 * d).toInt(),
                (16 * d).toInt(),
                (14 * d).toInt(),
            )
            layoutParams = menuRowLayoutParams(context)
            setOnClickListener { onClick() }
            addView(
                TextView(context).apply {
                    text = title
                    textSize = 16f
                    typeface = Typeface.DEFAULT_BOLD
                    setTextColor(ContextCompat.getColor(context, R.color.text_primary))
                },
            )
            // The subtitle view is added only for non-whitespace text, so a null or blank subtitle
            // gives a single-line row that still keeps its 56dp minimum height.
            if (!subtitle.isNullOrBlank()) {
                addView(
                    TextView(context).apply {
                        text = subtitle
                        textSize = 12f
                        setPadding(0, (4 * d).toInt(), 0, 0)
                        setTextColor(ContextCompat.getColor(context, R.color.text_secondary))
                    },
                )
            }
        }
    }

    /** 包装已构建的内容 View 为菜单卡片。 */
    fun wrapMenuRow(context: Context, index: Int, inner: LinearLayout): LinearLayout {
        val d = context.resources.displayMetrics.density
        val pad = (12 * d).toInt()
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundResource(menuRowBackground(index))
            setPadding(pad, pad, pad, pad)
            layoutParams = menuRowLayoutParams(context)
            // inner gets fresh MATCH_PARENT/WRAP_CONTENT params, replacing any it had. It must not
            // already have a parent, or addView throws.
            addView(
                inner,
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                ),
            )
        }
    }

    /** Hermes 主色胶囊按钮 */
    fun styleHermesCapsule(btn: MaterialButton, compact: Boolean = false) {
        btn.setBackgroundResource(R.drawable.bg_btn_hermes_capsule)
        // Clears the theme tint so the capsule drawable shows its own colors instead of being
        // recolored.
        btn.backgroundTintList = null
        btn.setTextColor(ContextCompat.getColor(btn.context, R.color.hermes_on_orange))
        btn.iconTint = ContextCompat.getColorStateList(btn.context, R.color.hermes_on_orange)
        btn.isAllCaps = false
        // A 999dp radius is far larger than any button height, so the corners are always fully
        // round.
        btn.cornerRadius = (999 * btn.resources.displayMetrics.density).toInt()
        // Compact mode lets the button shrink to its content and sets 14dp side padding while
        // keeping the existing vertical padding.
        if (compact) {
            btn.textSize = 13f
            // Both the TextView minHeight and the View minimumHeight are cleared, since either one
            // alone can hold the button taller.
            btn.minHeight = 0
            btn.minimumHeight = 0
            val hPad = (14 * btn.resources.displayMetrics.density).toInt()
            btn.setPadding(hPad, btn.paddingTop, hPad, btn.paddingBottom)
        }
    }

    /**
     * Accept buttons use the compact capsule, including its 14dp side padding.
     */
    fun styleAcceptButton(btn: MaterialButton) = styleHermesCapsule(btn, compact = true)

    /**
     * Reject buttons use the slate row drawable with the same zero minimum heights as compact
     * mode, but their padding is left unchanged.
     */
    fun styleRejectButton(btn: MaterialButton) {
        btn.setBackgroundResource(R.drawable.bg_menu_row_slate)
        btn.backgroundTintList = null
        btn.setTextColor(ContextCompat.getColor(btn.context, R.color.text_primary))
        btn.textSize = 13f
        btn.minHeight = 0
        btn.minimumHeight = 0
        btn.isAllCaps = false
    }

    /**
     * 显示卡片弹窗（透明窗口背景，宽度为屏宽的 92%）
     */
    fun showCardDialog(activity: AppCompatActivity, content: View): Dialog {
        val dialog = MaterialAlertDialogBuilder(
            activity,
            R.style.ThemeOverlay_JalreDex_MaterialAlertDialog,
        ).setView(content).create()
        // The window is adjusted only after show(), because the window layout is applied during
        // show and can override earlier setLayout calls.
        dialog.show()
        // A transparent window lets the content's own card background and corners show instead of
        // the dialog frame.
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        // Width is 92% of the screen, truncated; for example, 1080px gives 993px.
        dialog.window?.setLayout(
            (activity.resources.displayMetrics.widthPixels * 0.92f).toInt(),
            android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
        )
        return dialog
    }

    /**
     * 绑定工具条内联标题与副标题
     */
    fun bindToolbarTitleInline(toolbar: MaterialToolbar, titleRes: Int, subtitleRes: Int) {
        // If either inline view is missing, that text is skipped, so toolbars without these views
        // are left unchanged.
        toolbar.findViewById<TextView>(R.id.toolbarInlineTitle)?.let {
            it.text = toolbar.context.getString(titleRes)
        }
        toolbar.findViewById<TextView>(R.id.toolbarInlineSubtitle)?.let {
            it.text = toolbar.context.getString(subtitleRes)
        }
    }

    /**
     * 统一的内置搜索框绑定逻辑
     */
    fun setupToolbarSearch(
        toolbar: MaterialToolbar,
        menuItemId: Int,
        hintRes: Int,
        onQuery: (String) -> Unit,
    ) {
        // Returns without attaching a listener if the item is absent or its action view is not a
        // SearchView.
        val item = toolbar.menu.findItem(menuItemId) ?: return
        val sv = item.actionView as? SearchView ?: return
        sv.queryHint = toolbar.context.getString(hintRes)
        // Removes the SearchView width cap so the expanded field can span the toolbar.
        sv.maxWidth = Integer.MAX_VALUE
        sv.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            // Submit is consumed without calling onQuery, because every edit already reports the
            // query through onQueryTextChange.
            override fun onQueryTextSubmit(query: String?): Boolean = true
            override fun onQueryTextChange(newText: String?): Boolean {
                // The query is trimmed and null becomes "", so clearing the field reports an empty
                // string.
                onQuery(newText?.trim().orEmpty())
                return true
            }
        })
    }

    /** 获取工具条指定菜单项的 View；找不到时返回工具条本身 */
    fun findToolbarActionAnchor(toolbar: MaterialToolbar, menuItemId: Int): View {
        // Direct id lookup is tried first; if it fails, the loop below checks only direct
        // ActionMenuView children, one level deep.
        toolbar.findViewById<View>(menuItemId)?.let { return it }
        var i = 0
        while (i < toolbar.childCount) {
            val c = toolbar.getChildAt(i)
            if (c is ActionMenuView) {
                var j = 0
                while (j < c.childCount) {
                    val a = c.getChildAt(j)
                    if (a.id == menuItemId) return a
                    j++
                }
            }
            i++
        }
        // Falling back to the toolbar means callers always receive a non-null view to anchor to.
        return toolbar
    }
}
