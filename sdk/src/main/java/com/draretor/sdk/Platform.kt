/*
 * Describes the host platform; currentPlatform() always returns AndroidPlatform.
 */
package com.draretor.sdk

interface Platform {
    val name: String
    val osVersion: String
}

fun currentPlatform(): Platform = AndroidPlatform
