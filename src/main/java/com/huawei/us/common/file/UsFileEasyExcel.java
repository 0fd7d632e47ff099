/*
 * Scans every sheet of a spreadsheet with EasyExcel's event reader and maps the outcome to a
 * UsFileUtils status string. The listener checks the header row and then each data row as it
 * arrives. A checked cell whose text is "#REF!" or fails UsFileUtils.validateExcelCellString
 * raises an ExcelAnalysisException carrying a fixed marker message. readExcel recognises that
 * marker by its text and returns FILE_INJECTION_ERROR; any other read error is logged and the
 * method still returns FILE_CHECK_OK.
 */
package com.huawei.us.common.file;

import com.alibaba.excel.EasyExcel;
import com.alibaba.excel.ExcelReader;
import com.alibaba.excel.context.AnalysisContext;
import com.alibaba.excel.enums.CellDataTypeEnum;
import com.alibaba.excel.event.AnalysisEventListener;
import com.alibaba.excel.exception.ExcelAnalysisException;
import com.alibaba.excel.metadata.Cell;
import com.alibaba.excel.metadata.data.CellData;
import com.alibaba.excel.read.metadata.holder.ReadRowHolder;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UsFileEasyExcel {

    private static final Logger logger = LoggerFactory.getLogger(UsFileEasyExcel.class);

    public static String readExcel(File file) {
        ExcelReader excelReader = null;
        try {
            String fileName = file.getCanonicalPath();
            excelReader = EasyExcel.read(fileName, new NoModelDataListener()).build();
            excelReader.readAll();
        } catch (ExcelAnalysisException | IOException e) {
            // This branch is tied to checkValue and onException only by the message text, so
            // changing one of the strings alone loses the injection result.
            if ("illegal text found...".equals(e.getMessage())) {
                logger.error("illegal file found...({})", file.getName());
                return UsFileUtils.FILE_INJECTION_ERROR;
            }

            logger.error("easyExcel read file error: {}", e.getMessage());
        } finally {
            if (null != excelReader) {
                // finish runs even after a failed or aborted read; excelReader stays null only if
                // building the reader threw.
                excelReader.finish();
            }
        }
        return UsFileUtils.FILE_CHECK_OK;
    }

    public static class NoModelDataListener extends AnalysisEventListener<Map<Integer, String>> {

        @Override
        public void invokeHeadMap(Map<Integer, String> headMap, AnalysisContext analysisContext) {
            ReadRowHolder readRowHolder = analysisContext.readRowHolder();
            Map<Integer, Cell> cellDataMap = readRowHolder.getCellMap();
            checkCsvInsert(headMap, cellDataMap);
        }

        @Override
        public void invoke(Map<Integer, String> data, AnalysisContext analysisContext) {
            ReadRowHolder readRowHolder = analysisContext.readRowHolder();
            Map<Integer, Cell> cellDataMap = readRowHolder.getCellMap();
            checkCsvInsert(data, cellDataMap);
        }

        @Override
        public void doAfterAllAnalysed(AnalysisContext analysisContext) {

        }

        @Override
        public void onException(Exception exception, AnalysisContext context) throws Exception {
            // Any other exception is swallowed, so reading goes on with the next row; only the
            // marker message stops the scan.
            if ("illegal text found...".equals(exception.getMessage())) {
                throw exception;
            }
        }

        private void checkCsvInsert(Map<Integer, String> data, Map<Integer, Cell> cellDataMap) {
            for (Integer columnIndex : cellDataMap.keySet()) {
                // The cast assumes every entry in the row's cell map is a CellData instance.
                CellData cellData = (CellData) cellDataMap.get(columnIndex);
                CellDataTypeEnum cellType = cellData.getType();

                String value = data.get(columnIndex);
                // Plain string cells are skipped; a cell of any other type, or a string cell that
                // carries formula data, is validated.
                if (CellDataTypeEnum.STRING.equals(cellType) && cellData.getFormulaData() == null) {
                    continue;
                }
                checkValue(value);
            }
        }

        private void checkValue(String value) {
            // A null or empty value always passes.
            if (StringUtils.isNotEmpty(value)
                    && ("#REF!".equals(value) || !UsFileUtils.validateExcelCellString(value))) {
                throw new ExcelAnalysisException("illegal text found...");
            }
        }
    }
}
