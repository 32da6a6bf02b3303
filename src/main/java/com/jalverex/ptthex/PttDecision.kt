package com.jalverex.ptthex

/**
 * Every side effect defaults to off, so a decision triggers only the flags it sets.
 */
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
)
