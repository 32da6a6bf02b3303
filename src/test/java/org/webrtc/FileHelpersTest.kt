/*
 * Writes a two-line file into a temporary folder, then checks that it reads back unchanged and
 * that a one-level walk of the folder yields two entries.
 */
package org.webrtc

import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class FileHelpersTest {
    @get:Rule val folder = TemporaryFolder()

    @Test
    fun readsLinesAndWalksAFolder() {
        val file = folder.root.toPath().resolve("a.txt")
        Files.write(file, listOf("one", "two"))

        assertEquals(listOf("one", "two"), `RenderSynchronizer$$ExternalSyntheticApiModelOutline0`.readAllLines(file))
        val walked = `RenderSynchronizer$$ExternalSyntheticApiModelOutline0`.walkToDepth(folder.root.toPath(), 1, arrayOf()).use { it.count() }
        // Only a.txt exists, so two counts the root plus that file.
        assertEquals(2L, walked)
    }
}
