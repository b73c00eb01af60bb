package com.fyber.inneractive.sdk.player.extractor.util;

import java.util.Arrays;

public final class Util {

   /**
    * Index of the last element of the sorted array below value (or equal to it, if inclusive);
    * -1 when there is none.
    */
   public static int binarySearchFloor(long[] array, long value, boolean inclusive) {
      int index = Arrays.binarySearch(array, value);
      if (index < 0) {
         return -(index + 2);
      }
      if (inclusive) {
         while (index + 1 < array.length && array[index + 1] == value) {
            index++;
         }
      } else {
         while (index >= 0 && array[index] == value) {
            index--;
         }
      }
      return index;
   }
}
