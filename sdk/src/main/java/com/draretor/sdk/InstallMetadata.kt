/*
 * Device and app descriptors for an install, all held as strings.
 */
package com.draretor.sdk

data class InstallMetadata(
    val osVersion: String,
    val appVersion: String,
    val deviceModel: String,
    val locale: String
)
