/*
 * Runs a calculator screen whose keys feed a CalculatorEngine and whose display shows the
 * expression with grouped digits plus a live result preview, while a MagicTrickManager decides
 * which keys respond. Pressing AC in the NORMAL state arms the trick. From then on, each
 * accelerometer z reading goes to the trick manager, and a REVEAL answer types the computed magic
 * number into the expression, buzzes, and starts a once-per-second clock poll that buzzes again at
 * the target hour and minute. Theme and an optional splash are read from the "settings"
 * preferences in onCreate, and the menu toggles both. After Constants.EXPIRATION_DATE only a
 * blocking dialog is shown and setup is skipped, so lifecycle callbacks must tolerate
 * uninitialized fields.
 */
package net.aldeto.calculatirce

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.util.TypedValue
import android.view.HapticFeedbackConstants
import android.view.View
import android.widget.ImageButton
import android.widget.PopupMenu
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.button.MaterialButton
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Implements SensorEventListener itself, so the activity is the object registered in onResume and
 * removed in onPause.
 */
class MainActivity : AppCompatActivity(), SensorEventListener {

    // ── UI ────────────────────────────────────────────────────────────────────
    private lateinit var tvExpression: TextView
    private lateinit var tvResult: TextView

    // ── Engine + trick manager ────────────────────────────────────────────────
    private val engine = CalculatorEngine()
    /**
     * The trick manager holds the same engine instance that the buttons write into, so both see
     * one shared expression.
     */
    private val trickManager = MagicTrickManager(engine)

    // ── Sensor ────────────────────────────────────────────────────────────────
    private lateinit var sensorManager: SensorManager
    private var accelerometer: Sensor? = null

    // ── Time check (polling after reveal) ─────────────────────────────────────
    private val timeCheckHandler = Handler(Looper.getMainLooper())
    /**
     * Checked at the start of each poll, so a callback already queued does nothing once
     * stopTimeCheck has run.
     */
    private var timeCheckRunning = false

    // ══════════════════════════════════════════════════════════════════════════
    // Lifecycle
    // ══════════════════════════════════════════════════════════════════════════

    override fun onCreate(savedInstanceState: Bundle?) {
        // Must be called BEFORE super.onCreate()
        val prefs = getSharedPreferences("settings", MODE_PRIVATE)
        val darkTheme = prefs.getBoolean("dark_theme", true)
        // Dark is the default when the key is missing. The menu's theme toggle relies on this
        // check, because it saves the flag and calls recreate(), which passes through here again.
        if (!darkTheme) setTheme(R.style.Theme_Calculatirce_Light)

        super.onCreate(savedInstanceState)

        // ── Expiration demo ───────────────────────────────────────────────
        if (Calendar.getInstance().after(Constants.EXPIRATION_DATE)) {
            // The layout is still inflated so the dialog has a window behind it.
            setContentView(R.layout.activity_main)
            AlertDialog.Builder(this)
                .setMessage("Période démo expirée")
                .setCancelable(false)
                .setPositiveButton("OK") { _, _ -> finish() }
                .show()
            // Returning here leaves sensorManager, the text views and all button listeners unset.
            return
        }

        setContentView(R.layout.activity_main)

        // Keeps the display awake for as long as the screen is shown, including through the
        // polling window after a reveal.
        window.addFlags(
            android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        )

        tvExpression = findViewById(R.id.tvExpression)
        tvResult = findViewById(R.id.tvResult)

        sensorManager = getSystemService(SENSOR_SERVICE) as SensorManager
        // Null on devices without an accelerometer. In that case onResume registers nothing and
        // the REVEAL path can never fire.
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)

        setupNumberButtons()
        setupOperatorButtons()
        setupActionButtons()
        setupMenu()

        val showSplashTime = prefs.getBoolean("show_splash_time", false)
        // Otherwise the overlay is hidden right away, so it never covers the keypad.
        if (showSplashTime) showSplashTime()
        else findViewById<View>(R.id.splashOverlay).visibility = View.GONE
    }

    // The accelerometer is listened to only while the screen is shown.
    override fun onResume() {
        super.onResume()
        accelerometer?.also {
            // SENSOR_DELAY_NORMAL is enough because only the face-up/face-down z value is read,
            // not fine motion.
            sensorManager.registerListener(this, it, SensorManager.SENSOR_DELAY_NORMAL)
        }
    }

    override fun onPause() {
        super.onPause()
        // Not initialized when the demo has expired
        if (::sensorManager.isInitialized) sensorManager.unregisterListener(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        // The time-check handler is created with the activity, so this is safe even when the demo
        // expired and nothing else was set up.
        stopTimeCheck()
    }

    // ══════════════════════════════════════════════════════════════════════════
    // Accelerometer
    // ══════════════════════════════════════════════════════════════════════════

    override fun onSensorChanged(event: SensorEvent) {
        if (event.sensor.type != Sensor.TYPE_ACCELEROMETER) return
        // Index 2 is acceleration along the device's z axis, in m/s², as defined by the Android
        // sensor API.
        val z = event.values[2]
        // Only REVEAL has an effect here. RESTORE and NONE are handled entirely inside the trick
        // manager.
        when (trickManager.onSensorChanged(z)) {
            MagicTrickManager.SensorAction.REVEAL -> revealMagicNumber()
            MagicTrickManager.SensorAction.RESTORE -> {}
            MagicTrickManager.SensorAction.NONE -> {}
        }
    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {}

    // ══════════════════════════════════════════════════════════════════════════
    // Button setup
    // ══════════════════════════════════════════════════════════════════════════

    private fun setupNumberButtons() {
        val map = mapOf(
            R.id.btn0 to '0', R.id.btn1 to '1', R.id.btn2 to '2',
            R.id.btn3 to '3', R.id.btn4 to '4', R.id.btn5 to '5',
            R.id.btn6 to '6', R.id.btn7 to '7', R.id.btn8 to '8',
            R.id.btn9 to '9'
        )
        for ((id, char) in map) {
            findViewById<MaterialButton>(id).setOnClickListener { v ->
                haptic(v)
                // The haptic fires before this check, so a blocked digit still gives a tap
                // response.
                if (!trickManager.buttonsEnabled) return@setOnClickListener
                engine.appendDigit(char)
                updateDisplay()
            }
        }
    }

    private fun setupOperatorButtons() {
        findViewById<MaterialButton>(R.id.btnPlus).setOnClickListener { v ->
            if (!trickManager.buttonsEnabled) return@setOnClickListener
            haptic(v)
            // Read before handlePlus() is called, so it reflects the state at the moment of the
            // press whatever handlePlus changes.
            val isTrickPlus = trickManager.state == MagicTrickManager.State.WAITING_FIRST
                || trickManager.state == MagicTrickManager.State.WAITING_SECOND
            trickManager.handlePlus()
            engine.appendOperator('+')
            // During the two waiting states each "+" also starts a new line, so successive numbers
            // stack vertically.
            if (isTrickPlus) engine.appendNewline()
            updateDisplay()
        }

        findViewById<MaterialButton>(R.id.btnMinus).setOnClickListener { v ->
            if (!trickManager.buttonsEnabled) return@setOnClickListener
            haptic(v)
            engine.appendOperator('-')
            updateDisplay()
        }

        findViewById<MaterialButton>(R.id.btnMultiply).setOnClickListener { v ->
            if (!trickManager.buttonsEnabled) return@setOnClickListener
            haptic(v)
            engine.appendOperator('×')
            updateDisplay()
        }

        findViewById<MaterialButton>(R.id.btnDivide).setOnClickListener { v ->
            if (!trickManager.buttonsEnabled) return@setOnClickListener
            haptic(v)
            engine.appendOperator('÷')
            updateDisplay()
        }
    }

    /**
     * AC ignores the buttonsEnabled gate. It does nothing while FACE_DOWN, cancels the trick in
     * READY_FOR_FLIP, arms it from NORMAL, and in every other state just clears the expression.
     */
    private fun setupActionButtons() {

        // AC
        findViewById<MaterialButton>(R.id.btnAc).setOnClickListener { v ->
            if (trickManager.state == MagicTrickManager.State.FACE_DOWN) return@setOnClickListener
            haptic(v)
            // AC during READY_FOR_FLIP — cancel the trick
            if (trickManager.state == MagicTrickManager.State.READY_FOR_FLIP) {
                // Cancelling returns straight away, so this press clears without arming the trick
                // again.
                trickManager.cancel()
                engine.clear()
                resetExpressionTextSize()
                updateDisplay()
                return@setOnClickListener
            }
            engine.clear()
            resetExpressionTextSize()
            // Arm the trick
            if (trickManager.state == MagicTrickManager.State.NORMAL) {
                trickManager.start()
                // Any clock poll left over from an earlier reveal is stopped, so the next trick
                // does not get a stray buzz.
                stopTimeCheck()
                vibrateDouble()
            }
            updateDisplay()
        }

        findViewById<MaterialButton>(R.id.btnParens).setOnClickListener { v ->
            if (!trickManager.buttonsEnabled) return@setOnClickListener
            haptic(v)
            engine.appendParenthesis()
            updateDisplay()
        }

        findViewById<MaterialButton>(R.id.btnPercent).setOnClickListener { v ->
            if (!trickManager.buttonsEnabled) return@setOnClickListener
            haptic(v)
            engine.appendPercent()
            updateDisplay()
        }

        // . (dot = decimal comma)
        findViewById<MaterialButton>(R.id.btnDecimal).setOnClickListener { v ->
            if (!trickManager.buttonsEnabled) return@setOnClickListener
            haptic(v)
            engine.appendDecimal()
            updateDisplay()
        }

        // ⌫ backspace / long-click = clear
        findViewById<MaterialButton>(R.id.btnBackspace).setOnClickListener { v ->
            if (!trickManager.buttonsEnabled) return@setOnClickListener
            haptic(v)
            engine.backspace()
            updateDisplay()
        }
        // Long press clears the whole expression but, unlike AC, never touches the trick state.
        findViewById<MaterialButton>(R.id.btnBackspace).setOnLongClickListener { v ->
            v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
            if (!trickManager.buttonsEnabled) return@setOnLongClickListener true
            engine.clear()
            updateDisplay()
            // Returning true consumes the long press, so the normal click listener does not also
            // delete one character.
            true
        }

        // =
        findViewById<MaterialButton>(R.id.btnEquals).setOnClickListener { v ->
            if (!trickManager.buttonsEnabled) return@setOnClickListener
            haptic(v)
            engine.performEquals()
            updateDisplay()
        }
    }

    private fun setupMenu() {
        findViewById<ImageButton>(R.id.btnMenu).setOnClickListener { anchor ->
            val popup = PopupMenu(this, anchor)
            val prefs = getSharedPreferences("settings", MODE_PRIVATE)
            val darkTheme = prefs.getBoolean("dark_theme", true)
            val nowMs = Calendar.getInstance().timeInMillis
            // Whole days are counted by truncating division, so 1.5 days left gives 1 and the
            // label drops the plural "s". Once the date has passed, the value is clamped to 0.
            val daysLeft = ((Constants.EXPIRATION_DATE.timeInMillis - nowMs) / 86_400_000L)
                .coerceAtLeast(0)

            // Indicateur démo en haut du menu
            popup.menu.add("Démo : ${daysLeft}j restant${if (daysLeft > 1) "s" else ""}")
                .also { it.isEnabled = false }

            // The menu is rebuilt on every tap, so each label reflects the preference values at
            // the moment it opens.
            val themeItem = popup.menu.add(if (darkTheme) "Thème clair" else "Thème sombre")

            val showSplashTime = prefs.getBoolean("show_splash_time", false)
            val timeItem = popup.menu.add(if (showSplashTime) "Masquer l'heure" else "Afficher l'heure")

            val quitItem = popup.menu.add("Quitter")
            popup.setOnMenuItemClickListener { item ->
                when (item) {
                    themeItem -> {
                        prefs.edit().putBoolean("dark_theme", !darkTheme).apply()
                        // recreate() runs onCreate again, which reads the new flag before
                        // inflating and applies the other theme.
                        recreate()
                    }
                    // Only the flag is saved; the splash appears or stays hidden from the next
                    // onCreate on.
                    timeItem -> prefs.edit().putBoolean("show_splash_time", !showSplashTime).apply()
                    // Closes this activity and any below it in the same task.
                    quitItem -> finishAffinity()
                }
                true
            }
            popup.show()
        }
    }

    // ══════════════════════════════════════════════════════════════════════════
    // Magic trick
    // ══════════════════════════════════════════════════════════════════════════

    /** Affiche l'heure splash : "+2=HH:mm" + indication. */
    private fun showSplashTime() {
        val overlay  = findViewById<View>(R.id.splashOverlay)
        val tvTime   = findViewById<TextView>(R.id.tvSplashTime)
        val tvHint   = findViewById<TextView>(R.id.tvSplashHint)

        // Heure actuelle + 2 min 30 s
        val future = System.currentTimeMillis() + (2 * 60 + 30) * 1_000L
        // Example: at 14:58:40 the future time is 15:01:10, so the text reads "+2=15:01". Minutes
        // are truncated, not rounded.
        tvTime.text = "+2=" + SimpleDateFormat("HH:mm", Locale.getDefault()).format(future)

        // Indication dynamique selon le jour du mois
        val day = Calendar.getInstance().get(Calendar.DAY_OF_MONTH)
        // Days 1 to 9 give 8, and days 10 to 31 give 7.
        val digits = if (day < 10) 8 else 7
        tvHint.text = "Choisir un nombre à $digits chiffres"

        overlay.visibility = View.VISIBLE
        // A separate Handler is used here, so stopTimeCheck clearing timeCheckHandler never
        // cancels the splash fade.
        Handler(Looper.getMainLooper()).postDelayed({
            // The fade takes 300 ms, after which the overlay is set to GONE so it no longer
            // captures touches.
            overlay.animate().alpha(0f).setDuration(300).withEndAction { overlay.visibility = View.GONE }.start()
        }, 1_200L)
    }

    private fun revealMagicNumber() {
        // The number is typed character by character into the existing expression, as if entered
        // on the keypad.
        val number = trickManager.computeMagicNumber().toString()
        for (c in number) {
            // A leading minus sign is entered as the minus operator, because appendDigit only
            // receives digit characters.
            if (c == '-') engine.appendOperator('-')
            else engine.appendDigit(c)
        }
        updateDisplay()
        vibrateShort()
        startTimeCheck()
    }

    private fun startTimeCheck() {
        // Stopping first guarantees that only one polling chain is ever queued.
        stopTimeCheck()
        // A negative target hour means there is no time to wait for, so no poll starts.
        if (trickManager.targetHour < 0) return
        timeCheckRunning = true
        timeCheckHandler.post(object : Runnable {
            override fun run() {
                if (!timeCheckRunning) return
                val now = Calendar.getInstance()
                val h = now.get(Calendar.HOUR_OF_DAY)
                val m = now.get(Calendar.MINUTE)
                if (h == trickManager.targetHour && m == trickManager.targetMinute) {
                    vibrateShort()
                    stopTimeCheck()
                } else {
                    // The runnable reposts itself every second until the hour and minute match or
                    // stopTimeCheck is called.
                    timeCheckHandler.postDelayed(this, 1_000L)
                }
            }
        })
    }

    private fun stopTimeCheck() {
        timeCheckRunning = false
        // A null token removes every pending callback on this handler, including a repost that is
        // already queued.
        timeCheckHandler.removeCallbacksAndMessages(null)
    }

    // ══════════════════════════════════════════════════════════════════════════
    // Vibration
    // ══════════════════════════════════════════════════════════════════════════

    private fun vibrateShort() {
        // From API 31 (S) the vibrator is obtained through VibratorManager; older versions use the
        // deprecated VIBRATOR_SERVICE.
        val v = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            (getSystemService(VIBRATOR_MANAGER_SERVICE) as VibratorManager).defaultVibrator
        } else {
            @Suppress("DEPRECATION")
            getSystemService(VIBRATOR_SERVICE) as Vibrator
        }
        v.vibrate(VibrationEffect.createOneShot(100, VibrationEffect.DEFAULT_AMPLITUDE))
    }

    private fun vibrateDouble() {
        val v = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            (getSystemService(VIBRATOR_MANAGER_SERVICE) as VibratorManager).defaultVibrator
        } else {
            @Suppress("DEPRECATION")
            getSystemService(VIBRATOR_SERVICE) as Vibrator
        }
        v.vibrate(VibrationEffect.createWaveform(
            longArrayOf(0, 80, 120, 80),  // attente 0, vibre 80ms, pause 120ms, vibre 80ms
            -1                            // une seule fois
        ))
    }

    // ══════════════════════════════════════════════════════════════════════════
    // Display
    // ══════════════════════════════════════════════════════════════════════════

    private fun resetExpressionTextSize() {
        // Auto-size is switched off first so the fixed 75sp size can take effect. Otherwise the
        // view would keep the small size it shrank to for a long expression.
        tvExpression.setAutoSizeTextTypeWithDefaults(TextView.AUTO_SIZE_TEXT_TYPE_NONE)
        tvExpression.setTextSize(TypedValue.COMPLEX_UNIT_SP, 75f)
        // Uniform auto-size between 18 and 75sp in 1sp steps is restored only after the pending
        // layout pass, by which time the view starts again from 75sp.
        tvExpression.post {
            tvExpression.setAutoSizeTextTypeUniformWithConfiguration(
                18, 75, 1, TypedValue.COMPLEX_UNIT_SP
            )
        }
    }

    private fun updateDisplay() {
        val expr = engine.expression
        tvExpression.text = formatExpressionForDisplay(expr)

        // Once a result has been committed with "=", the expression line holds it, so the preview
        // line is left blank.
        if (engine.isResultDisplayed) {
            tvResult.text = ""
            return
        }

        val evalResult = engine.evaluate()
        // A null evaluation, such as an unfinished expression, leaves the preview empty rather
        // than showing stale text.
        tvResult.text = if (evalResult != null) formatNumberWithThousands(evalResult) else ""
    }

    /**
     * Formats the raw expression for display.
     * Applies thousands separators (non-breaking space) to integer parts.
     */
    private fun formatExpressionForDisplay(expr: String): String {
        val sb = StringBuilder()
        var i = 0
        while (i < expr.length) {
            if (expr[i].isDigit()) {
                // Collect integer part
                val intStart = i
                // Example: "1234,5678+56" has its integer run "1234" grouped to "1 234". The
                // decimal digits "5678" are copied unchanged, giving "1 234,5678+56".
                while (i < expr.length && expr[i].isDigit()) i++
                val intStr = expr.substring(intStart, i)
                sb.append(addThousandsSep(intStr))
                // Collect decimal part if present (comma separator)
                if (i < expr.length && expr[i] == ',') {
                    sb.append(',')
                    i++
                    while (i < expr.length && expr[i].isDigit()) {
                        sb.append(expr[i])
                        i++
                    }
                }
            } else {
                sb.append(expr[i])
                i++
            }
        }
        return sb.toString()
    }

    /**
     * Formats a result string with thousands separators on the integer part.
     * Handles comma as decimal separator.
     */
    private fun formatNumberWithThousands(s: String): String {
        // The sign is removed before grouping and added back afterwards, so "-" never counts as a
        // digit.
        val neg = s.startsWith("-")
        val body = if (neg) s.substring(1) else s
        val parts = body.split(",")
        val intFmt = addThousandsSep(parts[0])
        // Example: "-12345,67" has body "12345,67", is split into "12345" and "67", and comes out
        // as "-12 345,67". Only the first comma is kept as the decimal separator.
        val result = if (parts.size > 1) "$intFmt,${parts[1]}" else intFmt
        return if (neg) "-$result" else result
    }

    /** Adds non-breaking-space thousand separators to an integer string (no sign). */
    private fun addThousandsSep(digits: String): String {
        // "Erreur", the preview of a division by zero, is not split into groups.
        if (digits.length <= 3 || !digits.all { it.isDigit() }) return digits
        // The digits are reversed so that groups of three count from the right. For "1234567":
        // reversed "7654321", chunked as "765", "432", "1", joined with non-breaking spaces, then
        // reversed back to "1 234 567".
        return digits.reversed().chunked(3).joinToString("\u00A0").reversed()
    }

    // ══════════════════════════════════════════════════════════════════════════
    // Haptic
    // ══════════════════════════════════════════════════════════════════════════

    @Suppress("DEPRECATION")
    private fun haptic(view: View) {
        // VIRTUAL_KEY asks for the standard soft-key click, which the system may suppress when
        // touch feedback is turned off.
        view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
    }
}
