package net.galvelix.utils;

/**
 * CallID生成
 */
public class CallId {

    private static long cid = 0;

    /**
     * 生成新的CallId,达到Long.MAX_VALUE后返回0
     */
    public static synchronized long generate() {
        // Once cid reaches Long.MAX_VALUE it stays there, so every later call returns 0.
        return cid >= Long.MAX_VALUE ? 0 : ++cid;
    }
}
