/*
 * Adds a Context shortcut to the shared AppDatabase instance, and a digits-only string check that
 * PhotoDialog uses to tell resource ids from urls.
 */
package app.refresh

import android.content.Context
import java.util.regex.Pattern

val Context.database: AppDatabase
    get() = AppDatabase.getInstance(getApplicationContext())

fun String.isNumeric(): Boolean {
    // Only ASCII digits match, so a sign, a decimal point or an empty string makes the result false.
    val pattern = Pattern.compile("[0-9]+")
    return pattern.matcher(this).matches()
}
