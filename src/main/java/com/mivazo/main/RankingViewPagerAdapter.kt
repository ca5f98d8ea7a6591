/*
 * Serves a ViewPager from a caller-owned list of prebuilt page views; each page's key object is
 * the View itself, attached on instantiate and removed on destroy.
 */
package com.mivazo.main

import android.support.v4.view.PagerAdapter
import android.view.View
import android.view.ViewGroup

class RankingViewPagerAdapter(private val views: List<View>) : PagerAdapter() {

    override fun getPageTitle(position: Int): String? {
        return null
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(views[position])
    }

    override fun getCount(): Int {
        return views.size
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        return view === `object`
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // A view still attached elsewhere is detached first, because addView throws for a child
        // that already has a parent.
        if (views[position].parent != null) {
            (views[position].parent as ViewGroup).removeView(views[position])
        }
        container.addView(views[position])
        return views[position]
    }
}
