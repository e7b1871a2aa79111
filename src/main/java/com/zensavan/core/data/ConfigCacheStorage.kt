/*
 * Declares ConfigCacheStorage, built from a config directory path, with no members.
 */
package com.zensavan.core.data

import java.nio.file.Path

@Suppress("UNUSED_PARAMETER")
class ConfigCacheStorage(configDir: Path)
