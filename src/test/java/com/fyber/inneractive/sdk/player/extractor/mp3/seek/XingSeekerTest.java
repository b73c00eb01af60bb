package com.fyber.inneractive.sdk.player.extractor.mp3.seek;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class XingSeekerTest {

    private static final long FIRST_FRAME = 384;
    private static final long DATA_SIZE = 512_000;

    /**
     * The entries for 1 %..99 %, as the seeker indexes them: entry i % is i up to 48 %, then the
     * slope changes to 4 a percent (52 at 49 %, 252 at 99 %). One scaled unit is 2,000 bytes.
     */
    private static long[] tableOfContents() {
        long[] toc = new long[99];
        for (int i = 1; i <= 99; i++) {
            toc[i - 1] = i <= 48 ? i : 48 + 4 * (i - 48);
        }
        return toc;
    }

    private static XingSeeker seeker(long inputLength, int headerSize) {
        return new XingSeeker(FIRST_FRAME, 24_000_000L, inputLength, tableOfContents(), DATA_SIZE, headerSize);
    }

    @Test
    public void mapsTimeAndPositionThroughTheTable() {
        XingSeeker seeker = seeker(FIRST_FRAME + DATA_SIZE, 0);
        // 48.125 % lies between the entries 48 and 52: scaled 48.5, 97,000 bytes in, and back.
        assertEquals(FIRST_FRAME + 97_000, seeker.getPosition(11_550_000L));
        assertEquals(11_550_000L, seeker.getTimeUs(FIRST_FRAME + 97_000));
        // Scaled 0.5 lies below the first entry, scaled 254 past the last one.
        assertEquals(120_000L, seeker.getTimeUs(FIRST_FRAME + 1_000));
        assertEquals(23_880_000L, seeker.getTimeUs(FIRST_FRAME + 508_000));
        assertEquals(FIRST_FRAME, seeker.getPosition(0));
        assertEquals(0, seeker.getTimeUs(100));
    }

    @Test
    public void clampsToTheStreamEnd() {
        assertEquals(49_999, seeker(50_000, 0).getPosition(12_000_000L));
        assertEquals(FIRST_FRAME - 10 + DATA_SIZE - 1, seeker(-1, 10).getPosition(30_000_000L));
    }

    @Test
    public void withoutTableStaysAtTheFirstFrame() {
        XingSeeker seeker = new XingSeeker(FIRST_FRAME, 24_000_000L, 1_000_000);
        assertFalse(seeker.isSeekable());
        assertEquals(FIRST_FRAME, seeker.getPosition(5_000_000L));
        assertEquals(0, seeker.getTimeUs(5_000));
    }
}
