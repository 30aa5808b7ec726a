/*
 * Drives CalculatorEngine through the same key calls that MainActivity's buttons make, then checks
 * both the typed expression text and the evaluated result. JUnit gives each test its own engine,
 * but within a test the helpers clear it before typing, so several checks can be chained. Results
 * use a comma as the decimal mark. Equals puts the engine into a result-displayed state, and the
 * next key either extends that result or discards it.
 */
package net.aldeto.calculatirce

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class CalculatorEngineTest {

    private val engine = CalculatorEngine()

    /** Presses keys as MainActivity's buttons do; '(' and ')' both press the parentheses button. */
    private fun type(keys: String): CalculatorEngine {
        // Any character that is not a digit, comma, parenthesis, percent or newline goes to
        // appendOperator, so the test strings use ×, ÷, + and - exactly as the engine stores them.
        for (key in keys) when (key) {
            in '0'..'9' -> engine.appendDigit(key)
            ',' -> engine.appendDecimal()
            '(', ')' -> engine.appendParenthesis()
            '%' -> engine.appendPercent()
            '\n' -> engine.appendNewline()
            else -> engine.appendOperator(key)
        }
        return engine
    }

    private fun valueOf(keys: String): String? {
        // Clearing first lets one test call valueOf or typed several times in a row without
        // earlier input leaking in.
        engine.clear()
        return type(keys).evaluate()
    }

    private fun typed(keys: String): String {
        engine.clear()
        return type(keys).expression
    }

    /** Types [keys] while the result of 2+3 is shown. */
    private fun afterResult(keys: String): String {
        engine.clear()
        // performEquals leaves 5 as the expression with isResultDisplayed set, which is the state
        // that the keys in [keys] act on.
        type("2+3").performEquals()
        return type(keys).expression
    }

    @Test
    fun typingShowsTheExpressionAndItsLiveValue() {
        type("12+3×4")
        assertEquals("12+3×4", engine.expression)
        assertEquals("24", engine.evaluate())
        assertFalse(engine.isResultDisplayed)
    }

    @Test
    fun equalsReplacesTheExpressionWithItsResult() {
        // With nothing typed there is no value, so equals returns null.
        assertNull(engine.performEquals())
        assertEquals("3,5", type("7÷2").performEquals())
        assertEquals("3,5", engine.expression)
        assertTrue(engine.isResultDisplayed)

        engine.clear()
        // Division by zero gives the error text instead of a number.
        assertEquals("Erreur", type("5÷0").performEquals())
    }

    @Test
    fun backspaceRemovesTheLastCharacterOrTheWholeResultAndClearEmpties() {
        type("12+").backspace()
        assertEquals("12", engine.expression)
        // Once a result is shown, backspace removes all of it at once, not just its last digit,
        // and leaves the result state.
        engine.performEquals()
        engine.backspace()
        assertEquals("", engine.expression)
        assertFalse(engine.isResultDisplayed)

        type("9×9").clear()
        assertEquals("", engine.expression)
        assertNull(engine.evaluate())
    }

    @Test
    fun closingParenthesisAndPercentAreFollowedByAnImplicitTimes() {
        // A digit after ')' or '%' gets a × inserted, and a comma there becomes ×0, so the new
        // number still starts with a digit.
        assertEquals("(2)×3", typed("(2)3"))
        assertEquals("50%×2", typed("50%2"))
        // evaluate reads the expression typed just above: 50% is 0,5, and times 2 gives 1.
        assertEquals("1", engine.evaluate())
        assertEquals("(2)×0,", typed("(2),"))
    }

    @Test
    fun aLeadingZeroIsReplacedAndNotRepeated() {
        assertEquals("0", typed("00"))
        // A zero that begins a number is replaced by the next digit, while 100 keeps its zeros
        // because they follow a 1.
        assertEquals("1+5", typed("1+05"))
        assertEquals("100", typed("100"))
    }

    @Test
    fun aNumberTakesOneCommaAndABareCommaGetsAZero() {
        // The second comma in ,5,2 is ignored, and the leading one is written as 0,.
        assertEquals("0,52", typed(",5,2"))
        assertEquals("1,5+0,2", typed("1,5+,2"))
        assertEquals("1,7", engine.evaluate())
    }

    @Test
    fun theParenthesesButtonOpensClosesOrMultiplies() {
        // The same button writes '(' or ')' depending on what precedes it: ')' closes an open,
        // finished group as in (2+3); after a digit or ')' it inserts × and opens; after '(' it
        // opens again.
        assertEquals("(", typed("("))
        assertEquals("3+(", typed("3+("))
        assertEquals("(2+3)", typed("(2+3)"))
        assertEquals("2×(", typed("2("))
        assertEquals("(2)×(", typed("(2)("))
        assertEquals("((", typed("(("))
    }

    @Test
    fun percentFollowsOnlyANumberOrAParenthesis() {
        // Percent divides the preceding operand by 100, so (2+3)% is 5÷100 = 0,05; it is refused
        // with nothing before it or right after an operator.
        assertEquals("0,5", valueOf("50%"))
        assertEquals("0,05", valueOf("(2+3)%"))
        assertEquals("", typed("%"))
        assertEquals("5+", typed("5+%"))
    }

    @Test
    fun anOperatorReplacesTheLastOneExceptMinusAsASign() {
        // Leading +, × and ÷ are dropped, but - starts a negative number. A later operator
        // replaces the previous one, and one typed after a sign minus replaces both, so 5×-÷3
        // becomes 5÷3. Right after '(', × is dropped and - is kept.
        assertEquals("", typed("+×÷"))
        assertEquals("-3", typed("-3"))
        assertEquals("5×", typed("5+×"))
        assertEquals("-15", valueOf("5×-3"))
        assertEquals("5÷3", typed("5×-÷3"))
        assertEquals("(-", typed("(×-"))
    }

    @Test
    fun aResultIsKeptByAnOperatorAndDroppedByADigitOrAComma() {
        // An operator continues from the shown 5, while a digit or comma starts afresh, the comma
        // again as 0,.
        assertEquals("5+4", afterResult("+4"))
        assertFalse(engine.isResultDisplayed)
        assertEquals("7", afterResult("7"))
        assertEquals("0,", afterResult(","))
    }

    @Test
    fun evaluationClosesParenthesesAndSkipsTrailingOperatorsAndNewlines() {
        // Open groups are closed and trailing operators dropped before evaluating, so 2×(3× reads
        // as 2×(3) = 6 and 5×- as 5. Newlines are skipped, so 12+\n3 is 15. A lone - has no value.
        assertEquals("14", valueOf("2×(3+4"))
        assertEquals("6", valueOf("2×(3×"))
        assertEquals("5", valueOf("5×-"))
        assertEquals("15", valueOf("12+\n3"))
        assertNull(valueOf("-"))
    }

    @Test
    fun resultsAreWholeOrHaveAtMostTenDecimalsWithACommaMark() {
        // Whole results show no decimals and others keep at most ten, as 1÷3 shows. 0,1+0,2 comes
        // out as exactly 0,3 with no binary rounding tail.
        assertEquals("3", valueOf("6÷2"))
        assertEquals("0,3333333333", valueOf("1÷3"))
        assertEquals("0,3", valueOf("0,1+0,2"))
        assertEquals("-0,5", valueOf("-1÷2"))
    }
}
