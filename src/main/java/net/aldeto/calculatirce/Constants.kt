/*
 * Holds one fixed calendar instant with milliseconds zeroed, built on first access.
 */
package net.aldeto.calculatirce

import java.util.Calendar

object Constants {
    val EXPIRATION_DATE: Calendar = Calendar.getInstance().apply {
        set(2026, Calendar.JULY, 1, 0, 0, 0)
        set(Calendar.MILLISECOND, 0)
    }
}
