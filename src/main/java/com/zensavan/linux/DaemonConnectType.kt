/*
 * Serializable enum of two connection kinds, encoded by kotlinx.serialization under their constant
 * names.
 */
package com.zensavan.linux

import kotlinx.serialization.Serializable

@Serializable
private enum class DaemonConnectType {
    VLESS, CUSTOM
}
