/*
 * Controls a custom action bar view inside a Toolbar: its title, back button, background and
 * visibility. Each child view is looked up by id the first time it is used, so contentView must
 * contain those ids. A style number picks the tint: 1 makes the back icon and title black, 2 makes
 * them white, and any other value leaves the current colors alone. Each tint that is applied is
 * also passed to every entry in tintListeners.
 */
package app.toolbar

import android.content.res.ColorStateList
import android.graphics.Color
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.widget.ImageViewCompat
import com.velnetro.yiqibao.R

class ActionBarController(
    val contentView: View,
    val toolbar: Toolbar
) {
    private val titleView: TextView by lazy {
        contentView.findViewById(R.id.tv_title_actionbar)
    }

    private val backIcon: ImageView by lazy {
        contentView.findViewById(R.id.iv_back_actionbar)
    }


    private val divider: View by lazy {
        contentView.findViewById(R.id.divider_actionbar)
    }

    private val menuContainer: LinearLayout by lazy {
        contentView.findViewById(R.id.container_menu_actionbar)
    }
    // 信号接收器
    private val tintListeners = mutableListOf<TintListener>()
    /**
     * 0 means no style is chosen, and applyTint does nothing while it stays 0.
     */
    private var style = 0
    /** 设置背景颜色 */
    fun setBackgroundColor(color: Int) {
        contentView.setBackgroundColor(color)
    }

    /** 设置背景资源 */
    fun setBackgroundResource(resId: Int) {
        contentView.setBackgroundResource(resId)
    }

    /** 设置返回按钮显示 */
    fun setBackVisible(visible: Boolean) {
        // GONE takes the icon out of the layout, unlike INVISIBLE, which keeps its space.
        backIcon.visibility = if (visible) View.VISIBLE else View.GONE
    }

    // =========================================================
    //  白色标题与图标风格
    // =========================================================
    fun applyLightStyle(bgColor: Int) {
        setBackgroundColor(bgColor)
        // The style is set before applyTint runs, because applyTint reads it to pick the color.
        style = 2
        applyTint()
    }

    // =========================================================
    //  黑色标题与图标风格
    // =========================================================
    fun applyDarkStyle(bgColor: Int) {
        setBackgroundColor(bgColor)
        style = 1
        applyTint()
    }


    // =========================================================
    //  统一风格入口
    // =========================================================
    fun setStyle(style: Int) {

        // Values other than 1 or 2 are stored, but then applyTint changes no colors.
        this.style = style
        applyTint()
    }

    fun show() {
        // This shows or hides the whole toolbar, not only contentView.
        toolbar.visibility = View.VISIBLE
    }

    fun hide() {
        toolbar.visibility = View.GONE
    }

    /** 更新标题文字 */
    fun setTitle(title: String) {
        titleView.text = title
        titleView.visibility = View.VISIBLE
    }

    /** 设置返回按钮的点击事件 */
    fun setBackClickListener(click: View.OnClickListener) {
        backIcon.setOnClickListener(click)
    }
    // 染色
    fun applyTint() {
        // For example, applyDarkStyle(color) sets style 1, which gives a black back icon and black
        // title text.
        if (style == 1) {
            val black = ColorStateList.valueOf(Color.BLACK)
            ImageViewCompat.setImageTintList(backIcon, black)
            titleView.setTextColor(Color.BLACK)
            // Listeners get the same single-color ColorStateList that was used for the back icon.
            tintListeners.forEach { it.onTintChanged(black) }

        } else if (style == 2) {
            val white = ColorStateList.valueOf(Color.WHITE)
            ImageViewCompat.setImageTintList(backIcon, white)
            titleView.setTextColor(Color.WHITE)
            tintListeners.forEach { it.onTintChanged(white) }
        }
    }
}
