/*
 * Plays the trick through MagicTrickManager alongside a real CalculatorEngine. AC followed by
 * start arms it, and two numbers each ended by + lock the keypad. A face-down sensor reading asks
 * for the reveal, and face-up gives the keypad back. The reveal types computeMagicNumber into the
 * engine, so equals turns the whole sum into a number built from the current day, month and the
 * next minute.
 */
package net.aldeto.calculatirce

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.Calendar

class MagicTrickManagerTest {

    private val engine = CalculatorEngine()
    private val trick = MagicTrickManager(engine)

    /** AC from the normal state, then two numbers each followed by + as MainActivity joins them. */
    private fun armAndAdd(first: String, second: String) {
        engine.clear()
        trick.start()
        for (number in listOf(first, second)) {
            // handlePlus sees each number before its '+' is appended, and after both calls the
            // state is READY_FOR_FLIP.
            number.forEach(engine::appendDigit)
            trick.handlePlus()
            engine.appendOperator('+')
            engine.appendNewline()
        }
    }

    /** MainActivity.revealMagicNumber: digits are typed, a minus sign is the '-' operator. */
    private fun reveal() {
        for (c in trick.computeMagicNumber().toString()) {
            // The minus sign is sent through the operator key so the engine reads it as a sign
            // after the preceding newline.
            if (c == '-') engine.appendOperator('-') else engine.appendDigit(c)
        }
    }

    private fun nextMinute(now: Calendar): Pair<Int, Int> {
        // Cloning leaves now untouched, and adding a minute also rolls the hour over, so 23:59
        // becomes 0:00.
        val next = (now.clone() as Calendar).apply { add(Calendar.MINUTE, 1) }
        return next.get(Calendar.HOUR_OF_DAY) to next.get(Calendar.MINUTE)
    }

    /** The sum reads day, month, hour and minute of the target that the manager reports. */
    private fun assertSumReadsTheNextMinute(now: Calendar) {
        val target = trick.targetHour to trick.targetMinute
        // The clock can pass a minute boundary between capturing now and this check, so either
        // next minute is accepted. For example, day 5, month 3 and target 14:07 give 5000000 +
        // 30000 + 1400 + 7 = 5031407.
        assertTrue(target in setOf(nextMinute(now), nextMinute(Calendar.getInstance())))
        val expected = now.get(Calendar.DAY_OF_MONTH) * 1_000_000L + (now.get(Calendar.MONTH) + 1) * 10_000L +
            trick.targetHour * 100L + trick.targetMinute
        assertEquals(expected.toString(), engine.performEquals())
    }

    @Test
    fun twoPlusesLockTheKeypadFaceDownRevealsAndFaceUpRestores() {
        // In the normal state a face-down reading does nothing.
        assertEquals(MagicTrickManager.SensorAction.NONE, trick.onSensorChanged(-9.8f))
        armAndAdd("1234", "56")
        assertEquals(MagicTrickManager.State.READY_FOR_FLIP, trick.state)
        assertFalse(trick.buttonsEnabled)
        assertEquals("1234+\n56+\n", engine.expression)

        // A reading of -8 falls short of the face-down trigger and leaves the state as it is.
        assertEquals(MagicTrickManager.SensorAction.NONE, trick.onSensorChanged(-8f))
        val now = Calendar.getInstance()
        assertEquals(MagicTrickManager.SensorAction.REVEAL, trick.onSensorChanged(-9.8f))
        reveal()
        // The keypad stays locked after the reveal until the phone is turned back up, and a
        // reading of 8 is not enough for that either.
        assertFalse(trick.buttonsEnabled)
        assertEquals(MagicTrickManager.SensorAction.NONE, trick.onSensorChanged(8f))
        assertEquals(MagicTrickManager.SensorAction.RESTORE, trick.onSensorChanged(9.8f))
        assertEquals(MagicTrickManager.State.NORMAL, trick.state)
        assertTrue(trick.buttonsEnabled)
        assertSumReadsTheNextMinute(now)
    }

    @Test
    fun aSumAboveTheTargetIsRevealedAsANegativeNumber() {
        // Two eight-digit nines sum to 199999998, far above the largest possible target 31122359,
        // so the magic number must be negative.
        armAndAdd("99999999", "99999999")
        val now = Calendar.getInstance()
        trick.onSensorChanged(-9.8f)
        reveal()
        // The - follows the last newline, which shows the sign went in as typed text.
        assertTrue(engine.expression.startsWith("99999999+\n99999999+\n-"))
        assertSumReadsTheNextMinute(now)
    }

    @Test
    fun cancelDisarmsTheTrickAndGivesTheKeypadBack() {
        armAndAdd("1", "2")
        // cancel returns the trick to NORMAL, after which further pluses and face-down readings
        // are ignored.
        trick.cancel()
        assertEquals(MagicTrickManager.State.NORMAL, trick.state)
        assertTrue(trick.buttonsEnabled)
        assertFalse(trick.handlePlus())
        assertEquals(MagicTrickManager.SensorAction.NONE, trick.onSensorChanged(-9.8f))
    }
}
