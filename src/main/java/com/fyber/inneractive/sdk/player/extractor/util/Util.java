package com.fyber.inneractive.sdk.player.extractor.util;

import java.util.Arrays;

public final class Util {

   /**
    * Index of the last element of the sorted array at or below value; when there is none, -1, or 0
    * if stayInBounds.
    */
   public static int binarySearchFloor(long[] array, long value, boolean stayInBounds) {
      int index = Arrays.binarySearch(array, value);
      if (index < 0) {
         index = -(index + 2);
      } else {
         while (index + 1 < array.length && array[index + 1] == value) {
            index++;
         }
      }
      return stayInBounds ? Math.max(0, index) : index;
   }
}
