/*
 * Checks MediaUtils' time format at the minute and hour boundaries, and the conversions between
 * position and percentage, including positions whose product with 100 passes Int's range.
 */
package app.database

import org.junit.Assert.assertEquals
import org.junit.Test

class MediaUtilsTest {
    @Test
    fun timesAndProgress() {
        // Milliseconds are cut down to whole seconds, so 999 ms is still 0:00.
        assertEquals("0:00", MediaUtils.formatTime(999))
        assertEquals("0:59", MediaUtils.formatTime(59_999))
        assertEquals("59:59", MediaUtils.formatTime(3_599_999))
        assertEquals("1:00:00", MediaUtils.formatTime(3_600_000))
        // 7,384,000 ms is 7384 s: 2 hours, leaving 184 s, which is 3 minutes and 4 seconds.
        assertEquals("2:03:04", MediaUtils.formatTime(7_384_000))

        assertEquals(0, MediaUtils.getProgressPercentage(500, 0))
        assertEquals(25, MediaUtils.getProgressPercentage(50_000, 200_000))
        assertEquals(100, MediaUtils.getProgressPercentage(200_000, 200_000))
        // Far into a long song the product of position and 100 passes Int's range.
        assertEquals(50, MediaUtils.getProgressPercentage(30_000_000, 60_000_000))

        assertEquals(0, MediaUtils.progressToPosition(0, 200_000))
        assertEquals(100_000, MediaUtils.progressToPosition(50, 200_000))
        // 50 times 60,000,000 is 3,000,000,000, above Int.MAX_VALUE; the multiplication is done in
        // Long, so the result is still exact.
        assertEquals(30_000_000, MediaUtils.progressToPosition(50, 60_000_000))
    }
}
