/*
 * Three int constants numbered 0 to 2, with _all as 0.
 */
package com.torlavel.challenge;

public class BR {
        public static final int _all = 0;
        public static final int model = 1;
        public static final int workout = 2;
}
