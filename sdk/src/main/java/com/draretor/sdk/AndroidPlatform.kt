/*
 * Identifies the platform as android, with the current OS release.
 */
package com.draretor.sdk

import android.os.Build

internal object AndroidPlatform : Platform {
    override val name: String = "android"
    override val osVersion: String
        get() = Build.VERSION.RELEASE ?: "unknown"
}
