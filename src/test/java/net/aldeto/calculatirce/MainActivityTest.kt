/*
 * Launches MainActivity under Robolectric and checks its startup state: the default dark theme,
 * that each view id the activity casts has a matching widget type, the demo-expired dialog, and a
 * saved light-theme preference. Each test builds a fresh activity. Robolectric resets the
 * application and its preferences between tests, so the light-theme write stays within its own
 * test.
 */
package net.aldeto.calculatirce

import android.content.Context
import android.os.Looper
import android.util.TypedValue
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.button.MaterialButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private fun isLightTheme(activity: MainActivity): Boolean {
        val value = TypedValue()
        // isLightTheme resolves to a boolean attribute whose data is nonzero for true, so a dark
        // theme gives 0.
        activity.theme.resolveAttribute(androidx.appcompat.R.attr.isLightTheme, value, true)
        return value.data != 0
    }

    @Test
    fun startsDarkWithTheLayoutViewsOfTheTypesTheCodeCasts() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        assertFalse(isLightTheme(activity))
        val buttons = listOf(
            R.id.btn0, R.id.btn1, R.id.btn2, R.id.btn3, R.id.btn4, R.id.btn5, R.id.btn6,
            R.id.btn7, R.id.btn8, R.id.btn9, R.id.btnPlus, R.id.btnMinus, R.id.btnMultiply,
            R.id.btnDivide, R.id.btnAc, R.id.btnParens, R.id.btnPercent, R.id.btnDecimal,
            R.id.btnBackspace, R.id.btnEquals
        )
        // A layout widget of the wrong class would break the activity's casts, so each id is
        // checked by type.
        for (id in buttons) assertTrue(activity.findViewById<View>(id) is MaterialButton)
        for (id in listOf(R.id.tvExpression, R.id.tvResult, R.id.tvSplashTime, R.id.tvSplashHint)) {
            assertTrue(activity.findViewById<View>(id) is TextView)
        }
        assertTrue(activity.findViewById<View>(R.id.btnMenu) is ImageButton)
        assertTrue(activity.findViewById<View>(R.id.splashOverlay) != null)
    }

    @Test
    fun expiredDemoShowsADialogThatOnlyOkCloses() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        // The dialog is already showing once setup returns, without any click.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        assertEquals("Période démo expirée", dialog.findViewById<TextView>(android.R.id.message)!!.text)
        // Because it is not cancelable, back or an outside touch cannot dismiss it; only the
        // positive button closes it.
        assertFalse(shadowOf(dialog).isCancelable)
        assertFalse(activity.isFinishing)

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The looper is drained so that work queued by the click has run before the finishing
        // check.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun savedLightThemeIsApplied() {
        // The preference is written before the activity is built because the theme is chosen
        // during setup.
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE)
            .edit().putBoolean("dark_theme", false).commit()

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        assertTrue(isLightTheme(activity))
    }
}
