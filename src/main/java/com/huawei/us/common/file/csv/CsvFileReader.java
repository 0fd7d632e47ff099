/*
 * Scans a CSV file line by line and rejects it when any line fails the blacklist check, returning
 * a status code. A detected byte order mark fixes the charset; otherwise the file is decoded in
 * every configured charset in turn, and the first non-OK code wins.
 */
package com.huawei.us.common.file.csv;

import com.huawei.us.common.file.UsFileUtils;
import com.huawei.us.common.file.bom.ByteOrderMark;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CsvFileReader {
    private static final Logger logger = LoggerFactory.getLogger(CsvFileReader.class);

    public static String checkCsvFile(File inputFile) {
        Charset bomCharset = ByteOrderMark.getBOMCharset(inputFile);
        if (bomCharset != null) {
            return checkCsvFile(inputFile, bomCharset);
        } else {
            // HashSet iteration order is unspecified, so when several charsets fail with different
            // codes, which one is returned is not fixed.
            for (Charset charset : CsvFileCharset.CHARSETS) {
                String result = checkCsvFile(inputFile, charset);
                if (!UsFileUtils.FILE_CHECK_OK.equals(result)) {
                    return result;
                }
            }
            return UsFileUtils.FILE_CHECK_OK;
        }
    }

    // Result codes: "0" valid, "4" illegal text found, "9" file could not be read
    public static String checkCsvFile(File inputFile, Charset charset) {
        String result = null;
        if (charset == null) {
            // A null charset decodes the file with the platform default.
            charset = Charset.defaultCharset();
        }

        try (FileInputStream inputStream = new FileInputStream(inputFile);
                InputStreamReader streamReader = new InputStreamReader(inputStream, charset);
                BufferedReader rd = new BufferedReader(streamReader)) {
            // Rows are counted from 1, so the logged number is the 1-based line that failed.
            int rowNum = 0;
            String line;
            line = rd.readLine();
            while (line != null) {
                rowNum++;
                // Strips U+FEFF wherever it appears in the line, which removes a mark decoded into
                // the first line before validation.
                line = line.replaceAll("\ufeff", "");
                if (!UsFileUtils.validateCsvStringBlack(line)) {
                    result = UsFileUtils.FILE_INJECTION_ERROR;
                    logger.error("[US-FILE] illegal file found...({})", inputFile.getName());
                    logger.error("[US-FILE] illegal text found...({})", rowNum);
                    break;
                }
                line = rd.readLine();
            }
        } catch (IOException e) {
            result = UsFileUtils.FILE_IO_ERROR;
            logger.error("[US-FILE] File parsing failed!", e);
        }
        // A null result means every line was read without a rejection.
        return result == null ? UsFileUtils.FILE_CHECK_OK : result;
    }


}
