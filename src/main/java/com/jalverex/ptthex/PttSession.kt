/*
 * Drives one push-to-talk press through its states and returns a PttDecision telling the caller
 * what to do next: request the floor, play a sound, close the publication or release a floor. Each
 * press and each reset takes a fresh generation. Asynchronous callbacks must pass the generation
 * they were started for, so replies from an earlier press are refused. The expected order is
 * onStartIntent, then onRouteReady and onFloorGranted in either order, then onStartSoundFinished,
 * which opens mayPublish until a stop, floor loss, watchdog or reset.
 */
package com.jalverex.ptthex

import java.util.concurrent.atomic.AtomicLong

class PttSession(
 private val watchdogMillis: Long = 120_000L,
 private val now: () -> Long = { System.nanoTime() / 1_000_000 },
) {
 // Numbers come only from incrementAndGet, so generations never repeat within a session.
 private val generations = AtomicLong(0)
 @Volatile var state: PttState = PttState.DISARMED
  private set
 @Volatile private var openGate = false
 private var generation = 0L
 private var epoch = 0L
 private var revision = 0L
 // While true, onStartIntent refuses and every generation-checked callback is treated as stale.
 private var learning = false
 private var routeReady = false
 private var floorHeld = false
 private var transmittingSince = 0L

 val publishing: Boolean get() = openGate

 @Synchronized fun currentGeneration(): Long = generation
 @Synchronized fun currentEpoch(): Long = epoch
 @Synchronized fun currentRevision(): Long = revision
 @Synchronized fun arm(epoch: Long): PttDecision { this.epoch = epoch; learning = false; routeReady = false; return shut(PttState.IDLE, "armed") }
 @Synchronized fun disarm(reason: String = "disarmed"): PttDecision = shut(PttState.DISARMED, reason)
 @Synchronized fun onReconnect(epoch: Long): PttDecision { this.epoch = epoch; return shut(PttState.IDLE, "reconnected") }
 @Synchronized fun enterLearning(): PttDecision { learning = true; return shut(PttState.DISARMED, "learning") }
 @Synchronized fun exitLearning(armed: Boolean): PttDecision { learning = false; return shut(if (armed) PttState.IDLE else PttState.DISARMED, "learning_finished") }
 // A disarmed session stays disarmed; any other state, even transmitting, drops to IDLE.
 @Synchronized fun applyRevision(revision: Long): PttDecision { this.revision = revision; return shut(if (state == PttState.DISARMED) PttState.DISARMED else PttState.IDLE, "revision_$revision") }

 @Synchronized fun onStartIntent(): PttDecision {
  if (learning || state == PttState.DISARMED) return PttDecision(false, state, generation, reason = "not_armed")
  // Only IDLE accepts a start; a start during a press already in progress changes nothing.
  if (state != PttState.IDLE) return PttDecision(false, state, generation, reason = "already_started")
  generation = generations.incrementAndGet()
  routeReady = false; floorHeld = false; state = PttState.REQUESTING
  return PttDecision(true, state, generation, requestFloor = true, reason = "start")
 }

 @Synchronized fun onStopIntent(): PttDecision {
  if (state !in setOf(PttState.REQUESTING, PttState.START_SOUND, PttState.TRANSMITTING)) {
   return PttDecision(false, state, generation, reason = "nothing_to_stop")
  }
  // Example: a stop in START_SOUND at generation 5 with the floor held returns generation 6,
  // releaseFloorForGeneration 5 and no end sound.
  val stale = generation; val shouldReleaseFloor = floorHeld; val shouldEndSound = state == PttState.TRANSMITTING
  openGate = false; generation = generations.incrementAndGet(); routeReady = false; floorHeld = false
  state = PttState.IDLE; transmittingSince = 0L
  return PttDecision(true, state, generation, closePublication = true,
   playEndSound = shouldEndSound, releaseFloorForGeneration = if (shouldReleaseFloor) stale else null, reason = "stop")
 }

 @Synchronized fun onRouteReady(forGeneration: Long): PttDecision {
  if (!isCurrent(forGeneration)) return stale(forGeneration, "route_ready")
  if (state != PttState.REQUESTING) return stale(forGeneration, "route_ready_late")
  routeReady = true; return maybeStartSound()
 }

 @Synchronized fun onFloorGranted(forGeneration: Long): PttDecision {
  // A stale grant still asks for that floor to be released, since no current press will use it; a
  // late grant for the current generation does not.
  if (!isCurrent(forGeneration)) return PttDecision(false, state, generation, releaseFloorForGeneration = forGeneration, reason = "floor_granted_stale")
  if (state != PttState.REQUESTING) return stale(forGeneration, "floor_granted_late")
  floorHeld = true; return maybeStartSound()
 }

 @Synchronized fun onStartSoundFinished(forGeneration: Long): PttDecision {
  if (!isCurrent(forGeneration)) return stale(forGeneration, "start_sound_stale")
  if (state != PttState.START_SOUND) return stale(forGeneration, "start_sound_late")
  // The publish gate opens only here.
  state = PttState.TRANSMITTING; transmittingSince = now(); openGate = true
  return PttDecision(true, state, generation, reason = "transmitting")
 }

 @Synchronized fun onEndSoundFinished(forGeneration: Long): PttDecision =
  PttDecision(false, state, generation, reason = if (isCurrent(forGeneration)) "end_sound_finished" else "end_sound_stale")

 @Synchronized fun onFloorLost(forGeneration: Long): PttDecision {
  if (!isCurrent(forGeneration)) return stale(forGeneration, "floor_lost_stale")
  if (state == PttState.IDLE || state == PttState.DISARMED) return stale(forGeneration, "floor_lost_idle")
  // No floor release is requested, because the floor is already lost.
  val shouldEndSound = state == PttState.TRANSMITTING
  openGate = false; generation = generations.incrementAndGet(); routeReady = false; floorHeld = false
  state = PttState.IDLE; transmittingSince = 0L
  return PttDecision(true, state, generation, closePublication = true, playEndSound = shouldEndSound, reason = "floor_lost")
 }

 @Synchronized fun checkWatchdog(): PttDecision? {
  // Reuses the stop cleanup with a new reason. Example: transmitting since 1_000 with the 120_000
  // default stops on the first check at or after 121_000.
  if (state == PttState.TRANSMITTING && now() - transmittingSince >= watchdogMillis) return onStopIntent().copy(reason = "watchdog")
  return null
 }

 // Any transition moves the generation on, so a publisher holding an old one is refused.
 fun mayPublish(forGeneration: Long): Boolean = openGate && forGeneration == currentGeneration()

 // Sound starts only once both the audio route and the floor are held.
 private fun maybeStartSound(): PttDecision {
  // Whichever of route and floor arrives second moves the press to START_SOUND.
  if (!routeReady || !floorHeld) return PttDecision(true, state, generation, reason = "still_requesting")
  state = PttState.START_SOUND; return PttDecision(true, state, generation, playStartSound = true, reason = "start_sound")
 }
 private fun isCurrent(forGeneration: Long) = forGeneration == generation && !learning
 // Gives reasons like route_ready_late_stale_7.
 private fun stale(forGeneration: Long, what: String) = PttDecision(false, state, generation, reason = "${what}_stale_$forGeneration")

 // Closes the gate, starts a new generation and reports the previous one if the floor was held.
 private fun shut(next: PttState, reason: String): PttDecision {
  // No end sound is requested, even when a transmission is cut off.
  val shouldRelease = floorHeld; val stale = generation
  openGate = false; generation = generations.incrementAndGet(); routeReady = false; floorHeld = false; transmittingSince = 0L
  state = next
  return PttDecision(true, next, generation, closePublication = true, releaseFloorForGeneration = if (shouldRelease) stale else null, reason = reason)
 }
}
