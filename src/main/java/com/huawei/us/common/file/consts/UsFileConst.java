/*
 * Holds configuration key names with their default values: a switch for checking Excel string
 * values and a sub-file name regular expression.
 */
package com.huawei.us.common.file.consts;

public class UsFileConst {

    public static final String IS_CHECK_EXCEL_STRING_VALUE = "is.check.excel.string.value";

    public static final String IS_CHECK_EXCEL_STRING_VALUE_DEFAULT = "off";

    public static final String TRUST_SUB_FILE_NAME_REGEXP = "us.trust.sub.file.name.regexp";

    public static final String TRUST_SUB_FILE_NAME_REGEXP_DEFAULT = "";
}
