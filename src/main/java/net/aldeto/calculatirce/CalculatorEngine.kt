/*
 * Keeps a calculator expression as text in one buffer and evaluates it through ExpressionParser.
 * The digit, operator, decimal, parenthesis and percent methods each look at the buffer's last
 * character, so most invalid sequences are never entered. isResultDisplayed marks that the buffer
 * holds a result: the next digit, decimal or parenthesis starts a new expression, while an
 * operator continues from the result. Evaluation drops trailing operators, closes open parentheses
 * and maps ×, ÷, comma and % to parser syntax. The result is formatted with a comma as decimal
 * separator.
 */
package net.aldeto.calculatirce

import java.util.Locale

class CalculatorEngine {

    /**
     * The expression as typed, with ×, ÷, comma decimals, % and parentheses; every edit and every
     * evaluation reads this one builder.
     */
    private val buffer = StringBuilder()

    /**
     * Set by performEquals and by the expression setter; appendNewline leaves it unchanged.
     */
    var isResultDisplayed: Boolean = false
        private set

    fun appendDigit(digit: Char) {
        if (isResultDisplayed) {
            buffer.clear()
            isResultDisplayed = false
        }
        // Après ) ou % : insérer implicitement ×
        if (buffer.isNotEmpty() && ")%".contains(buffer.last())) {
            buffer.append('×')
        }
        // Remplacer le 0 de tête au lieu d'en ajouter un autre
        if (currentNumber == "0" && digit != '0') {
            buffer.deleteCharAt(buffer.length - 1)
        } else if (currentNumber == "0" && digit == '0') {
            return
        }
        buffer.append(digit)
    }

    fun appendOperator(op: Char) {
        // Unlike digits, an operator keeps the shown result and continues from it; a shown
        // "Erreur" is no number, so it is dropped.
        if (isResultDisplayed) {
            isResultDisplayed = false
            if (buffer.toString() == "Erreur") buffer.clear()
        }
        // An empty expression accepts only a leading minus as a sign; other operators are ignored.
        if (buffer.isEmpty()) {
            if (op == '-') buffer.append(op)
            return
        }
        val last = buffer.last()
        if (last in "+-×÷") {
            // A minus after × or ÷ is kept as a sign ("5×-3"); any other operator replaces the
            // previous one, together with the × or ÷ before such a sign ("5×-" then ÷ is "5÷").
            if (op == '-' && last in "×÷") {
                buffer.append(op)
                return
            }
            buffer.deleteCharAt(buffer.length - 1)
            if (op != '-' && buffer.isNotEmpty() && buffer.last() in "×÷") {
                buffer.deleteCharAt(buffer.length - 1)
            }
            buffer.append(op)
            return
        }
        // After "(", only a minus is accepted, as a sign.
        if (last == '(') {
            if (op == '-') buffer.append(op)
            return
        }
        buffer.append(op)
    }

    fun appendDecimal() {
        if (isResultDisplayed) {
            buffer.clear()
            isResultDisplayed = false
        }
        // A number takes one comma at most: after "3,5", another comma is ignored.
        if (currentNumber.contains(',')) return
        if (buffer.isEmpty() || buffer.last() in "+-×÷(") {
            buffer.append("0,")
        } else if (buffer.last() in ")%") {
            buffer.append("×0,")
        } else {
            buffer.append(',')
        }
    }

    fun appendParenthesis() {
        if (isResultDisplayed) {
            buffer.clear()
            isResultDisplayed = false
        }
        // Counts over the whole buffer decide whether a ")" still has an open partner.
        var openCount = 0
        for (i in buffer.indices) if (buffer[i] == '(') openCount++
        var closeCount = 0
        for (i in buffer.indices) if (buffer[i] == ')') closeCount++

        if (buffer.isEmpty() || buffer.last() in "+-×÷(") {
            buffer.append('(')
        } else if (openCount > closeCount && (buffer.last().isDigit() || buffer.last() in ")%,")) {
            buffer.append(')')
        } else {
            buffer.append("×(")
        }
    }

    /**
     * Newlines are removed before evaluation, so they only affect layout.
     */
    fun appendNewline() {
        buffer.append('\n')
    }

    fun appendPercent() {
        if (buffer.isEmpty()) return
        // Percent is evaluated as ×0.01, so "200×10%" gives 20.
        if (buffer.last().isDigit() || buffer.last() == ')') {
            buffer.append('%')
            isResultDisplayed = false
        }
    }

    fun backspace() {
        // Backspace on a shown result erases it whole rather than one character.
        if (isResultDisplayed) {
            buffer.clear()
            isResultDisplayed = false
            return
        }
        if (buffer.isNotEmpty()) buffer.deleteCharAt(buffer.length - 1)
    }

    fun clear() {
        buffer.clear()
        isResultDisplayed = false
    }

    var expression: String
        get() = buffer.toString()
        set(value) {
            buffer.clear()
            buffer.append(value)
            isResultDisplayed = true
        }

    /**
     * On failure it returns null and leaves the buffer as it was.
     */
    fun performEquals(): String? {
        val result = evaluate() ?: return null
        buffer.clear()
        buffer.append(result)
        isResultDisplayed = true
        return result
    }

    fun evaluateToDouble(): Double? {
        if (buffer.isEmpty()) return null
        // Any exception thrown while normalizing or parsing makes the result null.
        return try {
            var expr = buffer.toString().replace("\n", "")
            val open = expr.count { it == '(' }
            val close = expr.count { it == ')' }
            while (expr.isNotEmpty() && expr.last() in "+-×÷") {
                expr = expr.dropLast(1)
            }
            // Unclosed parentheses are then closed: "2×(3+4" and "2×(3+4×" become "2×(3+4)".
            repeat(open - close) { expr += ")" }
            if (expr.isEmpty()) return null
            val normalized = expr.replace('×', '*')
                .replace('÷', '/')
                .replace(',', '.')
                .replace("\u2212", "-")
                .replace("%", "*0.01")
            ExpressionParser(normalized).parse()
        } catch (e: Exception) {
            null
        }
    }

    fun evaluate(): String? {
        val result = evaluateToDouble() ?: return null
        return formatResult(result)
    }

    /**
     * Empty when the buffer ends in an operator, parenthesis or percent.
     */
    private val currentNumber: String
        get() {
            if (buffer.isEmpty()) return ""
            var i = buffer.length - 1
            while (i >= 0 && (buffer[i].isDigit() || buffer[i] == ',')) i--
            return buffer.substring(i + 1)
        }

    private fun formatResult(value: Double): String {
        // The parser returns NaN for division by zero, so that case shows "Erreur".
        if (value.isNaN() || value.isInfinite()) return "Erreur"
        val longValue = value.toLong()
        // Whole values within ±1e15 print without decimals: 12.0 gives "12".
        if (value == longValue.toDouble() && value in -1e15..1e15) {
            return longValue.toString()
        }
        // 0.5 formats as "0.5000000000", trims to "0.5", then becomes "0,5".
        return "%.10f".format(Locale.US, value).trimEnd('0').trimEnd('.').replace('.', ',')
    }
}
