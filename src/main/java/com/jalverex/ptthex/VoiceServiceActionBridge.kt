package com.jalverex.ptthex

/**
 * Hands voice service state maps to whichever sink is registered. Without a registered sink,
 * [say] does nothing.
 */
object VoiceServiceActionBridge {
    const val CHANNEL = "ptthex/voice_service"

    /**
     * Volatile so that a sink registered on one thread is seen by say on another.
     */
    @Volatile
    private var sink: ((Map<String, Any?>) -> Unit)? = null

    fun registerSink(handler: ((Map<String, Any?>) -> Unit)?) {
        sink = handler
    }

    fun anybodyThere(): Boolean = sink != null

    fun say(state: Map<String, Any?>) {
        sink?.invoke(state)
    }
}
