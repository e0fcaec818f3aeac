/*
 * Random integers in a closed range, drawn from one shared Random.
 */
package com.qihoo.pushsdk.utils;

import java.util.Random;

public class AndroidUtils {

    private static final Random RANDOM = new Random();

    /**
     * Both ends are included: randInt(3, 5) is 3 + nextInt(3), so 3, 4 or 5.
     */
    public static int randInt(int min, int max) {
        return min + RANDOM.nextInt(max - min + 1);
    }
}
