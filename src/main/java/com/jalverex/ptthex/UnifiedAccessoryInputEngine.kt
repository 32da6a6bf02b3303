/*
 * Turns Android key events from accessories into AccessoryButtonEvent records, and reports
 * snapshots of the connected input, audio and USB devices. fromKeyEvent reads the event's
 * InputDevice and the current external audio route, and derives a stable descriptor, a Bluetooth
 * identity and a USB identity from them. Those values feed strongestDeviceFingerprint.
 * buttonFingerprint then embeds that device fingerprint, eventId hashes both fingerprints, and
 * confidenceFor grades the identity. logKeyEvent chains fromKeyEvent into logEvent, while
 * diagnostics builds plain maps from the same system services. The object holds no mutable state,
 * so every call queries the system again.
 */
package com.jalverex.ptthex

import android.content.Context
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.util.Log
import android.view.InputDevice
import android.view.KeyEvent
import java.security.MessageDigest
import java.util.Locale

object UnifiedAccessoryInputEngine {
    /**
     * These transport strings are compared in fromKeyEvent, protocolFor and confidenceFor. Any
     * other string is still accepted, but it yields protocol "unknown" and confidence 0.65 unless
     * the event has a strong identity.
     */
    const val TRANSPORT_ANDROID_KEY_EVENT = "android_keyevent"
    const val TRANSPORT_MEDIA_BUTTON = "media_button"
    const val TRANSPORT_VOLUME_FALLBACK = "volume_fallback"

    /**
     * Order matters: the identities are computed first, the device fingerprint is built from them,
     * the button fingerprint embeds the device fingerprint, and the event id hashes both
     * fingerprints, so a change to any earlier step changes every id after it.
     */
    fun fromKeyEvent(
        context: Context,
        captureSource: String,
        transport: String,
        event: KeyEvent,
        rawPayload: String? = null,
    ): AccessoryButtonEvent {
        // InputDevice.getDevice returns null for an unknown id, and then the descriptor, name,
        // ids, keyboardType and external fields all come out null.
        val inputDevice = InputDevice.getDevice(event.deviceId)
        val descriptor = inputDevice?.descriptor
        val deviceName = inputDevice?.name
        // A vendor or product id of zero counts as absent, so both ids must be nonzero before
        // usbIdentity or the vid/pid descriptor is built.
        val vendorId = inputDevice?.vendorId?.takeIf { it != 0 }
        val productId = inputDevice?.productId?.takeIf { it != 0 }
        // The audio route is read for every transport, but only media and volume-fallback events
        // use it for identity; the name fallback below uses it for any transport.
        val audioInfo = currentAudioRouteIdentity(context)
        val isMediaTransport = transport == TRANSPORT_MEDIA_BUTTON || transport == TRANSPORT_VOLUME_FALLBACK
        // The prefix holds only for SCO or A2DP routes, so a Bluetooth identity needs both a
        // media-style transport and a Bluetooth audio route.
        val bluetoothIdentity = audioInfo
            ?.takeIf { isMediaTransport && it.startsWith("audio:bluetooth:") }
        // Any input device with both ids qualifies, not just USB ones. The last segment falls back
        // from descriptor to name to the numeric device id, e.g. vendor 1234, product 5678, no
        // descriptor and name "Pad" give "input:usb:1234:5678:Pad".
        val usbIdentity = if (vendorId != null && productId != null) {
            "input:usb:" + vendorId + ":" + productId + ":" + (descriptor ?: deviceName ?: event.deviceId)
        } else {
            null
        }
        // The first match wins. A non-blank descriptor "abc" gives "input:abc"; with no
        // descriptor, ids 1234/5678 and no name give "input:vid:1234:pid:5678:". A media event
        // with neither falls back to "media:" plus the audio route.
        val stableDescriptor = when {
            !descriptor.isNullOrBlank() -> "input:$descriptor"
            vendorId != null && productId != null -> "input:vid:$vendorId:pid:$productId:${deviceName ?: ""}"
            isMediaTransport && audioInfo != null -> "media:$audioInfo"
            else -> null
        }
        // Without an input device name, fall back to the last segment of the audio route identity.
        val finalDeviceName = deviceName
            ?: audioInfo?.substringAfterLast(':')?.takeIf { it.isNotBlank() }
        // An eventTime of zero is replaced by the current wall-clock time, so timestamp is never
        // zero.
        val timestamp = event.eventTime.takeIf { it != 0L } ?: System.currentTimeMillis()
        val protocol = protocolFor(transport, event)
        val mediaCommand = mediaCommandName(event.keyCode)
        val deviceFingerprint = strongestDeviceFingerprint(
            stableDeviceDescriptor = stableDescriptor,
            bluetoothIdentity = bluetoothIdentity,
            usbIdentity = usbIdentity,
            vendorId = vendorId,
            productId = productId,
            deviceName = finalDeviceName,
            transport = transport,
        )
        // Only the digest of the payload reaches the fingerprints and the log line; a null payload
        // leaves an empty segment in the button fingerprint.
        val rawPayloadHash = rawPayload?.let { sha256Hex(it) }
        val buttonFingerprint = buttonFingerprint(
            deviceFingerprint = deviceFingerprint,
            transport = transport,
            protocol = protocol,
            captureSource = captureSource,
            keyCode = event.keyCode,
            scanCode = event.scanCode,
            source = event.source,
            mediaCommand = mediaCommand,
            rawPayloadHash = rawPayloadHash,
        )
        // Volume-fallback events and events captured from the activity's key-down/key-up callbacks
        // are marked as not consumable.
        val consumable = transport != TRANSPORT_VOLUME_FALLBACK &&
            captureSource != "activity_on_key_down" &&
            captureSource != "activity_on_key_up"
        // The HID usage fields are always null here, rawCode repeats keyCode, the vendor and
        // product ids are stored twice, and only one of avrCpCommand or hfpCommand is set, chosen
        // by protocol.
        return AccessoryButtonEvent(
            transport = transport,
            captureSource = captureSource,
            keyCode = event.keyCode,
            action = event.action,
            timestamp = timestamp,
            runtimeDeviceId = event.deviceId,
            stableDeviceDescriptor = stableDescriptor,
            deviceName = finalDeviceName,
            vendorId = vendorId,
            productId = productId,
            scanCode = event.scanCode,
            hidUsagePage = null,
            hidUsage = null,
            rawCode = event.keyCode,
            rawPayload = rawPayload,
            repeatCount = event.repeatCount,
            flags = event.flags,
            source = event.source,
            keyboardType = inputDevice?.keyboardType,
            external = inputDevice?.isExternal,
            bluetoothIdentity = bluetoothIdentity,
            usbIdentity = usbIdentity,
            eventId = eventId(deviceFingerprint, buttonFingerprint, event, timestamp),
            downTime = event.downTime.takeIf { it != 0L },
            protocol = protocol,
            deviceStableFingerprint = deviceFingerprint,
            usbVendorId = vendorId,
            usbProductId = productId,
            mediaCommand = mediaCommand,
            avrCpCommand = if (protocol == "avrcp") mediaCommand else null,
            hfpCommand = if (protocol == "hfp") mediaCommand else null,
            rawPayloadHash = rawPayloadHash,
            supportsDown = true,
            supportsUp = true,
            confidence = confidenceFor(transport, stableDescriptor, bluetoothIdentity, usbIdentity),
            supportsBackgroundDelivery = transport != TRANSPORT_VOLUME_FALLBACK,
            supportsConsumption = consumable,
            supportsDeviceIdentity = !deviceFingerprint.endsWith(":unknown"),
            buttonFingerprint = buttonFingerprint,
        )
    }

    /**
     * Builds the full event, including the audio route query and hashing, and only then logs it.
     */
    fun logKeyEvent(
        context: Context,
        captureSource: String,
        transport: String,
        event: KeyEvent,
        rawPayload: String? = null,
    ) {
        logEvent(fromKeyEvent(context, captureSource, transport, event, rawPayload))
    }

    fun logEvent(event: AccessoryButtonEvent) {
        // Emits everything on one info line, where null fields print as "null".
        Log.i(
            "PTTHexAccessoryInput",
            "event time=${event.timestamp} captureSource=${event.captureSource} transport=${event.transport} action=${actionName(event.action)} keyCode=${event.keyCode} scanCode=${event.scanCode} repeat=${event.repeatCount} flags=${event.flags} deviceId=${event.runtimeDeviceId} descriptor=${event.stableDeviceDescriptor} deviceName=${event.deviceName} vendorId=${event.vendorId} productId=${event.productId} source=${event.source} keyboardType=${event.keyboardType} external=${event.external} bluetoothIdentity=${event.bluetoothIdentity} usbIdentity=${event.usbIdentity} protocol=${event.protocol} deviceFingerprint=${event.deviceStableFingerprint} buttonFingerprint=${event.buttonFingerprint} mediaCommand=${event.mediaCommand} rawPayloadHash=${event.rawPayloadHash} supportsBackground=${event.supportsBackgroundDelivery} supportsConsumption=${event.supportsConsumption}",
        )
    }

    /**
     * debugEnabled is a fixed true. The three lists are gathered independently, and each is empty
     * when its service is missing.
     */
    fun diagnostics(context: Context): Map<String, Any?> {
        return mapOf(
            "debugEnabled" to true,
            "inputDevices" to inputDeviceDiagnostics(),
            "audioDevices" to audioDeviceDiagnostics(context),
            "usbDevices" to usbDiagnostics(context),
        )
    }

    private fun inputDeviceDiagnostics(): List<Map<String, Any?>> {
        // An id whose device disappears between getDeviceIds and getDevice is dropped rather than
        // reported with empty fields.
        return InputDevice.getDeviceIds().toList().mapNotNull { id ->
            val device = InputDevice.getDevice(id) ?: return@mapNotNull null
            mapOf(
                "id" to id,
                "descriptor" to device.descriptor,
                "name" to device.name,
                "vendorId" to device.vendorId,
                "productId" to device.productId,
                "sources" to device.sources,
                "keyboardType" to device.keyboardType,
                "external" to device.isExternal,
            )
        }
    }

    private fun audioDeviceDiagnostics(context: Context): List<Map<String, Any?>> {
        // If the audio service is unavailable, the result is an empty list instead of a failure.
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return emptyList()
        val outputs = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS).map { device ->
            audioDeviceMap(device, "output")
        }
        val inputs = audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS).map { device ->
            audioDeviceMap(device, "input")
        }
        // Outputs come before inputs, each keeping the order getDevices returned.
        return outputs + inputs
    }

    private fun audioDeviceMap(device: AudioDeviceInfo, role: String): Map<String, Any?> {
        // Reading the address is wrapped so that any exception becomes an empty string, and a null
        // product name also becomes an empty string.
        return mapOf(
            "id" to device.id,
            "role" to role,
            "type" to device.type,
            "productName" to device.productName?.toString().orEmpty(),
            "address" to runCatching { device.address ?: "" }.getOrDefault(""),
            "isSink" to device.isSink,
            "isSource" to device.isSource,
        )
    }

    private fun usbDiagnostics(context: Context): List<Map<String, Any?>> {
        val usbManager = context.getSystemService(Context.USB_SERVICE) as? UsbManager ?: return emptyList()
        // Each attached device reports whether this app holds USB permission for it, along with
        // its names and its interface tree.
        return usbManager.deviceList.values.map { device ->
            mapOf(
                "deviceName" to device.deviceName,
                "deviceId" to device.deviceId,
                "vendorId" to device.vendorId,
                "productId" to device.productId,
                "deviceClass" to device.deviceClass,
                "deviceSubclass" to device.deviceSubclass,
                "deviceProtocol" to device.deviceProtocol,
                "hasPermission" to usbManager.hasPermission(device),
                "manufacturer" to usbManufacturer(device),
                "productName" to usbProduct(device),
                "interfaces" to usbInterfaces(device),
            )
        }
    }

    private fun usbInterfaces(device: UsbDevice): List<Map<String, Any?>> {
        // Lists every interface index from zero to interfaceCount, so a device with no interfaces
        // gives an empty list.
        return (0 until device.interfaceCount).map { index ->
            val usbInterface = device.getInterface(index)
            mapOf(
                "id" to usbInterface.id,
                "alternateSetting" to usbInterface.alternateSetting,
                "interfaceClass" to usbInterface.interfaceClass,
                "interfaceSubclass" to usbInterface.interfaceSubclass,
                "interfaceProtocol" to usbInterface.interfaceProtocol,
                "endpoints" to usbEndpoints(usbInterface),
            )
        }
    }

    private fun usbEndpoints(usbInterface: UsbInterface): List<Map<String, Any?>> {
        return (0 until usbInterface.endpointCount).map { index ->
            val endpoint = usbInterface.getEndpoint(index)
            mapOf(
                "address" to endpoint.address,
                "endpointNumber" to endpoint.endpointNumber,
                "direction" to if (endpoint.direction == UsbConstants.USB_DIR_IN) "in" else "out",
                "type" to when (endpoint.type) {
                    UsbConstants.USB_ENDPOINT_XFER_CONTROL -> "control"
                    UsbConstants.USB_ENDPOINT_XFER_ISOC -> "isochronous"
                    UsbConstants.USB_ENDPOINT_XFER_BULK -> "bulk"
                    UsbConstants.USB_ENDPOINT_XFER_INT -> "interrupt"
                    else -> endpoint.type.toString()
                },
                "maxPacketSize" to endpoint.maxPacketSize,
                "interval" to endpoint.interval,
            )
        }
    }

    /**
     * A null manufacturer name becomes an empty string, so the diagnostics map never holds null
     * here.
     */
    private fun usbManufacturer(device: UsbDevice): String {
        return device.manufacturerName ?: ""
    }

    private fun usbProduct(device: UsbDevice): String {
        return device.productName ?: ""
    }

    // Identifies the first external audio route, preferring outputs over inputs.
    private fun currentAudioRouteIdentity(context: Context): String? {
        // Without an AudioManager, there is no route identity, and the media descriptor and
        // Bluetooth identity stay null.
        val audioManager =
            context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
                ?: return null
        // Takes the first external output in the order getDevices returns, and looks at inputs
        // only when no output matches.
        val output =
            audioManager
                .getDevices(AudioManager.GET_DEVICES_OUTPUTS)
                .firstOrNull { isExternalAudioType(it.type) }
        val route =
            output
                ?: audioManager
                    .getDevices(AudioManager.GET_DEVICES_INPUTS)
                    .firstOrNull { isExternalAudioType(it.type) }
                ?: return null
        // The name is the first non-blank of address, product name and numeric id. Because
        // finalDeviceName keeps only the text after the last colon, a route
        // "audio:bluetooth:Headset X" gives the name "Headset X", but a name containing colons
        // loses everything before its last colon.
        val name =
            runCatching { route.address ?: "" }.getOrDefault("")
                .takeIf { it.isNotBlank() }
                ?: route.productName?.toString()?.takeIf { it.isNotBlank() }
                ?: route.id.toString()
        // SCO and A2DP both map to "bluetooth", which is the prefix fromKeyEvent tests for its
        // Bluetooth identity.
        val kind = when (route.type) {
            AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
            AudioDeviceInfo.TYPE_BLUETOOTH_A2DP -> "bluetooth"
            AudioDeviceInfo.TYPE_WIRED_HEADSET,
            AudioDeviceInfo.TYPE_WIRED_HEADPHONES -> "wired_headset"
            AudioDeviceInfo.TYPE_USB_HEADSET -> "usb_audio"
            else -> "audio"
        }
        return "audio:$kind:$name"
    }

    private fun actionName(action: Int): String {
        // Unrecognized actions are logged as their number.
        return when (action) {
            KeyEvent.ACTION_DOWN -> "DOWN"
            KeyEvent.ACTION_UP -> "UP"
            KeyEvent.ACTION_MULTIPLE -> "MULTIPLE"
            else -> action.toString()
        }
    }

    /**
     * Media-button events split by key: headset hook counts as "hfp", and every other key counts
     * as "avrcp".
     */
    private fun protocolFor(transport: String, event: KeyEvent): String {
        return when (transport) {
            TRANSPORT_ANDROID_KEY_EVENT -> "key_event"
            TRANSPORT_VOLUME_FALLBACK -> "volume_state"
            TRANSPORT_MEDIA_BUTTON -> if (event.keyCode == KeyEvent.KEYCODE_HEADSETHOOK) "hfp" else "avrcp"
            else -> "unknown"
        }
    }

    /**
     * Returns null for non-media keys; such events get an empty command segment in the button
     * fingerprint and no AVRCP or HFP command.
     */
    private fun mediaCommandName(keyCode: Int): String? {
        return when (keyCode) {
            KeyEvent.KEYCODE_HEADSETHOOK -> "headset_hook"
            KeyEvent.KEYCODE_MEDIA_NEXT -> "next"
            KeyEvent.KEYCODE_MEDIA_PREVIOUS -> "previous"
            KeyEvent.KEYCODE_MEDIA_FAST_FORWARD -> "fast_forward"
            KeyEvent.KEYCODE_MEDIA_REWIND -> "rewind"
            KeyEvent.KEYCODE_MEDIA_PLAY -> "play"
            KeyEvent.KEYCODE_MEDIA_PAUSE -> "pause"
            KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> "play_pause"
            KeyEvent.KEYCODE_MEDIA_STOP -> "stop"
            KeyEvent.KEYCODE_MEDIA_RECORD -> "record"
            KeyEvent.KEYCODE_MUTE -> "mute"
            else -> null
        }
    }

    private fun strongestDeviceFingerprint(
        stableDeviceDescriptor: String?,
        bluetoothIdentity: String?,
        usbIdentity: String?,
        vendorId: Int?,
        productId: Int?,
        deviceName: String?,
        transport: String,
    ): String {
        // Priority is descriptor, then Bluetooth route, then USB identity, then partial ids, then
        // transport plus name, or "unknown" without one. When both ids are present, stableDescriptor
        // is never null, so the partial-id branch is reached only when exactly one id is null. That
        // id then prints as "null", e.g. "input:1234:null:pad".
        val material = when {
            stableDeviceDescriptor != null -> stableDeviceDescriptor
            bluetoothIdentity != null -> bluetoothIdentity
            usbIdentity != null -> usbIdentity
            vendorId != null || productId != null -> "input:$vendorId:$productId:${deviceName.orEmpty()}"
            else -> "$transport:${deviceName.orEmpty().ifBlank { "unknown" }}"
        }
        // Normalizes by trimming, lowercasing with the root locale and collapsing whitespace runs,
        // e.g. "input:ABC  Def" becomes "device:input:abc def".
        val normalized = material.trim().lowercase(Locale.ROOT).replace(Regex("\\s+"), " ")
        // supportsDeviceIdentity is a suffix check on ":unknown". A name such as "Unknown" in the
        // last branch gives "device:android_keyevent:unknown" and also counts as not stable.
        return if (normalized.isBlank()) "device:unknown" else "device:$normalized"
    }

    /**
     * Builds a readable, unhashed key that ties the device to one physical button and capture
     * path; the same key pressed through two capture sources gives two fingerprints.
     */
    private fun buttonFingerprint(
        deviceFingerprint: String,
        transport: String,
        protocol: String,
        captureSource: String,
        keyCode: Int,
        scanCode: Int,
        source: Int,
        mediaCommand: String?,
        rawPayloadHash: String?,
    ): String {
        // The fields are joined with "|" in a fixed order. For example, device "device:x",
        // transport android_keyevent, protocol key_event, source cap, no command, keyCode 24,
        // scanCode 115, source 257 and no payload give
        // "button:device:x|android_keyevent|key_event|cap||24|115|257|".
        val material = listOf(
            deviceFingerprint,
            transport,
            protocol,
            captureSource,
            mediaCommand.orEmpty(),
            keyCode.toString(),
            scanCode.toString(),
            source.toString(),
            rawPayloadHash.orEmpty(),
        ).joinToString("|")
        // Normalization applies to the whole joined string, so uppercase in the capture source is
        // lowered as well.
        return "button:${material.trim().lowercase(Locale.ROOT).replace(Regex("\\s+"), " ")}"
    }

    private fun eventId(
        deviceFingerprint: String,
        buttonFingerprint: String,
        event: KeyEvent,
        timestamp: Long,
    ): String {
        // Action, the raw downTime, timestamp and repeatCount are included so the down and up of
        // one press, and each repeat, get different ids. Two events that match in every field
        // share an id.
        return sha256Hex(listOf(deviceFingerprint, buttonFingerprint, event.action, event.downTime, timestamp, event.repeatCount).joinToString("|"))
    }

    /**
     * Any strong identity scores 0.9, including the "media:" descriptor built from the audio
     * route. Without one, volume fallback scores 0.25 and every other transport scores 0.65.
     */
    private fun confidenceFor(
        transport: String,
        stableDeviceDescriptor: String?,
        bluetoothIdentity: String?,
        usbIdentity: String?,
    ): Double {
        return when {
            !stableDeviceDescriptor.isNullOrBlank() -> 0.9
            !bluetoothIdentity.isNullOrBlank() -> 0.9
            !usbIdentity.isNullOrBlank() -> 0.9
            transport == TRANSPORT_VOLUME_FALLBACK -> 0.25
            else -> 0.65
        }
    }

    private fun sha256Hex(value: String): String {
        // The value is hashed as UTF-8, so equal strings always produce equal digests across
        // devices.
        val bytes = MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8))
        // Masking with 0xff keeps negative bytes from formatting as eight hex digits, so the
        // result is always 64 lowercase hex characters.
        return bytes.joinToString("") { "%02x".format(it.toInt() and 0xff) }
    }

    /**
     * Only Bluetooth, USB headset and wired audio types count as external, so built-in speakers
     * and microphones never become the route.
     */
    private fun isExternalAudioType(type: Int): Boolean {
        return type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP ||
            type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO ||
            type == AudioDeviceInfo.TYPE_USB_HEADSET ||
            type == AudioDeviceInfo.TYPE_WIRED_HEADSET ||
            type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
    }
}
