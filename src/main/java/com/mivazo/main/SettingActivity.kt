/*
 * Lists the app's languages plus one native ad row, and lets the user pick a language. The rows
 * are built from languageNames with the stored position marked selected, and the ad row is
 * appended last. A click on a language row resolves the code from the parallel languageCodes
 * array, applies it through LocaleHelper, stores it in CustomApplication and SharedPreferences,
 * and moves the selection mark. attachBaseContext reads CustomApplication.language in the same way
 * as the ranking screen, so screens created afterwards use the new language.
 */
package com.mivazo.main

import android.content.Context
import android.content.res.Resources
import android.os.Build
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import app.refresh.LocaleHelper
import app.refresh.LogUtil
import com.btfl.pics.R
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import app.pics.entity.Language
import android.support.v7.widget.RecyclerView
import android.widget.ImageView
import java.util.Locale

class SettingActivity : AppCompatActivity() {

    private lateinit var adapter: BaseQuickAdapter<Language, BaseViewHolder>
    private val languages = mutableListOf<Language>()
    private val ivBack by lazy { findViewById<ImageView>(R.id.ivBack) }
    private val rclLanguage by lazy { findViewById<RecyclerView>(R.id.rclLanguage) }
    /**
     * languageNames and languageCodes are parallel: index i names code i, and index 0, with its
     * empty code, stands for the system language.
     */
    private val languageNames = arrayOf("Default", "Deutsch", "English", "Español", "Français", "Italiano", "Português", "لغة عربية", "中文")
    private val languageCodes = arrayOf("", "de", "en", "es", "fr", "it", "pt", "ar", "zh")

    override fun attachBaseContext(newBase: Context?) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            super.attachBaseContext(LocaleHelper.createLocaleContext(newBase!!, Locale(CustomApplication.language)))
        } else {
            super.attachBaseContext(newBase)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting)

        ivBack.setOnClickListener { finish() }

        LogUtil.log("logsss", "onCreate")
        // The saved position, 0 when nothing is stored, marks which row is selected; positions
        // follow the order of languageNames.
        val languageWhich = getSharedPreferences("appData", Context.MODE_PRIVATE).getInt("language_which", 0)
        for (i in languageNames.indices) {
            languages.add(Language(languageNames[i], i == languageWhich))
        }
        // The ad row is added last, so with nine languages it sits at position 9.
        languages.add(Language(itemType = 292))

        // Item type 291 is a language row, 292 the native ad row
        adapter = object : BaseMultiItemQuickAdapter<Language, BaseViewHolder>(languages) {
            init {
                addItemType(291, R.layout.item_language_select)
                addItemType(292, R.layout.item_language_ad)
            }

            override fun convert(helper: BaseViewHolder, item: Language) {
                when (item.itemType) {
                    291 -> {
                        helper.setText(R.id.tvLanguage, item.name)
                        helper.setVisible(R.id.ivSelect, item.selected)
                    }
                    292 -> {
                        // Each binding of the ad row asks its AdLinearLayout to load, using the
                        // unit id from string resource id14.
                        helper.getView<AdLinearLayout>(R.id.adNative).loadAd(getString(R.string.id14))
                    }
                }
            }
        }

        rclLanguage.adapter = adapter
        val itemDecoration = DividerItemDecoration(this, DividerItemDecoration.getVerticalOrientation(), false)
        itemDecoration.setDividerColor(resources.getColor(R.color.gray))
        rclLanguage.addItemDecoration(itemDecoration)
        rclLanguage.layoutManager = LinearLayoutManager(this)

        adapter.setOnItemClickListener { _, _, position ->
            // The ad row lies past the end of languageCodes and chooses no language.
            if (position >= languageCodes.size) return@setOnItemClickListener
            CustomApplication.languageChanged = true
            var language = ""
            if (position < languageCodes.size) {
                language = languageCodes[position]
            }
            // An empty code means the system language
            if (language.isEmpty()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // On N and above, the first locale of the system configuration supplies the
                    // language; below N, the default Locale does.
                    language = Resources.getSystem().configuration.locales.get(0).language
                } else {
                    language = Locale.getDefault().language
                }
                LocaleHelper.updateLocale(Locale(language), this)
            } else {
                LocaleHelper.updateLocale(Locale(language), this)
            }
            // Both the row position and the resolved code are stored, so choosing Default saves
            // position 0 but the system's language code, for example "de" on a German device.
            CustomApplication.language = language
            getSharedPreferences("appData", Context.MODE_PRIVATE).edit().putInt("language_which", position).apply()
            getSharedPreferences("appData", Context.MODE_PRIVATE).edit().putString("language", language).apply()

            // Single selection: the clicked row is marked and every other row, the ad row
            // included, is cleared before the list redraws.
            val item = adapter.data[position]
            if (!item.selected) {
                item.selected = true
            }
            for ((index, t) in adapter.data.withIndex()) {
                if (index != position) {
                    t.selected = false
                }
            }
            adapter.notifyDataSetChanged()
        }
    }
}
