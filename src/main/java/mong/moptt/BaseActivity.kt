package mong.moptt

import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.view.WindowInsetsControllerCompat
import androidx.core.view.WindowCompat
import app.ansi.ThemeManager
import mong.moptt.extensions.setSystemInsetsPadding

/**
 * Base activity class that provides common functionality for all activities.
 * 
 * Applies the theme automatically and sets up window fitting for the content view.
 */
abstract class BaseActivity : AppCompatActivity() {
    private var skipWindowFitting: Boolean = false
    /**
     * Created in onCreate. finish, onSaveInstanceState and onRestoreInstanceState all use it, and
     * lateinit throws if any runs before then.
     */
    protected lateinit var activityResultHelper: ActivityResultHelper
    
    /**
     * Applies theme to the activity. Can be overridden by subclasses
     * to customize theme application.
     */
    protected open fun applyTheme() {
        val nightMode = resolveNightMode()
        App.getInstance().preferences.let { preferences ->
            ThemeManager.applyTheme(this, nightMode, preferences.accentColor)
            ThemeManager.getInstance().loadColors(this)
        }
    }
    
    /**
     * Resolves the night mode to apply. Can be overridden by subclasses
     * for custom night mode resolution logic.
     */
    protected open fun resolveNightMode(): Int {
        // An explicit local night mode maps YES to 0 and NO to 1. Otherwise the stored
        // backgroundColor preference is passed on as the mode.
        return when (delegate.localNightMode) {
            AppCompatDelegate.MODE_NIGHT_YES -> 
                0
            AppCompatDelegate.MODE_NIGHT_NO -> 
                1
            else -> App.getInstance().preferences.backgroundColor
        }
    }
    
    /**
     * Allows subclasses to skip automatic window fitting.
     * Can be called before setContentView to control window fitting behavior.
     */
    protected fun setSkipWindowFitting(skip: Boolean) {
        this.skipWindowFitting = skip
    }
    
    /**
     * The result is set before super.finish so it is in place when the activity finishes.
     */
    override fun finish() {
        // A screen that closes before super.onCreate (a malformed link) has no result to apply.
        if (::activityResultHelper.isInitialized) activityResultHelper.applyResult()
        super.finish()
    }
    
    override fun onCreate(savedInstanceState: Bundle?) {
        // Theme and window setup run before super.onCreate, so anything the superclass creates
        // already uses them.
        applyTheme()
        configureWindow()
        WindowCompat.setDecorFitsSystemWindows(window, false)
        
        val window = window
        val decorView = window.decorView
        
        // Status bar icon appearance follows the theme
        WindowInsetsControllerCompat(window, decorView)
            .isAppearanceLightStatusBars = ThemeManager.getInstance().darkTheme
        
        // Set navigation bar colors for API 26+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // A dark theme turns on light-bar appearance, which gives dark icons, matching the
            // status bar above.
            WindowInsetsControllerCompat(window, decorView)
                .isAppearanceLightNavigationBars = ThemeManager.getInstance().darkTheme
        } else {
            // Light navigation-bar icons need API 26, so older versions get a semi-transparent
            // black bar instead (alpha 0x66).
            window.navigationBarColor = 0x66000000
        }
        
        // Created before super.onCreate, so it exists before any later callback reads it.
        activityResultHelper = ActivityResultHelper(this)
        
        super.onCreate(savedInstanceState)
    }
    
    override fun onPause() {
        super.onPause()
        // RatingPromptManager holds the activity only while it is resumed. It is cleared here and
        // set again in onResume.
        RatingPromptManager.setActivity(null)
    }
    
    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        activityResultHelper.restoreState(savedInstanceState)
    }
    
    override fun onResume() {
        super.onResume()
        RatingPromptManager.setActivity(this)
    }
    
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        activityResultHelper.saveState(outState)
    }
    
    /**
     * Insets padding is applied to the view itself before it is attached.
     */
    override fun setContentView(view: View) {
        setContentViewWindowFitting(view)
        super.setContentView(view)
    }
    
    /**
     * Sets up window fitting for content views.
     * Applies system insets padding.
     * Called automatically by setContentView methods.
     */
    fun setContentViewWindowFitting(contentView: View?) {
        // setSkipWindowFitting only has an effect if it is called before setContentView. A null
        // view is skipped.
        if (skipWindowFitting || contentView == null) {
            return
        }
        contentView.setSystemInsetsPadding()
    }
    
    override fun setContentView(layoutResID: Int) {
        super.setContentView(layoutResID)
        // For a layout resource the padding goes on the android.R.id.content container, not on the
        // inflated root.
        setContentViewWindowFitting(findViewById(android.R.id.content))
    }
    
    /**
     * Configures the system bar flags and colors of the window.
     * 
     * The status bar is made transparent and its icon appearance follows the current theme.
     */
    private fun configureWindow() {
        val window = window
        
        val decorView = window.decorView
        
        // Always clear the 0x04000000 flag
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)

        // Always set the 0x80000000 flag
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        // The status bar is transparent and LAYOUT_FULLSCREEN lets content draw behind it, which
        // is why content views get insets padding.
        window.statusBarColor = 0x00000000

        // Status bar icon appearance follows the theme
        val systemUiVisibilityFlags = decorView.systemUiVisibility
        // Existing visibility flags are kept; only LIGHT_STATUS_BAR is switched on or off.
        decorView.systemUiVisibility =
            if (ThemeManager.getInstance().darkTheme) {
                // Set dark icons on light background (light status bar)
                systemUiVisibilityFlags or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            } else {
                // Set light icons on dark background (dark status bar)
                (systemUiVisibilityFlags or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE) and
                    View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
            }
    }
}
