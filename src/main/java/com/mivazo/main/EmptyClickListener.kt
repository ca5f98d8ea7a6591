/*
 * Stateless no-op click listener shared by dialog buttons that need no action.
 */
package com.mivazo.main

import android.content.DialogInterface

object EmptyClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        // 不响应点击
    }
}
