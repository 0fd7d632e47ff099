package com.huawei.us.common.file.excel;

import com.huawei.us.common.file.exception.CsvInjectionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler for sheet XML that collects the text of each formula element and validates it. It
 * throws at the first rejected formula, which ends the parse, and logs the reference of the
 * enclosing cell. Plain and "x:"-prefixed tag names are both recognised.
 */
public class XlsxSheetHandler extends DefaultHandler {
    private static final Logger logger = LoggerFactory.getLogger(XlsxSheetHandler.class);

    private static final String CELL_TAG = "c";

    private static final String X_CELL_TAG = "x:c";

    private static final String CELL_FORMULA_TAG = "f";

    private static final String X_CELL_FORMULA_TAG = "x:f";

    private String cellPosition;

    private String lastContents;

    @Override
    public void startElement(String uri, String localName, String name, Attributes attributes)
            throws SAXException {
        if (CELL_TAG.equals(name) || X_CELL_TAG.equals(name)) {
            cellPosition = attributes.getValue("r");
        }
        // The buffer is reset on every start tag, so at a formula's end tag it holds only the text
        // seen since the last opening element.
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
        // The parser may deliver one text node in several chunks, so the text is appended rather
        // than assigned.
        lastContents += new String(ch, start, length);
    }

}
