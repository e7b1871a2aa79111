/*
 * Serializable status record with a required connected flag and three optional details.
 */
package com.zensavan.linux

import kotlinx.serialization.Serializable

/**
 * Defaults of null let decoding succeed when the optional keys are absent.
 */
@Serializable
private data class DaemonStatusResponse(
    val connected: Boolean,
    val lastError: String? = null,
    val pid: Long? = null,
    val lastConnectAt: String? = null,
)
