/*
 * Lifecycle states of a push-to-talk session, from DISARMED to TRANSMITTING.
 */
package com.jalverex.ptthex

enum class PttState { DISARMED, IDLE, REQUESTING, START_SOUND, TRANSMITTING }
