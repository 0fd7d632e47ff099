/*
 * Decides whether a formula string is allowed. Everything passes when the "is.check.csv" setting
 * is not "on", and formulas not matching the configured pattern pass. The rest pass only if they
 * fully match an optional whitelist pattern.
 */
package com.huawei.us.common.file.excel;

import com.huawei.us.common.file.UsFileUtils;
import com.huawei.us.common.resource.SystemConfigUtil;

import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class XlsxValidator {
    /**
     * This pattern is read once at class load. The default matches whole strings shaped like
     * a|b!c, while SUM(A1:A2) has no bar and passes.
     */
    private static final String CSV_FORMULA_REGEXP =
            SystemConfigUtil.getStringValueByName("csv.formula.regexp", "[\\S\\s]+\\|[\\S\\s]+![\\S\\s]+");

    public static boolean validateFormula(String formula) {
        if (!isCheckCsv()) {
            return true;
        }

        if (validateFormulaString(formula)) {
            return true;
        }
        return validateCsvStringWhiteList(formula);
    }

    private static boolean validateFormulaString(String formula) {
        // A null formula becomes the text "null", which is non-empty and does not match the
        // default pattern, so it passes.
        String str = String.valueOf(formula);
        if (StringUtils.isEmpty(str)) {
            return true;
        }

        str = UsFileUtils.normalizeStringByNFKC(str).trim();
        return !Pattern.matches(CSV_FORMULA_REGEXP, str);
    }

    private static boolean validateCsvStringWhiteList(String str) {
        // The whitelist is re-read on each call; an empty setting rejects every formula that
        // reaches this point.
        String whiteRegexp = SystemConfigUtil.getStringValueByName("csv.cell.whitelist.regexp", "");
        if (StringUtils.isNotEmpty(whiteRegexp)) {
            return str.matches(whiteRegexp);
        }
        return false;
    }

    private static boolean isCheckCsv() {
        return "on".equalsIgnoreCase(SystemConfigUtil.getStringValueByName("is.check.csv", "on"));
    }

}
