/*
 * Tests PttSession on its own, without Android. Each test follows a press and checks what the
 * decisions ask for: requesting, releasing or closing the floor and the end sound. It also checks
 * that callbacks for old or unknown generations are refused, and how learning mode and revisions
 * interact with arming.
 */
package com.jalverex.ptthex

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class PttSessionTest {

    @Test
    fun startRequestsTheFloorAndStopClosesAndReleasesIt() {
        val session = PttSession()
        session.arm(1)
        val start = session.onStartIntent()
        assertTrue(start.requestFloor)
        session.onFloorGranted(start.generation)

        val stop = session.onStopIntent()
        assertTrue(stop.closePublication)
        // Stopping releases the floor for the generation that was granted.
        assertEquals(start.generation, stop.releaseFloorForGeneration)

        val again = session.onStartIntent()
        session.onFloorGranted(again.generation)
        // Re-arming while the floor is held releases it for that press's generation.
        assertEquals(again.generation, session.arm(2).releaseFloorForGeneration)
    }

    @Test
    fun staleGenerationsAreRefusedAndALateFloorIsReleased() {
        val session = PttSession()
        session.arm(1)
        val generation = session.onStartIntent().generation
        // A generation never issued is stale, and its number appears in the reason.
        val stale = session.onRouteReady(generation + 5)
        assertFalse(stale.accepted)
        assertEquals("route_ready_stale_${generation + 5}", stale.reason)

        session.onStopIntent()
        // A grant arriving after stop is refused but still carries a release, so a late floor is
        // given back.
        val late = session.onFloorGranted(generation)
        assertFalse(late.accepted)
        assertEquals(generation, late.releaseFloorForGeneration)
        assertFalse(session.onStartSoundFinished(generation).accepted)
    }

    @Test
    fun learningBlocksStartAndARevisionKeepsDisarmed() {
        val session = PttSession()
        // A revision leaves a disarmed session DISARMED and an armed one IDLE.
        assertEquals(PttState.DISARMED, session.applyRevision(3).state)
        session.arm(1)
        assertEquals(PttState.IDLE, session.applyRevision(4).state)

        session.enterLearning()
        // Learning refuses a start as not_armed; leaving it with armed = true allows starts again.
        assertEquals("not_armed", session.onStartIntent().reason)
        session.exitLearning(armed = true)
        assertTrue(session.onStartIntent().accepted)
    }

    @Test
    fun floorLostEndsATransmissionOnlyWhileOneRuns() {
        val session = PttSession()
        session.arm(1)
        val generation = session.onStartIntent().generation
        session.onRouteReady(generation)
        session.onFloorGranted(generation)
        session.onStartSoundFinished(generation)

        // Losing the floor mid-transmission closes publishing, plays the end sound and returns to
        // IDLE. A second loss finds nothing running and is refused.
        val lost = session.onFloorLost(generation)
        assertTrue(lost.accepted && lost.closePublication && lost.playEndSound)
        assertEquals(PttState.IDLE, lost.state)
        assertFalse(session.mayPublish(lost.generation))
        assertFalse(session.onFloorLost(lost.generation).accepted)
    }
}
