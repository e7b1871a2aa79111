/*
 * Lists two protocol kinds, VLESS and CUSTOM, as enum constants.
 */
package com.zensavan.core.ui

enum class ProtocolType {
    VLESS, CUSTOM
}
