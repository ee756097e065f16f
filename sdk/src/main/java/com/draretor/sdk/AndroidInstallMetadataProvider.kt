/*
 * Reports the OS release, app version name, device model and default locale tag of the running
 * app, and uses "unknown" for any value the platform does not supply.
 */
package com.draretor.sdk

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import java.util.Locale

internal class AndroidInstallMetadataProvider(
    context: Context,
) : InstallMetadataProvider {
    private val appContext = context.applicationContext

    override fun metadata(): InstallMetadata = InstallMetadata(
        osVersion = Build.VERSION.RELEASE ?: "unknown",
        appVersion = appVersion(),
        deviceModel = Build.MODEL ?: "unknown",
        locale = Locale.getDefault().toLanguageTag(),
    )

    private fun appVersion(): String {
        val packageName = appContext.packageName
        val versionName = runCatching {
            // Android 13 and later use the flags-object overload of getPackageInfo, while older
            // releases use the deprecated int-flags form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                appContext.packageManager
                    .getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(0))
                    .versionName
            } else {
                @Suppress("DEPRECATION")
                appContext.packageManager.getPackageInfo(packageName, 0).versionName
            }
        }.getOrNull()
        // A lookup error, a null name and a blank name all end as "unknown".
        return versionName?.takeIf { it.isNotBlank() } ?: "unknown"
    }
}
