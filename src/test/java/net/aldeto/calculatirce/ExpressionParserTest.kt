/*
 * Tests ExpressionParser on its own, using the ASCII operators * and / and a dot as the decimal
 * mark rather than the ×, ÷ and comma the engine shows. Doubles are compared with zero tolerance,
 * so each case must come out exact.
 */
package net.aldeto.calculatirce

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ExpressionParserTest {

    private fun parse(input: String) = ExpressionParser(input).parse()

    @Test
    fun timesAndDivideBindTighterThanPlusAndMinus() {
        assertEquals(14.0, parse("2+3*4"), 0.0)
        assertEquals(20.0, parse("(2+3)*4"), 0.0)
        assertEquals(1.5, parse("1.5"), 0.0)
    }

    @Test
    fun operatorsOfOneLevelRunLeftToRight() {
        // 2-3-4 groups as (2-3)-4 = -5, not 2-(3-4) = 3.
        assertEquals(-5.0, parse("2-3-4"), 0.0)
        assertEquals(1.0, parse("8/4/2"), 0.0)
    }

    @Test
    fun unarySignsBindTightest() {
        assertEquals(6.0, parse("-2*-3"), 0.0)
        // Signs stack, so --2 negates twice.
        assertEquals(2.0, parse("--2"), 0.0)
        assertEquals(2.0, parse("+2"), 0.0)
        assertEquals(-1.0, parse("-(3-2)"), 0.0)
    }

    @Test
    fun divisionByZeroIsNotANumber() {
        // Dividing by zero yields NaN rather than a number.
        assertTrue(parse("1/0").isNaN())
    }
}
