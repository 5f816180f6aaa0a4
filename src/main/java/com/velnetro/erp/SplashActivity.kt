/*
 * Shows a splash screen, either a looping Lottie animation or a static background chosen by the
 * extension of the splash_file_name string, and then closes itself. onCreate picks the splash
 * style, sets the app name, records the start time, checks storage permissions and lifts the app
 * name above the navigation bar. If both storage permissions are already granted, scheduleFinish
 * keeps the screen up until 2.5 seconds have passed since that start time. Otherwise the
 * permission request callback finishes the activity as soon as the user answers.
 */
package com.velnetro.erp

import android.Manifest
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import app.fullscreen.NavigationBarHelper
import app.core.init.fullscreen.setFullscreen
import app.logger.LogManager
import com.airbnb.lottie.LottieAnimationView
import com.velnetro.yiqibao.R
import com.airbnb.lottie.FontAssetDelegate
import com.permissionx.guolindev.PermissionX
import com.permissionx.guolindev.callback.RequestCallback
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class SplashActivity : AppCompatActivity() {

    //启动时间，用于保证启动画面至少显示一定时间
    private var startTimeMillis = System.currentTimeMillis()

    /**
     * Views are looked up lazily on first access, so none of them may be touched before
     * setContentView in onCreate.
     */
    private val lottieViewLazy = lazy { findViewById<LottieAnimationView>(R.id.lottie_view) }
    private val lottieView by lottieViewLazy

    private val appNameTextLazy = lazy { findViewById<TextView>(R.id.tv_splash) }
    private val appNameTextView by appNameTextLazy

    private val appIconLazy = lazy { findViewById<ImageView>(R.id.splash_app_icon) }

    private val fullscreenViewLazy = lazy { findViewById<View>(R.id.splash_fullscreen) }
    private val fullscreenView by fullscreenViewLazy

    /**
     * 显示静态闪屏文件
     */
    private fun loadStaticSplash(fileName: String) {
        // A failure while applying the background or colours is only printed, so onCreate
        // continues without the static splash.
        try {
            fullscreenView.visibility = View.VISIBLE

            //背景图片
            fullscreenView.setBackgroundResource(R.drawable.bg_splash_window)

            //全面屏设置
            val colorInt =
                resources.getColor(R.color.launcher_background_color)
            // A white launcher background gets a white navigation bar and the text_color_2 name
            // colour; any other colour gets a non-white navigation bar and white text.
            if (colorInt == Color.WHITE) {
                setFullscreen(
                    this, fullScreen = true,
                    translucentStatus = true, navigationBarWhite = true
                )
                appNameTextView.setTextColor(resources.getColor(R.color.text_color_2))
            } else {

                setFullscreen(
                    this, fullScreen = true,
                    translucentStatus = true, navigationBarWhite = false
                )
                appNameTextView.setTextColor(resources.getColor(R.color.white))

            }

        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    /**
     * 显示动态闪屏文件
     */
    private fun loadLottieAnimation(fileName: String) {
        LogManager.debug("loadLottieAnimation : $fileName")
        lottieView.visibility = View.VISIBLE
        // The name is resolved under the lottie folder of the assets, so splash.json loads
        // lottie/splash.json.
        lottieView.setAnimation("lottie/$fileName")
        lottieView.loop(true)
        lottieView.playAnimation()
        lottieView.setFontAssetDelegate(SplashFontDelegate())
    }

    /**
     * 动态动画中使用的字体
     */
    class SplashFontDelegate : FontAssetDelegate() {
        override fun fetchFont(fontFamily: String?): Typeface {
            return Typeface.DEFAULT
        }

        override fun getFontPath(fontFamily: String?): String? {
            return super.getFontPath(fontFamily)
        }
    }

    private fun requestStoragePermission() {

        // The timed path needs both write and read storage already granted; if either is missing,
        // both are requested together.
        if (PermissionX.isGranted(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) && PermissionX.isGranted(
                this,
                Manifest.permission.READ_EXTERNAL_STORAGE
            )
        ) {
            scheduleFinish()
        } else {

            //明确指定需要请求的权限
            PermissionX.init(this).permissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE
            )
                .request(object :
                    RequestCallback {
                    // Runs once the user answers: the result goes to onPermissionChecked, a toast
                    // appears when anything was denied, and the activity finishes at once without
                    // waiting for the minimum display time.
                    override fun onResult(
                        allGranted: Boolean,
                        grantedList: MutableList<String>,
                        deniedList: MutableList<String>
                    ) {
                        onPermissionChecked(allGranted)
                        if (!allGranted) {
                            Toast.makeText(
                                this@SplashActivity,
                                "未授予所需权限",
                                Toast.LENGTH_LONG
                            ).show()
                        }
                        finish()
                    }
                })
        }
    }

    /**
     * Its body is empty, so here the permission result only decides whether the toast is shown.
     */
    open fun onPermissionChecked(permissionGranted: Boolean) {
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        setFullscreen(
            this, fullScreen = true,
            translucentStatus = true, navigationBarWhite = true
        )
        val fileName = getString(R.string.splash_file_name)

        //加载APP名称
        appNameTextView.setText(R.string.app_config_name)

        // The extension selects the splash type: .json plays an animation, .png or .jpg shows the
        // static background, and anything else only logs.
        if (fileName.endsWith(".json")) {
            loadLottieAnimation(fileName)
        } else if (fileName.endsWith(".png") || fileName.endsWith(".jpg")) {
            loadStaticSplash(fileName)
        } else {
            LogManager.debug("no splash file !!")
        }

        //请求存储权限
        startTimeMillis = System.currentTimeMillis()
        // The start time is reset just before this call, so the 2.5 second minimum counts from
        // here rather than from construction.
        requestStoragePermission()

        // Phone layout position adjustment
        val navigationBarHeight = NavigationBarHelper.getNavigationBarHeight(this)
        val hasNavigationBar = NavigationBarHelper.hasNavigationBar(this)
        LogManager.debug(" hasNavigationBar :$hasNavigationBar , navigationBarHeight: $navigationBarHeight")

        // Runs only when a bar exists with non-zero height and the view uses margin params. The
        // app name's bottom margin then grows by the bar height, e.g. a 40 px margin with a 126 px
        // bar becomes 166 px.
        if (hasNavigationBar && navigationBarHeight != 0) {
            val param = appNameTextView.layoutParams
            if (param is ViewGroup.MarginLayoutParams) {
                param.bottomMargin = param.bottomMargin + navigationBarHeight
            }
        }
    }

    /**
     * 安排结束启动页
     */
    private fun scheduleFinish() {
        // Remaining time is 2500 ms minus the time since startTimeMillis: 800 ms elapsed gives a
        // 1700 ms delay, while 3000 ms elapsed gives -500 and finishes at once.
        val delayTime = 2500 - (System.currentTimeMillis() - startTimeMillis)
        if (delayTime <= 0) {
            LogManager.debug("finish with delay 0ms")
            finish()
        } else {
            // MainScope runs on the main dispatcher, so the repeated call and finish happen on the
            // UI thread.
            MainScope().launch {
                LogManager.debug("finish with delay ${delayTime}ms")
                delay(delayTime)
                // 延迟后再次检查，此时剩余时间已用完，将直接结束
                scheduleFinish()
            }
        }
    }
}
