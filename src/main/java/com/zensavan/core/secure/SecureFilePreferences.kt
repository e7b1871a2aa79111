/*
 * Declares SecureFilePreferences, built from a directory and a DeviceFingerprint, with no members.
 */
package com.zensavan.core.secure

import com.zensavan.core.device.DeviceFingerprint
import java.nio.file.Path

@Suppress("UNUSED_PARAMETER")
class SecureFilePreferences(configDir: Path, fingerprint: DeviceFingerprint)
