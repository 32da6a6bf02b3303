package com.jalverex.ptthex

import android.content.Context
import android.content.SharedPreferences
import android.view.KeyEvent
import org.json.JSONArray
import org.json.JSONObject

/**
 * Every hotkey binding the phone keeps, in one place.
 *
 * The list is a JSON array stored as a string under one preferences key. Each
 * row names its owner, the action it triggers, the key it listens for and the
 * identities of the device that key belongs to.
 */
object HotkeyBindings {

    private const val PREFS = "ptthex_ptt_foreground_service"
    private const val KEY_BINDINGS = "hotkeyBindings"

    const val ACTION_PTT = "ptt"
    const val ACTION_SOS = "sos"
    const val OWNER_PHONE = "phone"

    data class Binding(
        val owner: String,
        val action: String,
        val enabled: Boolean,
        val code: Int,
        val scan: Int,
        val transport: String,
        val descriptor: String,
        val deviceFingerprint: String,
        val buttonFingerprint: String,
        val canonicalButtonFingerprint: String,
    ) {
        val isPhone: Boolean get() = owner == OWNER_PHONE
        /**
         * -1 is the default code for a missing entry, so such a binding never fires even when
         * enabled.
         */
        val live: Boolean get() = enabled && code != -1
    }

    @JvmStatic
    fun read(context: Context): List<Binding> {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // A missing key reads as blank and falls through to the old keys.
        val raw = prefs.getString(KEY_BINDINGS, "").orEmpty()

        // A blank list is not a verdict: the bindings are taken from the
        // separate keys the old build wrote. Nothing is written back here.
        if (raw.isBlank()) return fromTheOldPair(context)

        return try {
            val array = JSONArray(raw)
            buildList {
                for (i in 0 until array.length()) {
                    // Rows that are not objects are skipped, and the rest still load.
                    val row = array.optJSONObject(i) ?: continue
                    add(row.toBinding())
                }
            }
        } catch (e: Throwable) {
            // A list that cannot be parsed counts as no bindings at all.
            emptyList()
        }
    }

    @JvmStatic
    fun write(context: Context, json: String) {
        // The string is stored unchecked; if it does not parse, read() returns no bindings at all.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY_BINDINGS, json).apply()
    }

    /**
     * What the key event decides on, if anything. Bindings are checked in a
     * fixed order: when an SOS and a PTT binding both match one press, SOS wins.
     */
    @JvmStatic
    fun actionFor(context: Context, event: KeyEvent, transport: String): String? {
        val all = read(context)
        if (all.isEmpty()) return null
        val down = event.action == KeyEvent.ACTION_DOWN
        val up = event.action == KeyEvent.ACTION_UP
        // Only down and up can produce an action; any other action returns null.
        if (!down && !up) return null

        // SOS before PTT. An SOS binding only applies to an actual key-down;
        // a key-up cannot start it.
        for (action in listOf(ACTION_SOS, ACTION_PTT)) {
            if (action == ACTION_SOS && !down) continue
            if (all.any { it.action == action && it.live && matches(context, it, event, transport) }) {
                return if (action == ACTION_SOS) "sosHotkey"
                else if (down) "hotkeyDown" else "hotkeyUp"
            }
        }
        return null
    }

    /**
     * Key codes of every live binding.
     */
    @JvmStatic
    fun boundCodes(context: Context): List<Int> =
        read(context).filter { it.live }.map { it.code }

    @JvmStatic
    fun matches(context: Context, binding: Binding, event: KeyEvent, transport: String): Boolean {
        if (!binding.live) return false
        // The volume fallback never counts as a hotkey, on either side.
        if (binding.transport == "volume_fallback") return false
        if (transport == "volume_fallback") return false
        // A press matches on key code, or on scan code when one is stored. Scan 0 means "none", so
        // it never matches on scan alone.
        if (event.keyCode != binding.code &&
            (binding.scan == 0 || event.scanCode != binding.scan)
        ) return false

        // The device is only looked up once the key itself has matched.
        val seen = UnifiedAccessoryInputEngine.fromKeyEvent(
            context,
            "hotkey_binding_match",
            transport,
            event,
        )
        // A phone-owned binding matches any key that does not come from an
        // external device.
        if (binding.isPhone) return seen.external != true
        // A null `external` counts as not external, so phone bindings accept it.
        return sameDevice(binding, seen)
    }

    /**
     * Button fingerprint first, then the canonical button fingerprint, then device fingerprint,
     * then the stored descriptor against every identity the event carries.
     */
    private fun sameDevice(binding: Binding, seen: AccessoryButtonEvent): Boolean {
        // The blank checks matter: a blank expected value is a suffix of every string, so it would
        // match any device.
        if (binding.buttonFingerprint.isNotBlank() &&
            sameIdentity(binding.buttonFingerprint, seen.buttonFingerprint)
        ) return true
        if (canonicalButtonMatches(
                binding.canonicalButtonFingerprint,
                seen.deviceStableFingerprint,
                seen.transport,
                seen.protocol,
                seen.keyCode ?: 0,
                seen.scanCode ?: 0,
                seen.source ?: 0,
                seen.mediaCommand,
            )
        ) return true
        if (binding.deviceFingerprint.isNotBlank() &&
            sameIdentity(binding.deviceFingerprint, seen.deviceStableFingerprint)
        ) return true
        if (binding.descriptor.isBlank()) return false
        return sameIdentity(binding.descriptor, seen.stableDeviceDescriptor) ||
            sameIdentity(binding.descriptor, seen.bluetoothIdentity) ||
            sameIdentity(binding.descriptor, seen.usbIdentity) ||
            sameIdentity(binding.descriptor, seen.deviceStableFingerprint)
    }

    private fun sameIdentity(expected: String, actual: String?): Boolean {
        if (actual.isNullOrBlank()) return false
        if (actual == expected) return true
        // The same device may be reported with different source prefixes
        // (`media:`, `input:`, `usb:`): compare by suffix, then again with the
        // prefixes stripped.
        if (actual.endsWith(expected) || expected.endsWith(actual)) return true
        val a = expected.compact()
        val b = actual.compact()
        return a == b || a.endsWith(b) || b.endsWith(a)
    }

    /**
     * Each prefix is removed at most once, in this order.
     */
    private fun String.compact(): String =
        removePrefix("media:").removePrefix("input:").removePrefix("usb:")

    /**
     * A missing owner means phone and a missing action means PTT. A missing enabled flag means
     * off. The canonical fingerprint is stored under "canonical".
     */
    private fun JSONObject.toBinding() = Binding(
        owner = optString("owner", OWNER_PHONE),
        action = optString("action", ACTION_PTT),
        enabled = optBoolean("enabled", false),
        code = optInt("code", -1),
        scan = optInt("scan", 0),
        transport = optString("transport", ""),
        descriptor = optString("descriptor", ""),
        deviceFingerprint = optString("deviceFingerprint", ""),
        buttonFingerprint = optString("buttonFingerprint", ""),
        canonicalButtonFingerprint = optString("canonical", ""),
    )

    /**
     * What exists before there is a list, read from the pair of keys the old
     * build wrote. Nothing is written here (see [read]).
     */
    private fun fromTheOldPair(context: Context): List<Binding> {
        val p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val out = mutableListOf<Binding>()
        carry(p, out, ACTION_PTT, "pttHotkey", p.getBoolean("pttHotkeyEnabled", false))
        // The enabled flag is carried over as the user left it.
        carry(p, out, ACTION_SOS, "sosHotkey", p.getBoolean("sosHotkeyEnabled", false))
        return out.toList()
    }

    private fun carry(
        p: SharedPreferences,
        out: MutableList<Binding>,
        action: String,
        key: String,
        enabled: Boolean,
    ) {
        // The old keys are built from the prefix, e.g. "pttHotkey" gives "pttHotkeyCode" and
        // "pttHotkeyScan".
        val code = p.getInt("${key}Code", -1)
        // Without a code there is no binding. A disabled one with a code is still kept.
        if (code == -1) return
        out += Binding(
            owner = OWNER_PHONE,
            action = action,
            enabled = enabled,
            code = code,
            scan = p.getInt("${key}Scan", 0),
            transport = p.getString("${key}Transport", "").orEmpty(),
            descriptor = p.getString("${key}Descriptor", "").orEmpty(),
            deviceFingerprint = p.getString("${key}DeviceFingerprint", "").orEmpty(),
            buttonFingerprint = p.getString("${key}ButtonFingerprint", "").orEmpty(),
            canonicalButtonFingerprint = p.getString("${key}CanonicalButtonFingerprint", "").orEmpty(),
        )
    }
}
