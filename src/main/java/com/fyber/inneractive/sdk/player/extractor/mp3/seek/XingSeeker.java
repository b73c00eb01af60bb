/*
 * Maps between playback time and byte position in an MP3 stream, using an optional 100-entry table
 * of contents whose entries scale byte offsets into the audio data onto 0..256. getPosition turns
 * a time into a percentage of durationUs and interpolates between neighbouring table entries to
 * get a byte offset. getTimeUs does the reverse: it finds the table slot covering a position and
 * interpolates the time within that percent. Without a table the seeker reports itself unseekable,
 * and both lookups return fixed values. All state is final and set at construction.
 */
package com.fyber.inneractive.sdk.player.extractor.mp3.seek;

import com.fyber.inneractive.sdk.player.extractor.util.Util;

final class XingSeeker implements Mp3Extractor.Seeker {
   /**
    * Byte position where the audio data starts; every computed position is an offset from here.
    */
   private final long firstFramePosition;
   private final long durationUs;
   private final long inputLength;
   // Table of contents: 100 byte positions scaled to the range 0..256
   private final long[] tableOfContents;
   /**
    * Byte count that the 0..256 table scale covers.
    */
   private final long dataSize;
   private final int headerSize;

   /**
    * Builds an unseekable instance: the table is null, so isSeekable is false.
    */
   XingSeeker(long firstFramePosition, long durationUs, long inputLength) {
      this(firstFramePosition, durationUs, inputLength, null, 0L, 0);
   }

   XingSeeker(long firstFramePosition, long durationUs, long inputLength, long[] tableOfContents, long dataSize, int headerSize) {
      this.firstFramePosition = firstFramePosition;
      this.durationUs = durationUs;
      this.inputLength = inputLength;
      this.tableOfContents = tableOfContents;
      this.dataSize = dataSize;
      this.headerSize = headerSize;
   }

   // Time at the given percentage (table index) of the duration
   private long getTimeUsForTableIndex(int tableIndex) {
      // Example: durationUs 10,000,000 and tableIndex 25 give 2,500,000.
      return this.durationUs * tableIndex / 100L;
   }

   @Override
   public final long getPosition(long timeUs) {
      long position = this.firstFramePosition;
      // Without a table, every time maps to the first frame.
      if(!this.isSeekable()) {
         return position;
      } else {
         // Example: timeUs 2,550,000 of durationUs 10,000,000 gives percent 25.5.
         float percent = timeUs * 100.0F / this.durationUs;
         float scaledPosition;
         if(percent <= 0.0F) {
            scaledPosition = 0.0F;
         } else if(percent >= 100.0F) {
            scaledPosition = 256.0F;
         } else {
            // The whole percent selects a segment, and the fraction interpolates inside it. Entry
            // i-1 holds the scaled position at i percent; 0 percent is implicitly 0, and 100
            // percent is implicitly 256.
            int prevTableIndex = (int)percent;
            float prevScaledPosition;
            if(prevTableIndex == 0) {
               prevScaledPosition = 0.0F;
            } else {
               prevScaledPosition = this.tableOfContents[prevTableIndex - 1];
            }

            if(prevTableIndex < 99) {
               scaledPosition = this.tableOfContents[prevTableIndex];
            } else {
               scaledPosition = 256.0F;
            }

            // Example: percent 25.5, table[24]=60 and table[25]=64 give 60 + 4*0.5 = 62.
            scaledPosition = prevScaledPosition + (scaledPosition - prevScaledPosition) * (percent - prevTableIndex);
         }

         // Scales 0..256 back to bytes. Example: 62/256 of dataSize 2,560,000 is 620,000 bytes
         // past firstFramePosition.
         position += Math.round(scaledPosition * (1.0D / 256.0D) * this.dataSize);
         long result;
         // Clamps to the last readable byte: by stream length when it is known, otherwise by the
         // end of the data span, assuming the data starts headerSize bytes before
         // firstFramePosition.
         if(this.inputLength != -1L) {
            result = Math.min(position, this.inputLength - 1L);
         } else {
            result = Math.min(position, this.firstFramePosition - this.headerSize + this.dataSize - 1L);
         }

         return result;
      }
   }

   @Override
   public final long getDurationUs() {
      return this.durationUs;
   }

   @Override
   public final long getTimeUs(long position) {
      long interpolatedTimeUs = 0L;
      if(!this.isSeekable()) {
         // Without a table, every position maps to time 0.
         return 0L;
      } else {
         long dataStart = this.firstFramePosition;
         long result;
         if(position >= dataStart) {
            double offset = position - dataStart;
            double size = this.dataSize;
            // Converts the byte offset to the table's 0..256 scale, so it can be compared with the
            // entries.
            double scaledPosition = offset * 256.0D / size;
            // The index returned by binarySearchFloor, plus one, becomes both the percent at the
            // segment's start and the table index of its end entry.
            int tableIndex = Util.binarySearchFloor(this.tableOfContents, (long)scaledPosition, false) + 1;
            long timeUs = this.getTimeUsForTableIndex(tableIndex);
            long prevScaledPosition;
            if(tableIndex == 0) {
               prevScaledPosition = 0L;
            } else {
               prevScaledPosition = this.tableOfContents[tableIndex - 1];
            }

            long nextScaledPosition;
            if(tableIndex == 99) {
               nextScaledPosition = 256L;
            } else {
               nextScaledPosition = this.tableOfContents[tableIndex];
            }

            long nextTimeUs = this.getTimeUsForTableIndex(tableIndex + 1);
            // Equal neighbouring entries would make the division below zero, so the time stays at
            // the segment start.
            if(nextScaledPosition != prevScaledPosition) {
               double timeSpan = nextTimeUs - timeUs;
               double scaledSpan = nextScaledPosition - prevScaledPosition;
               interpolatedTimeUs = (long)(timeSpan * (scaledPosition - prevScaledPosition) / scaledSpan);
            }

            result = timeUs + interpolatedTimeUs;
         } else {
            // Positions before the audio data map to time 0.
            result = 0L;
         }

         return result;
      }
   }

   @Override
   public final boolean isSeekable() {
      return this.tableOfContents != null;
   }
}
