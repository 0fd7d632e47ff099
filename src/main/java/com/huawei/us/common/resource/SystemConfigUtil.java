package com.huawei.us.common.resource;

/**
 * Reads the library's settings. A setting is a JVM system property of the same name.
 */
public class SystemConfigUtil {

    /**
     * Returns the system property of this name, or defaultValue when it is not set.
     *
     * @param name setting name, for example "is.check.csv"
     * @param defaultValue value used when the setting is not set
     * @return the setting's value
     */
    public static String getStringValueByName(String name, String defaultValue) {
        return System.getProperty(name, defaultValue);
    }
}
