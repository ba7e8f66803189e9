/*
 * Replacement for the Polyv SDK (outside code, not to be had here): a video's quality levels.
 */
package com.easefun.polyvsdk;

public enum BitRateEnum {
    liuChang(1), gaoQing(2), chaoQing(3);

    private final int num;

    BitRateEnum(int num) {
        this.num = num;
    }

    public int getNum() {
        return num;
    }

    /** null for a level that is not 1 to 3. */
    public static BitRateEnum getBitRate(int level) {
        for (BitRateEnum bitRate : values()) {
            if (bitRate.num == level) {
                return bitRate;
            }
        }
        return null;
    }
}
