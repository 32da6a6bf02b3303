package com.jalverex.ptthex

import android.app.PendingIntent
import android.content.Context
import android.view.KeyEvent

internal fun hotkeyOwnerFor(context: Context, event: KeyEvent, transport: String, captureSource: String): String {
    val unified = UnifiedAccessoryInputEngine.fromKeyEvent(context, captureSource, transport, event)
    return "${unified.deviceStableFingerprint.orEmpty()}|${unified.transport}|${unified.protocol.orEmpty()}|${unified.mediaCommand.orEmpty()}|${event.keyCode}|${event.scanCode}|${event.source}"
        .trim()
        .lowercase()
        .replace(Regex(""), " ")
}

// Checks whether the stored "button:" identity matches this key under any of the transport aliases.
private fun canonicalButtonMatches(
    expected: String,
    deviceFingerprint: String?,
    transport: String?,
    protocol: String?,
    keyCode: Int,
    scanCode: Int,
    androidSource: Int,
    mediaCommand: String?
): Boolean {
    if (expected.isBlank() || deviceFingerprint.isNullOrBlank()) return false
    val protocolKey = protocol ?: "unknown"
    val transportAliases = linkedSetOf(transport ?: "unknown", when (transport) {
        "media_button" -> "media_session"
        "android_keyevent" -> "android_keyevent"
        "volume_fallback" -> "volume_fallback"
        else -> transport ?: "unknown"
    })
    val fingerprints = when (protocolKey) {
        "wired_media_button", "" -> listOf(
            mediaCommand.orEmpty(),
            if (protocolKey == "" && mediaCommand != null) mediaCommand else "",
            if (protocolKey == "" && mediaCommand != null) mediaCommand else "",
            "${keyCode}|${scanCode}|${androidSource}"
        )
        else -> listOf(
            "${keyCode}|${scanCode}|${androidSource}",
            "",
            "",
            keyCode.toString(),
            ""
        )
    }.joinToString("|").trim().lowercase().replace(Regex(""), " ")
    return transportAliases.any { transportKey ->
        val candidate = listOf(
            deviceFingerprint,
            transportKey,
            protocolKey,
            fingerprints
        ).joinToString("|").trim().lowercase().replace(Regex(""), " ")
        "button:$candidate" == expected.lowercase()
    }
}

internal fun pendingIntentFlags(): Int =
    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
