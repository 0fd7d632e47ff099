/*
 * Scans an .xlsx file and returns a status code string: "4" when a DDE external link or a rejected
 * formula is found, "9" when opening or parsing fails, and "0" otherwise. The package is opened
 * read-only and checked for DDE links before any sheet is read. Each worksheet's XML is then
 * streamed through a sheet handler, and the first rejected formula ends the scan.
 */
package com.huawei.us.common.file.excel;

import com.huawei.us.common.file.exception.CsvInjectionException;

import java.io.File;
import java.io.InputStream;
import java.util.Iterator;

import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.openxml4j.opc.PackageAccess;
import org.apache.poi.xssf.eventusermodel.XSSFReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UsXlsxPoiUtils {

    private static final Logger logger = LoggerFactory.getLogger(UsXlsxPoiUtils.class);

    public static String checkXlsxFile(File file) {
        try (
                OPCPackage pkg = OPCPackage.open(file, PackageAccess.READ);
        ) {
            if (XlsxDdeChecker.isContainDdeLink(pkg)) {
                logger.error("[US-FILE] DDE link find in .xlsx file: {}", file.getName());
                return "4";
            }
            XSSFReader reader = new XSSFReader(pkg);
            Iterator<InputStream> sheets = reader.getSheetsData();

            while (sheets.hasNext()) {
                InputStream sheet = sheets.next();
                // A new handler for each sheet keeps one sheet's cell reference and text buffer
                // from carrying into the next.
                XmlParser.parseXmlSource(sheet, new XlsxPoiSheetHandler());
            }
        } catch (CsvInjectionException e) {
            return "4";
        } catch (Throwable e) {
            logger.error("[US-FILE] Parse file failed: ", e);
            return "9";
        }

        return "0";
    }
}
