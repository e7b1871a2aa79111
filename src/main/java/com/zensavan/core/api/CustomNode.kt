package com.zensavan.core.api

import kotlinx.serialization.Serializable

/**
 * A custom node that the daemon's custom connect reaches through CustomSocks5Server.
 */
@Serializable
data class CustomNode(
    val host: String,
    val port: Int,
)
