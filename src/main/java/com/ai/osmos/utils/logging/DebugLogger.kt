/*
 * Gates Logcat debug output behind one flag. The flag is @Volatile so threads see a change made on
 * another thread.
 */
package com.ai.osmos.utils.logging

import android.util.Log
import com.ai.osmos.utils.common.Constants

/**
 * Logs only while debug is enabled.
 */
object DebugLogger {
    @Volatile
    var isDebugEnabled = false

    fun log(message: String) = log(Constants.LOG_TAG, message)

    fun log(tag: String, message: String) {
        if (isDebugEnabled) {
            Log.d(tag, message)
        }
    }
}
