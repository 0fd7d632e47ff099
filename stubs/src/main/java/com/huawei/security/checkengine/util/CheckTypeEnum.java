package com.huawei.security.checkengine.util;

/**
 * Stand-in for the check engine: the content types it checks. Only zip is checked here.
 */
public enum CheckTypeEnum {
    ZIP,
    OTHERTYPE;

    /**
     * Maps a file type such as "zip" to its value; every other type gives OTHERTYPE.
     */
    public static CheckTypeEnum getEnumFromString(String type) {
        return "zip".equalsIgnoreCase(type) ? ZIP : OTHERTYPE;
    }
}
