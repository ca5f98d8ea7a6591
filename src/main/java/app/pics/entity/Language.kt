/*
 * A row of the language list for a multi-type adapter; itemType fixes the row kind once, at
 * construction.
 */
package app.pics.entity

import com.chad.library.adapter.base.entity.MultiItemEntity

/**语言，291 语言行，292 原生广告行*/
class Language(val name: String = "", var selected: Boolean = false, itemType: Int = 291) : MultiItemEntity {
    private val type = itemType

    override fun getItemType(): Int {
        return type
    }
}
