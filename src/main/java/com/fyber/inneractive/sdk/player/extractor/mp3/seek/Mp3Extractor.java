package com.fyber.inneractive.sdk.player.extractor.mp3.seek;

public final class Mp3Extractor {

   /**
    * Maps between playback time and byte position in an MP3 stream.
    */
   interface Seeker {
      long getPosition(long timeUs);

      long getDurationUs();

      long getTimeUs(long position);

      boolean isSeekable();
   }
}
