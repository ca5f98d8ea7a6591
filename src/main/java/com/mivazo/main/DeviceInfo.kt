/*
 * Reads facts about the device: the phone's device id through TelephonyManager, and the model and
 * SDK level from Build.
 */
package com.mivazo.main

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.telephony.TelephonyManager

object DeviceInfo {
    /**手机设备号；平台不允许读取时为 null*/
    @SuppressLint("MissingPermission", "HardwareIds")
    fun getDeviceNum(context: Context): String? {
        // Any exception from the service lookup or the id read, such as a SecurityException when
        // permission is missing, ends as null instead of reaching the caller.
        return try {
            val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?
            telephonyManager?.deviceId
        } catch (e: Exception) {
            null
        }
    }

    fun getDeviceModel(): String {
        return Build.MODEL
    }

    fun getSdkVersion(): String {
        // The SDK level comes back as text, so level 28 becomes "28".
        return Build.VERSION.SDK_INT.toString()
    }
}
