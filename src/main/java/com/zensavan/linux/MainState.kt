/*
 * Bundles loading progress, errors, fetched config, protocol choice, the two node lists with their
 * selected indices, daemon status and latencies into one immutable value.
 */
package com.zensavan.linux

import com.zensavan.core.api.ConfigResponse
import com.zensavan.core.api.CustomConfig
import com.zensavan.core.api.CustomNode
import com.zensavan.core.ui.ProtocolType
import com.zensavan.core.vpn.VlessLink

/**
 * Every property has a default, so MainState() is an idle, empty state. The selected indices start
 * at 0 even while their lists are empty, so an index alone does not prove that an element exists.
 */
internal data class MainState(
    val isLoading: Boolean = false,
    val loadingStage: String? = null,
    val error: String? = null,
    val config: ConfigResponse? = null,
    val availableProtocols: List<ProtocolType> = emptyList(),
    val selectedProtocol: ProtocolType? = null,
    val marzbanRawLinks: List<String> = emptyList(),
    val marzbanLinks: List<VlessLink> = emptyList(),
    val selectedLinkIndex: Int = 0,
    val customConfig: CustomConfig? = null,
    val customNodes: List<CustomNode> = emptyList(),
    val selectedCustomNodeIndex: Int = 0,
    val daemonConnected: Boolean = false,
    val daemonReachable: Boolean = false,
    val nodeLatencyMs: List<Int> = emptyList(),
)
