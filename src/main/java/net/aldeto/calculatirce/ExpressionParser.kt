/*
 * Evaluates an arithmetic string with +, -, *, /, unary signs, parentheses and dot-decimal numbers
 * by recursive descent. All levels share one read position, pos, which is never reset, so each
 * instance parses once. Each level calls the tighter one below it, so * and / bind before + and -,
 * and both pairs group left to right.
 */
package net.aldeto.calculatirce

class ExpressionParser(private val input: String) {
    private var pos = 0

    fun parse(): Double = parseExpression()

    private fun parseExpression(): Double {
        var result = parseTerm()
        while (pos < input.length && input[pos] in "+-") {
            val op = input[pos++]
            val right = parseTerm()
            result = if (op == '+') result + right else result - right
        }
        return result
    }

    private fun parseTerm(): Double {
        var result = parseUnary()
        while (pos < input.length && input[pos] in "*/") {
            val op = input[pos++]
            val right = parseUnary()
            result = if (op == '*') {
                result * right
            } else {
                // Division by zero gives NaN, not infinity.
                if (right == 0.0) Double.NaN else result / right
            }
        }
        return result
    }

    private fun parseUnary(): Double {
        if (pos < input.length && input[pos] == '-') {
            pos++
            return -parseUnary()
        }
        if (pos < input.length && input[pos] == '+') {
            pos++
            return parseUnary()
        }
        return parsePrimary()
    }

    private fun parsePrimary(): Double {
        if (pos < input.length && input[pos] == '(') {
            pos++
            val result = parseExpression()
            // A missing ")" is accepted, and the group then ends at the end of the input.
            if (pos < input.length && input[pos] == ')') pos++
            return result
        }
        val start = pos
        while (pos < input.length && (input[pos].isDigit() || input[pos] == '.')) {
            pos++
        }
        // An absent number counts as 0, and so does an unparsable one such as "1.2.3".
        if (pos == start) return 0.0
        return input.substring(start, pos).toDoubleOrNull() ?: 0.0
    }
}
