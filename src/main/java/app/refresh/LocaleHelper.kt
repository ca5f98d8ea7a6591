/*
 * Applies a chosen Locale to an activity's or context's resources. setLocaleAndRecreate updates
 * the resource configuration in place only below API 24, and on every level it recreates the
 * activity. updateLocale does the same in-place update with no recreate. createLocaleContext, on
 * API 24 and above, returns a new context built from the modified configuration.
 */
package app.refresh

import android.app.Activity
import android.content.Context
import android.os.Build
import android.os.LocaleList
import android.support.annotation.RequiresApi
import java.util.Locale

object LocaleHelper {
    /**Applies the locale below API 24 and recreates the activity.
     */
    fun setLocaleAndRecreate(locale: Locale, context: Activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            context.recreate()
        } else {
            val configuration = context.resources.configuration
            configuration.setLocale(locale)
            val dm = context.resources.displayMetrics
            context.resources.updateConfiguration(configuration, dm)
            context.recreate()
        }
    }

    fun updateLocale(locale: Locale, context: Context) {
        val configuration = context.resources.configuration
        configuration.setLocale(locale)
        val dm = context.resources.displayMetrics
        context.resources.updateConfiguration(configuration, dm)
    }

    @RequiresApi(Build.VERSION_CODES.N)
    fun createLocaleContext(context: Context, locale: Locale): Context {
        val configuration = context.resources.configuration
        configuration.setLocale(locale)
        val localeList = LocaleList(locale)
        // This sets the default LocaleList for the whole process, so later default-locale lookups
        // see it as well as the returned context.
        LocaleList.setDefault(localeList)
        configuration.setLocales(localeList)
        return context.createConfigurationContext(configuration)
    }
}
