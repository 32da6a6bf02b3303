/*
 * Holds the outcome of one push-to-talk decision, with flags for the steps that follow, and turns
 * it into a plain map keyed by property name.
 */
package com.jalverex.ptthex

data class PttDecision(
    val accepted: Boolean,
    val state: PttState,
    val generation: Long,
    val closePublication: Boolean = false,
    val requestFloor: Boolean = false,
    val playStartSound: Boolean = false,
    val playEndSound: Boolean = false,
    val releaseFloorForGeneration: Long? = null,
    val reason: String = "",
) {
    /**
     * The state goes in as its enum name, and releaseFloorForGeneration goes in as null when it
     * was left unset.
     */
    fun toFlutterMap(): Map<String, Any?> = mapOf(
        "accepted" to accepted,
        "state" to state.name,
        "generation" to generation,
        "closePublication" to closePublication,
        "requestFloor" to requestFloor,
        "playStartSound" to playStartSound,
        "playEndSound" to playEndSound,
        "releaseFloorForGeneration" to releaseFloorForGeneration,
        "reason" to reason,
    )
}
