package com.zensavan.core.device

import java.nio.file.Files
import java.nio.file.Path

/**
 * The first thing main() constructs; it creates the config directory that the daemon writes into.
 */
class DeviceFingerprint(configDir: Path) {
    init {
        // createDirectories also succeeds when the directory already exists, so constructing this
        // again does not fail.
        Files.createDirectories(configDir)
    }
}
