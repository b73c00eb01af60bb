package com.fyber.inneractive.sdk.player.extractor.mp3.seek;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class XingSeekerTest {

    /** Entry i sits at scaled position 2 * (i + 1), so the data size maps linearly. */
    private static long[] linearTable() {
        long[] toc = new long[100];
        for (int i = 0; i < 100; i++) {
            toc[i] = 2 * (i + 1);
        }
        return toc;
    }

    @Test
    public void mapsTimeAndPositionThroughTheTable() {
        // 200 s over 256,000 bytes from byte 100; scaled 1 = 1000 bytes.
        XingSeeker seeker = new XingSeeker(100, 200_000_000L, 1_000_000, linearTable(), 256_000, 0);
        assertEquals(200_000_000L, seeker.getDurationUs());
        // 10.5 percent lies between entries 20 and 22: scaled 21, 21,000 bytes past the first frame.
        assertEquals(100 + 21_000, seeker.getPosition(21_000_000L));
        assertEquals(100, seeker.getPosition(0));
        assertEquals(100 + 256_000, seeker.getPosition(300_000_000L));
        assertEquals(21_000_000L, seeker.getTimeUs(100 + 21_000));
        assertEquals(0, seeker.getTimeUs(50));
    }

    @Test
    public void clampsToTheStreamEnd() {
        XingSeeker known = new XingSeeker(100, 200_000_000L, 50_000, linearTable(), 256_000, 0);
        assertEquals(49_999, known.getPosition(100_000_000L));
        XingSeeker unknown = new XingSeeker(100, 200_000_000L, -1, linearTable(), 256_000, 10);
        assertEquals(100 - 10 + 256_000 - 1, unknown.getPosition(300_000_000L));
    }

    @Test
    public void withoutTableStaysAtTheFirstFrame() {
        XingSeeker seeker = new XingSeeker(100, 200_000_000L, 1_000_000);
        assertFalse(seeker.isSeekable());
        assertEquals(100, seeker.getPosition(50_000_000L));
        assertEquals(0, seeker.getTimeUs(5_000));
    }
}
