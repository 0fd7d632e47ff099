/*
 * Holds the process-wide set of charsets that CSV files are checked in when no byte order mark is
 * found. It is filled once at class load from configuration and can be extended at runtime.
 */
package com.huawei.us.common.file.csv;

import com.huawei.us.common.resource.SystemConfigUtil;

import java.nio.charset.Charset;
import java.util.HashSet;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CsvFileCharset {
    private static final Logger logger = LoggerFactory.getLogger(CsvFileCharset.class);

    public static final HashSet<Charset> CHARSETS = new HashSet<>();

    static {
        loadCharsets();
    }

    private static void loadCharsets() {
        String charsets = SystemConfigUtil.getStringValueByName("check.csv.charset", "UTF-8,GBK");
        if (StringUtils.isNotEmpty(charsets)) {
            // Entries are split on commas without trimming, so the default "UTF-8,GBK" yields two
            // charsets.
            String[] arr = charsets.split(",");
            for (String charset : arr) {
                CHARSETS.add(Charset.forName(charset));
            }
        }
    }

    public static void addCharset(Charset charset) {
        CHARSETS.add(charset);
    }
}
