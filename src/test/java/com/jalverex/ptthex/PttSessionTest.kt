package com.jalverex.ptthex

import org.junit.Assert.assertEquals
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
        assertEquals(start.generation, stop.releaseFloorForGeneration)
    }
}
