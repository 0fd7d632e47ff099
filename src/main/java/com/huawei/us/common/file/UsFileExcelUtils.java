/*
 * Checks a local Excel file by its type and maps each outcome to a result-code string. POI must be
 * loadable, or "9" is returned before any parsing. For xlsx, the SAX parser is used when EasyExcel
 * loads, and POI is used when it does not. For xls, the event-based parser runs, and an injection
 * finding returns "4". Parse failures are logged and return "0".
 */
package com.huawei.us.common.file;

import com.huawei.us.common.file.api.OverrideProps;
import com.huawei.us.common.file.excel.UsXlsxPoiUtils;
import com.huawei.us.common.file.exception.CsvInjectionException;

import java.io.File;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * UsFileExcelUtils
 *
 */
class UsFileExcelUtils {
    private static final Logger logger = LoggerFactory.getLogger(UsFileExcelUtils.class);

    /**
     * check locally
     *
     * @param file     file
     * @param fileType fileType
     * @return FileResultCode
     */
    static String check(File file, String fileType) {
        // Builds props with default switches, which read their values from system config.
        return check(file, fileType, OverrideProps.builder().build());
    }

    /**
     * check locally
     *
     * @param file     file
     * @param fileType fileType
     * @param props    props
     * @return FileResultCode
     */
    static String check(File file, String fileType, OverrideProps props) {
        try {
            // Probes for the POI Workbook class; both Excel paths below depend on POI.
            Class.forName("org.apache.poi.ss.usermodel.Workbook");
        } catch (ClassNotFoundException e) {
            logger.error("[US-FILE] Excel file found. you need import poi.", e);
            return "9";
        }
        if (StringUtils.equalsIgnoreCase(fileType, "xlsx")) {
            try {
                // If EasyExcel cannot load, the catch below only logs, and control falls through
                // to the POI xlsx branch further down.
                Class.forName("com.alibaba.excel.EasyExcel");
                return UsFileSaxParser.checkXlsxFile(file, props);
            } catch (ClassNotFoundException | NoClassDefFoundError e) {
                logger.info("[US-FILE] xlsx file found! It is recommended to use easyExcel! {}", e.getMessage());
            } catch (Throwable e) {
                // Any other failure of the SAX check returns "0" without trying POI.
                logger.warn("[US-FILE] Parse xlsx file failed: {}", e.getMessage());
                return "0";
            }
        }
        if (StringUtils.equalsIgnoreCase(fileType, "xls")) {
            try {
                UsFileSaxXlsParser xlsSaxParser = new UsFileSaxXlsParser();
                xlsSaxParser.check(file, props);
                return "0";
            } catch (CsvInjectionException e) {
                // An injection finding raised inside the event parsing becomes "4"; every other
                // failure becomes "0".
                return "4";
            } catch (Throwable e) {
                logger.warn("[US-FILE] Parse xls file failed: {}", e.getMessage());
                return "0";
            }
        }
        // Reached for xlsx only when EasyExcel was unavailable.
        if (StringUtils.equalsIgnoreCase(fileType, "xlsx")) {
            try {
                return UsXlsxPoiUtils.checkXlsxFile(file);
            } catch (Throwable e) {
                logger.warn("[US-FILE] Parse excel file by poi failed: {}", e.getMessage());
                return "0";
            }
        }
        // Other types, such as "csv", get "0" without any check here.
        return "0";
    }
}
