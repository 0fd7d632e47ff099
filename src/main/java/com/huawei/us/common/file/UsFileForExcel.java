package com.huawei.us.common.file;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Method;


import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.xmlbeans.impl.values.XmlValueDisconnectedException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * 类名：UsFileForExcel
 * </p>
 * <p>
 * Excel验证
 * </p>
 *
 */
class UsFileForExcel {
    /*
     * logger
     */
    private static final Logger logger = LoggerFactory.getLogger(UsFileForExcel.class);

    /**
     * 验证Excel文件
     *
     * @param file 文件数据
     * @return if file is not perfect 4 else 0.
     */
    @SuppressWarnings("PMD")
    static String checkExcelFile(final File file) {
        // read excel file
        try (FileInputStream ins = new FileInputStream(file); Workbook wb = WorkbookFactory.create(ins)) {
            // data formatter
            DataFormatter formatter = new DataFormatter();

            // iterate work sheet
            for (int i = 0; i < wb.getNumberOfSheets(); i++) {
                // Stops at the first sheet that is not "0" and returns its code.
                String rtnValue = checkWorkbook(wb, formatter, i);
                if (!UsFileUtils.FILE_CHECK_OK.equals(rtnValue)) {
                    logger.error("illegal file found...({})", file.getName());
                    return rtnValue;
                }
            }

            // return if file is normal
            return UsFileUtils.FILE_CHECK_OK;
        } catch (NoClassDefFoundError error) {
            // Must stay ahead of the Throwable catch, which would otherwise take this error too.
            logger.error("office file found! you need import poi anf poi-ooxml pls!", error);
            return UsFileUtils.FILE_IO_ERROR;
        } catch (Throwable e) {
            logger.error("File parsing failed!", e);
            return UsFileUtils.FILE_IO_ERROR;
        }
    }

    /**
     * checkWorkbook
     *
     * @param wb        workbook instance
     * @param formatter 单元格样式
     * @param i         sheet num
     * @return if file is not perfect 4 else 0.
     */
    private static String checkWorkbook(final Workbook wb, final DataFormatter formatter, final int i) {
        // get sheet at i
        Sheet sheet = wb.getSheetAt(i);

        // iterate row
        for (int r = 0; r <= sheet.getLastRowNum(); r++) {
            // get row
            Row row = sheet.getRow(r);
            // getRow returns null for rows never written; getLastRowNum is inclusive, hence the <=
            // bound.
            if (null == row) {
                continue;
            }

            // check rows
            String rtnValue = checkWorkbook(row, formatter);
            if (!UsFileUtils.FILE_CHECK_OK.equals(rtnValue)) {
                logger.error("illegal sheet found...({})", i + 1);
                return rtnValue;
            }
        }

        // return if file is normal
        return UsFileUtils.FILE_CHECK_OK;
    }

    /**
     * checkWorkbook
     *
     * @param row       row instance
     * @param formatter 单元格样式
     * @return if file is not perfect 4 else 0.
     */
    private static String checkWorkbook(final Row row, final DataFormatter formatter) {
        // getLastCellNum is one past the last index and is -1 for a row with no cells, so an empty
        // row runs no iterations.
        for (int c = 0; c < row.getLastCellNum(); c++) {
            // get cell
            Cell cell = row.getCell(c);
            if (null == cell) {
                continue;
            }

            // ignore string cell
            try {
                // Where getCellType does not return CellType the call fails; the failure is only
                // logged and the cell is then checked like a non-string one.
                if (CellType.STRING.equals(cell.getCellType())) {
                    continue;
                }
            } catch (Throwable e) {
                logger.warn("poi lower than 4.x");
            }

            // get cell value as string
            String cellValue;
            try {
                // If the XML-backed cell has been disconnected, its numeric value is used as the
                // text instead.
                cellValue = formatter.formatCellValue(cell);
            } catch (XmlValueDisconnectedException e) {
                cellValue = String.valueOf(cell.getNumericCellValue());
            }

            // 判断#REF错误处理
            if (isFormulaCell(cell)) {
                try {
                    // Converts the formula cell to a string cell in the in-memory workbook so its
                    // cached result text, such as "#REF!", can be read.
                    cell.setCellType(CellType.STRING);
                    cellValue = cell.getStringCellValue();
                } catch (XmlValueDisconnectedException e) {
                    cellValue = String.valueOf(cell.getNumericCellValue());
                }
                if ("#REF!".equals(cellValue)) {
                    // return if file is illegal character
                    logger.error("illegal text found...({},{})", row.getRowNum(), c);
                    return UsFileUtils.FILE_INJECTION_ERROR;
                }
            }

            // check cell value
            if (!UsFileUtils.validateExcelCellString(cellValue)) {
                // return if file is illegal character
                logger.error("illegal text found...({},{})", row.getRowNum(), c);
                return UsFileUtils.FILE_INJECTION_ERROR;
            }
        }

        // return if file is normal
        return UsFileUtils.FILE_CHECK_OK;
    }

    /**
     * Reports whether the cell is a formula; any failure to determine the type answers true, so
     * the cell takes the formula branch.
     */
    private static boolean isFormulaCell(final Cell cell) {
        if (null == cell) {
            return false;
        }

        try {
            if (null == cellTypeMethod) {
                String filePath = cell.getClass().getProtectionDomain().getCodeSource().getLocation()
                        .getPath();
                // The POI major version is inferred from the jar path of the cell's class: "poi-3"
                // selects getCellTypeEnum, anything else getCellType.
                if (filePath.contains("poi-3") || filePath.contains("poi-ooxml-3")) {
                    logger.debug("check Cell type by 3.x");
                    cellTypeMethod = Cell.class.getMethod("getCellTypeEnum");
                } else {
                    logger.debug("check Cell type by 4.x");
                    cellTypeMethod = Cell.class.getMethod("getCellType");
                }
            }
        } catch (Throwable e) {
            logger.debug("get getCellType failed", e);
            try {
                logger.debug("check Cell type by 4.x");
                cellTypeMethod = Cell.class.getMethod("getCellType");
            } catch (Throwable ex) {
                logger.debug("get 4.x getCellType failed", e);
            }
        }

        // No resolvable method means the type is unknown, treated as a formula.
        if (null == cellTypeMethod) {
            return true;
        }

        try {
            CellType cellType = (CellType) cellTypeMethod.invoke(cell);
            return CellType.FORMULA.equals(cellType);
        } catch (Throwable e) {
            logger.debug("check Cell type failed", e);
            return true;
        }
    }

    /**
     * Resolved on the Cell interface from the first cell seen and reused for every later call, so
     * it serves the cells of both workbook formats.
     */
    private static Method cellTypeMethod = null;
}
