/*
 * SAX callbacks that check the text of every formula element in one worksheet's XML. Element names
 * are matched by qualified name, with and without the "x:" prefix. A start tag records the cell's
 * "r" attribute and clears the text buffer, and character events append to it. A closing formula
 * tag hands the buffered text to XlsxValidator and throws CsvInjectionException when it is
 * rejected.
 */
package com.huawei.us.common.file.excel;

import com.huawei.us.common.file.exception.CsvInjectionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * XLSX sheet handler, only reads cells information within formulas
 */
class XlsxPoiSheetHandler extends DefaultHandler {

    private static final Logger logger = LoggerFactory.getLogger(XlsxPoiSheetHandler.class);

    private static final String CELL_TAG = "c";

    private static final String X_CELL_TAG = "x:c";

    private static final String CELL_FORMULA_TAG = "f";

    private static final String X_CELL_FORMULA_TAG = "x:f";

    /**
     * Holds the text gathered since the most recent start tag. Because it is cleared at every
     * start tag, at a closing f tag it contains only the formula text.
     */
    private String lastContents;

    /**
     * The reference of the current cell, for example "B7", used only in the error log.
     */
    private String cellPosition;

    @Override
    public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
        if (CELL_TAG.equals(name) || X_CELL_TAG.equals(name)) {
            cellPosition = attributes.getValue("r");
        }
        // The buffer is cleared for every element, not just cells, so text from earlier elements
        // never reaches the formula check.
        lastContents = "";
    }

    @Override
    public void endElement(String uri, String localName, String name) throws SAXException {
        if (CELL_FORMULA_TAG.equals(name) || X_CELL_FORMULA_TAG.equals(name)) {
            if (!XlsxValidator.validateFormula(lastContents)) {
                logger.error("[US-FILE] Illegal text found... {}", cellPosition);
                throw new CsvInjectionException("Illegal text found...");
            }
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        // SAX may deliver one text node in several chunks, so each chunk is appended instead of
        // replacing the buffer.
        lastContents += new String(ch, start, length);
    }
}
