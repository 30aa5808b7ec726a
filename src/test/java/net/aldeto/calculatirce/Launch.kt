/*
 * Starts MainActivity in Robolectric with native graphics, optionally seeding the saved theme from
 * a system property first. It then walks the view tree to print every visible text and renders the
 * window into one PNG, together with any dialog that is showing. The main looper is drained before
 * drawing so that posted work, such as the startup dialog, has already run.
 */
package net.aldeto.calculatirce

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File

/**
 * The start, not a test: launches MainActivity under Robolectric as Android launches the
 * manifest's launcher activity, prints the texts on the screen and saves it as target/screen.png.
 * `mvn -q test -Dtest=Launch`, with `-Ddark_theme=false` for the light theme.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launch {

    @Test
    fun launch() {
        System.getProperty("dark_theme")?.let {
            // commit writes synchronously, so the preference is in place before the activity below
            // reads it during setup.
            RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE)
                .edit().putBoolean("dark_theme", it.toBoolean()).commit()
        }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()

        val screen = activity.window.decorView
        // setup has already run layout, so the decor view has its screen size here.
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        println("Screen:")
        printTexts(screen)
        screen.draw(canvas)
        val dialog = ShadowDialog.getLatestDialog()
        if (dialog != null && dialog.isShowing) {
            val window = dialog.window!!.decorView
            println("Dialog:")
            printTexts(window)
            // The dialog has its own window, so it is drawn separately: a translucent black layer
            // first dims the screen, then the canvas is shifted so the dialog's decor view lands
            // centred.
            canvas.drawColor(Color.argb(150, 0, 0, 0))
            canvas.translate((screen.width - window.width) / 2f, (screen.height - window.height) / 2f)
            window.draw(canvas)
        }
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Picture: target/screen.png")
    }

    private fun printTexts(view: View) {
        // An invisible or gone view is skipped together with its whole subtree; buttons print too,
        // since they are TextViews.
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotEmpty()) println("  " + view.text)
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
