package com.huawei.us.common.string;

import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;

public class UsStringUtils {

    /**
     * Splits a comma-separated list, trims each item and drops the empty ones. Null or empty input
     * gives an empty array.
     *
     * @param str comma-separated list, for example "txt, csv,,png"
     * @return the items, for example {"txt", "csv", "png"}
     */
    public static String[] strToArray(String str) {
        if (StringUtils.isEmpty(str)) {
            return new String[0];
        }
        return Arrays.stream(str.split(",")).map(String::trim).filter(StringUtils::isNotEmpty)
                .toArray(String[]::new);
    }
}
