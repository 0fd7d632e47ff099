package com.huawei.us.common.file;

import com.huawei.us.common.file.bom.ByteOrderMark;
import com.huawei.us.common.file.csv.CsvFileCharset;
import com.huawei.us.common.resource.SystemConfigUtil;
import com.opencsv.CSVParserBuilder;
import com.opencsv.CSVReader;
import com.opencsv.CSVReaderBuilder;
import com.opencsv.ICSVParser;
import com.opencsv.RFC4180ParserBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.Iterator;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UsFileForCsv {
    /*
     * logger
     */
    private static final Logger logger = LoggerFactory.getLogger(UsFileForCsv.class);

    /**
     * check csv file
     *
     * @param file all kind of File include *.csv
     * @return if file is not perfect 4 else 0.
     */
    @SuppressWarnings("PMD")
    public static String checkCsvFile(File file) {
        // detect charset from bom
        Charset cs = ByteOrderMark.getBOMCharset(file);
        // A BOM fixes the charset, so its single result is returned with no fallback to other
        // charsets.
        if (cs != null) {
            return checkCsvFile(file, cs);
        }

        // detect charset from all charset
        for (Charset charset : CsvFileCharset.CHARSETS) {
            // The first non-"0" result wins, so a "9" from one charset stops the remaining
            // charsets from being tried.
            String result = checkCsvFile(file, charset);
            if (!UsFileUtils.FILE_CHECK_OK.equals(result)) {
                return result;
            }
        }

        return UsFileUtils.FILE_CHECK_OK;
    }

    /**
     * check csv file, include charset and illegal character
     *
     * @param file    all kind of File include *.csv
     * @param charset file's charset
     * @return if file is not perfect 4 else 0.
     */
    public static String checkCsvFile(File file, Charset charset) {
        // An empty setting selects the RFC 4180 parser, where quotes are escaped by doubling;
        // otherwise only the first character of the setting is used as the escape char.
        String escapeChar = SystemConfigUtil.getStringValueByName("csv.file.escape.char", "");

        // build csv parser
        ICSVParser parser;
        if (StringUtils.isEmpty(escapeChar)) {
            parser = new RFC4180ParserBuilder().build();
        } else {
            parser = new CSVParserBuilder().withEscapeChar(escapeChar.charAt(0)).build();
        }

        // charset
        if (charset == null) {
            // A null charset falls back to the JVM default.
            charset = Charset.defaultCharset();
        }

        try (FileInputStream fis = new FileInputStream(file);
                InputStreamReader isr = new InputStreamReader(fis, charset);
                CSVReader csvReader = new CSVReaderBuilder(isr).withCSVParser(parser).build()) {
            String[] strarray = null;
            // The loop ends when next() yields null; any exception from the reader is caught below
            // and reported as "9".
            for (Iterator<String[]> it = csvReader.iterator(); ((strarray = it.next()) != null);) {
                for (String cell : strarray) {
                    // The decoder keeps a byte order mark as U+FEFF in the first cell, so it is
                    // removed before validation.
                    if (!UsFileUtils.validateExcelCellString(cell.replace("\ufeff", ""))) {
                        logger.error("[US-FILE] illegal file found...({})", file.getName());
                        return UsFileUtils.FILE_INJECTION_ERROR;
                    }
                }
            }
        } catch (Throwable e) {
            logger.error("[US-FILE] Parse csv file error: {}", e.getMessage());
            return UsFileUtils.FILE_IO_ERROR;
        }
        return UsFileUtils.FILE_CHECK_OK;
    }
}
