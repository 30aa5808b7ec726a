/*
 * Runs a calculator trick as a state machine over the shared engine. start arms it. The first two
 * handlePlus calls record the engine's current value, and the second call moves to READY_FOR_FLIP,
 * where buttonsEnabled is false. onSensorChanged then reports REVEAL when z falls below -8 and
 * RESTORE when it rises above 8 again. computeMagicNumber returns the number that, added to the
 * recorded value, gives the next minute's day, month, hour and minute as digits.
 */
package net.aldeto.calculatirce

import java.util.Calendar

class MagicTrickManager(private val engine: CalculatorEngine) {

    enum class State {
        NORMAL,
        WAITING_FIRST,
        WAITING_SECOND,
        READY_FOR_FLIP,
        FACE_DOWN
    }

    enum class SensorAction { NONE, REVEAL, RESTORE }

    var state: State = State.NORMAL
        private set

    var targetHour: Int = -1
        private set
    var targetMinute: Int = -1
        private set

    /**
     * Engine value at the latest plus press in the trick; 0 when the expression is empty or
     * unparsable.
     */
    private var trickSum: Double = 0.0

    val buttonsEnabled: Boolean
        get() = state != State.READY_FOR_FLIP && state != State.FACE_DOWN

    fun start() {
        state = State.WAITING_FIRST
        trickSum = 0.0
        targetHour = -1
        targetMinute = -1
    }

    fun cancel() {
        state = State.NORMAL
        trickSum = 0.0
        targetHour = -1
        targetMinute = -1
    }

    /** Retourne true si l'appui sur + était le deuxième du tour magique */
    fun handlePlus(): Boolean {
        when (state) {
            State.WAITING_FIRST -> {
                trickSum = engine.evaluateToDouble() ?: 0.0
                state = State.WAITING_SECOND
                return false
            }
            State.WAITING_SECOND -> {
                // This overwrites the first value rather than adding to it, so only the value at
                // the second press counts.
                trickSum = engine.evaluateToDouble() ?: 0.0
                state = State.READY_FOR_FLIP
                return true
            }
            else -> return false
        }
    }

    fun onSensorChanged(z: Float): SensorAction {
        when (state) {
            State.READY_FOR_FLIP -> {
                // The ±8 thresholds leave a gap, so readings between them change nothing.
                if (z < -8.0f) {
                    state = State.FACE_DOWN
                    return SensorAction.REVEAL
                }
            }
            State.FACE_DOWN -> {
                if (z > 8.0f) {
                    state = State.NORMAL
                    return SensorAction.RESTORE
                }
            }
            else -> {}
        }
        return SensorAction.NONE
    }

    fun computeMagicNumber(): Long {
        // The target is the next minute, its date included: 23:59 gives 0:00 tomorrow.
        val next = Calendar.getInstance().apply { add(Calendar.MINUTE, 1) }
        val day = next.get(Calendar.DAY_OF_MONTH)
        val month = next.get(Calendar.MONTH) + 1
        val hour = next.get(Calendar.HOUR_OF_DAY)
        val minute = next.get(Calendar.MINUTE)

        targetHour = hour
        targetMinute = minute

        // For 14 March 09:05 with trickSum 1234.0: 14,000,000 + 30,000 + 900 + 5 = 14,030,905,
        // minus 1234 gives 14,029,671; toLong drops any fraction of the sum.
        return day * 1_000_000L + month * 10_000L + hour * 100L + minute - trickSum.toLong()
    }
}
