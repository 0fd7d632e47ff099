/*
 * Holds the CSV and Excel string-value check switches. Builder defaults query SystemConfigUtil
 * when build() runs, passing "on" and "off" as the fallback values.
 */
package com.huawei.us.common.file.api;

import com.huawei.us.common.resource.SystemConfigUtil;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

/**
 * Check switches; unset builder values fall back to the system config
 */
@Getter
@Setter
@Builder
public class OverrideProps {

    @Builder.Default
    private boolean isCheckCsv = defaultIsCheckCsv();

    @Builder.Default
    private boolean isCheckExcelStringValue = defaultIsCheckExcelStringValue();

    private static boolean defaultIsCheckCsv() {
        // Only "on" in any letter case enables the check; any other value disables it.
        return "on".equalsIgnoreCase(SystemConfigUtil.getStringValueByName("is.check.csv", "on"));
    }

    private static boolean defaultIsCheckExcelStringValue() {
        return "on".equalsIgnoreCase(SystemConfigUtil.getStringValueByName("is.check.excel.string.value", "off"));
    }
}
