/*
 * Reads and stores privacy-policy acceptance in PreferenceStore under one int key, and opens the
 * policy dialog. Only markAccepted writes that key, so callers must call it themselves after the
 * dialog reports 1.
 */
package app.fullscreen

import android.app.Dialog
import android.content.Context
import app.prefs.PreferenceStore
import com.velnetro.yiqibao.R

object PrivacyPolicyManager {

    const val STATUS_ACCEPT = 1

    private const val KEY_PRIVACY_POLICY_STATUS = "status.privacy_policy"

    /** 是否已接受隐私策略 */
    val isAccepted: Boolean
        get() = PreferenceStore.getInt(KEY_PRIVACY_POLICY_STATUS, 0) == STATUS_ACCEPT

    /** 获取当前隐私策略接受状态 */
    fun getAcceptStatus(context: Context): Int {
        return PreferenceStore.getInt(KEY_PRIVACY_POLICY_STATUS, 0)
    }

    /** 检查 privacy_policy_url 是否已配置 */
    fun isUrlConfigured(context: Context): Boolean {
        val url = context.resources.getString(R.string.privacy_policy_url)
        // The resource value blank marks the URL as not configured; any other text counts as
        // configured.
        return url != "blank"
    }

    /**
     * 显示隐私弹窗
     * @param context Activity context
     * @param block 回调函数，第二个参数为状态：
     *              1（接受）、2（拒绝）或 3（点击链接）
     */
    fun show(context: Context, block: (Dialog, Int) -> Unit) {
        val dialog = PrivacyPolicyDialog(context, block)
        dialog.setCancelable(false)
        dialog.show()
    }

    /** 标记用户已接受隐私策略 */
    fun markAccepted() {
        PreferenceStore.putInt(KEY_PRIVACY_POLICY_STATUS, STATUS_ACCEPT)
    }
}
