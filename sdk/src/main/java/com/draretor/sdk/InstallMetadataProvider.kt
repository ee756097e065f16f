/*
 * Supplies the InstallMetadata snapshot; implementations choose where values come from.
 */
package com.draretor.sdk

interface InstallMetadataProvider {
    fun metadata(): InstallMetadata
}
