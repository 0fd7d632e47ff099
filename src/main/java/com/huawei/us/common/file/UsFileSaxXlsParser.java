/*
 * Streams a legacy xls workbook through POI's HSSF event API and throws CsvInjectionException when
 * a string cell or formula fails validation. check() wraps this listener in missing-record,
 * format-tracking and sheet-record-collecting listeners and feeds it every record. processRecord()
 * then dispatches each record by its id. State builds up in record order: format records, the
 * shared string table, and a stub workbook taken at the first worksheet BOF. These are read later
 * when label and formula cells are checked, so each instance serves one file.
 */
package com.huawei.us.common.file;

import com.huawei.us.common.file.api.OverrideProps;
import com.huawei.us.common.file.excel.XlsxValidator;
import com.huawei.us.common.file.exception.CsvInjectionException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.hssf.eventusermodel.EventWorkbookBuilder;
import org.apache.poi.hssf.eventusermodel.FormatTrackingHSSFListener;
import org.apache.poi.hssf.eventusermodel.HSSFEventFactory;
import org.apache.poi.hssf.eventusermodel.HSSFListener;
import org.apache.poi.hssf.eventusermodel.HSSFRequest;
import org.apache.poi.hssf.eventusermodel.MissingRecordAwareHSSFListener;
import org.apache.poi.hssf.model.HSSFFormulaParser;
import org.apache.poi.hssf.record.BOFRecord;
import org.apache.poi.hssf.record.ExtendedFormatRecord;
import org.apache.poi.hssf.record.FormulaRecord;
import org.apache.poi.hssf.record.LabelSSTRecord;
import org.apache.poi.hssf.record.Record;
import org.apache.poi.hssf.record.SSTRecord;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.FormulaError;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * UsFileSaxXlsParser
 *
 */
class UsFileSaxXlsParser implements HSSFListener {
    private static final Logger logger = LoggerFactory.getLogger(UsFileSaxXlsParser.class);
    /**
     * Format index treated as the text format; strings in cells with this format are not
     * validated.
     */
    private static final short textFormatIndex = 49;

    /**
     * Set in check() before events start, so setStubWorkbook can read it.
     */
    private EventWorkbookBuilder.SheetRecordCollectingListener
            workbookBuildingListener;
    /**
     * Gives the formula parser its sheet and name context; it stays null until the first worksheet
     * BOF.
     */
    private HSSFWorkbook stubWorkbook;

    /**
     * Label cells that arrive before this table is seen are not validated.
     */
    private SSTRecord sstRecord = null;
    /**
     * Position in this list is the XF index, because records are appended in the order they
     * arrive.
     */
    private final List<ExtendedFormatRecord> xfRecords = new ArrayList<>();

    private OverrideProps props;

    /**
     * Props are stored first because checkSSTRecord reads them during event processing. An
     * injection exception escapes processWorkbookEvents, and try-with-resources still closes the
     * file system.
     */
    void check(File file, OverrideProps props) throws IOException {
        // save props
        this.props = props;

        try (POIFSFileSystem fs = new POIFSFileSystem(file)) {
            MissingRecordAwareHSSFListener listener =
                    new MissingRecordAwareHSSFListener(this);
            FormatTrackingHSSFListener formatListener =
                    new FormatTrackingHSSFListener(listener);
            workbookBuildingListener =
                    new EventWorkbookBuilder.SheetRecordCollectingListener(formatListener);
            HSSFEventFactory factory = new HSSFEventFactory();
            HSSFRequest request = new HSSFRequest();
            // Every record passes through the wrapper chain before it reaches processRecord.
            request.addListenerForAllRecords(workbookBuildingListener);
            factory.processWorkbookEvents(request, fs);
        }
    }

    /**
     * processRecord
     *
     * @param record record
     */
    public void processRecord(Record record) {
        switch (record.getSid()) {
            case BOFRecord.sid:
                this.setStubWorkbook(record);
                break;
            case SSTRecord.sid:
                this.sstRecord = (SSTRecord) record;
                break;
            case FormulaRecord.sid:
                this.checkFormulaRecord(record);
                break;
            case LabelSSTRecord.sid:
                this.checkSSTRecord(record);
                break;
            case ExtendedFormatRecord.sid:
                this.xfRecords.add(((ExtendedFormatRecord) record));
                break;
            default:
                break;
        }

    }

    private void setStubWorkbook(Record record) {
        BOFRecord br = (BOFRecord) record;
        // Ignores the workbook-globals BOF and later worksheets; at the first worksheet, the
        // global records have already been collected.
        if (br.getType() == BOFRecord.TYPE_WORKSHEET &&
                this.workbookBuildingListener != null &&
                this.stubWorkbook == null) {
            this.stubWorkbook = this.workbookBuildingListener.getStubHSSFWorkbook();
        }
    }

    private void checkSSTRecord(Record record) {
        // Off unless the config sets "is.check.excel.string.value" to "on" or props override it.
        if (!props.isCheckExcelStringValue()) {
            return;
        }

        LabelSSTRecord strRecord = (LabelSSTRecord) record;
        ExtendedFormatRecord xfRecord = this.xfRecords.get(strRecord.getXFIndex());
        // For example, a cell whose XF has format index 49, or has the quote-prefix flag set, is
        // skipped.
        if (null != xfRecord && (UsFileSaxXlsParser.textFormatIndex == xfRecord.getFormatIndex() ||
                xfRecord.get123Prefix())) {
            // skip TEXT format or '123 quotePrefix format
            return;
        }

        if (this.sstRecord != null) {
            // Resolves the cell's text by its index into the shared string table.
            String stringValue = this.sstRecord.getString(strRecord.getSSTIndex()).toString();
            if (!XlsxValidator.validateStringValue(stringValue)) {
                logger.error("illegal text found.");
                // Propagates out of processRecord, which stops event processing and surfaces from
                // check().
                throw new CsvInjectionException("illegal text found.");
            }
        }
    }

    private void checkFormulaRecord(Record record) {
        FormulaRecord formula = (FormulaRecord) record;
        String formulaValue = null;
        // The cached result type decides which check applies.
        CellType cellType = formula.getCachedResultTypeEnum();

        try {
            // Renders the formula text, for example "A1&B1"; if rendering fails, the value stays
            // null.
            formulaValue = HSSFFormulaParser.toFormulaString(this.stubWorkbook, formula.getParsedExpression());
        } catch (Throwable e) {
            logger.debug("Get formula value error.", e);
        }

        switch (cellType) {
            case ERROR:
                this.checkErrorFormulaRecord(formula, formulaValue);
                break;
            case STRING:
                // Validates the rendered formula text, not the cached string result.
                if (!XlsxValidator.validateStringValue(formulaValue)) {
                    throw new CsvInjectionException("illegal text found.");
                }
                break;
            default:
                break;
        }
    }

    /**
     * Acts only when the formula text could not be rendered; it then falls back to the cached
     * error code's string.
     */
    private void checkErrorFormulaRecord(FormulaRecord formula, String formulaValue) {
        if (null == formulaValue) {
            try {
                // Error codes that forInt does not know throw, and the record is then skipped.
                formulaValue = FormulaError.forInt(formula.getCachedErrorValue()).getString();
            } catch (Throwable e) {
                // just skip
                logger.debug("[US-FILE] get formula value error.");
                return;
            }
            // reject formulas whose cached result is a #REF! error
            if ("#REF!".equals(formulaValue)) {
                throw new CsvInjectionException("illegal text found.");
            }
        }
    }

}
