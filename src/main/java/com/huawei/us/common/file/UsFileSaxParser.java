/*
 * Screens an .xlsx workbook for injection content and reports the result as a status string.
 * checkXlsxFile opens the package read-only and first asks isContainDdeLink whether any
 * external-link part carries a DDE link. Only if none does, it streams each worksheet through
 * parseXmlSource with a fresh XlsxSheetHandler, which signals CSV injection by throwing
 * CsvInjectionException. parseXmlSource builds a new SAX parser on each call, from the configured
 * factory class, with DOCTYPE declarations and external entities turned off, and it closes the
 * sheet stream it is given. CSV injection, the listed checked parse failures and a missing POI
 * class become status codes instead of being propagated.
 */
package com.huawei.us.common.file;

import com.huawei.us.common.file.excel.XlsxSheetHandler;
import com.huawei.us.common.file.exception.CsvInjectionException;
import com.huawei.us.common.resource.SystemConfigUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ooxml.POIXMLTypeLoader;
import org.apache.poi.openxml4j.exceptions.OpenXML4JException;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.openxml4j.opc.PackageAccess;
import org.apache.poi.openxml4j.opc.PackagePart;
import org.apache.poi.xssf.eventusermodel.XSSFReader;
import org.apache.poi.xssf.usermodel.XSSFRelation;
import org.apache.xmlbeans.XmlException;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTExternalLink;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.ExternalLinkDocument;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Sax Parser
 */
public class UsFileSaxParser {
    private static final Logger logger = LoggerFactory.getLogger(UsFileSaxParser.class);
    /**
     * Read once when the class loads. An empty value, which is the default, makes parseXmlSource
     * use the standard JAXP factory lookup instead of naming a class.
     */
    private static final String SAX_PARSER_FACTORY = SystemConfigUtil.getStringValueByName("sax.parser.factory", "");

    /**
     * @param file 待校验是否包含dde信息的excel文件
     * @return 返回状态码，
     *      0：校验通过；
     *      4：发现DDE链接或CSV注入；
     *      9：其他异常。
     */
    public static String checkXlsxFile(File file) {
        // Try-with-resources closes the package on every return path. READ access leaves the file
        // unchanged.
        try (OPCPackage pkg = OPCPackage.open(file, PackageAccess.READ)) {
            //检查dde
            if (isContainDdeLink(pkg)) {
                logger.error("[US-FILE] DDE link find in .xlsx file: {}", file.getName());
                // Returning here skips sheet parsing, so a DDE link is reported whatever the
                // sheets contain.
                return UsFileUtils.FILE_INJECTION_ERROR;
            }

            //检查csv格式
            XSSFReader reader = new XSSFReader(pkg);
            // Each sheet stream is handed to parseXmlSource, which closes it. The loop stops at
            // the first sheet whose handler or parser throws, and that exception decides the
            // returned code.
            Iterator<InputStream> sheets = reader.getSheetsData();
            while (sheets.hasNext()) {
                InputStream sheetIs = sheets.next();
                parseXmlSource(sheetIs, new XlsxSheetHandler());
            }
        } catch (NoClassDefFoundError e) {
            // Raised when the POI classes are absent at runtime. It is reported as an I/O failure,
            // not as a passed check.
            logger.error("[US-FILE] Need import poi and poi-ooxml and poi-ooxml-lite!", e);
            return UsFileUtils.FILE_IO_ERROR;
        } catch (CsvInjectionException e) {
            // Nothing is logged here, and the handler's exception alone marks the workbook as
            // injected.
            return UsFileUtils.FILE_INJECTION_ERROR;
        } catch (IOException | OpenXML4JException | SAXException | XmlException | ParserConfigurationException e) {
            logger.error("[US-FILE] Parse file failed: ", e);
            return UsFileUtils.FILE_IO_ERROR;
        }
        // Reached only when no DDE link was found and every sheet parsed without an exception,
        // which includes a workbook with no sheets.
        return UsFileUtils.FILE_CHECK_OK;
    }

    /**
     * Parses the content of one sheet with the given sax handler.
     *
     * 如果sheetInputStream为null，则不做关闭。
     *
     * @param inputStream The stream to read the sheet-xml from.
     * @param handler     The sax handler.
     * @throws IOException  Thrown when the inputStream handler reports errors.
     * @throws SAXException Thrown when the SAX parser reports errors.
     */
    private static void parseXmlSource(InputStream inputStream, ContentHandler handler)
            throws IOException, SAXException, ParserConfigurationException {
        try {
            InputSource inputSource = new InputSource(inputStream);
            SAXParserFactory saxFactory;
            if (StringUtils.isNotEmpty(SAX_PARSER_FACTORY)) {
                // A configured class name is loaded with a null class loader, which means the
                // thread context class loader is used.
                saxFactory = SAXParserFactory.newInstance(SAX_PARSER_FACTORY, null);
            } else {
                saxFactory = SAXParserFactory.newInstance();
            }
            // 防XXE实体攻击
            try {
                // Rejecting DOCTYPE declarations keeps the sheet XML from declaring entities, and
                // the two flags stop external entities from being resolved.
                saxFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                saxFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                saxFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (ParserConfigurationException e) {
                logger.error("[US-FILE] Failed to set Feature: ", e);
            }

            SAXParser saxParser = saxFactory.newSAXParser();
            XMLReader sheetParser = saxParser.getXMLReader();

            // The handler receives every event of this one sheet. parse returns when the stream is
            // fully read or the handler throws.
            sheetParser.setContentHandler(handler);
            sheetParser.parse(inputSource);
        } finally {
            // Runs on success and on failure, so callers never close the sheet stream themselves.
            // A null stream is left alone.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    // Because it is thrown from finally, this exception replaces any exception
                    // that parse was already throwing.
                    throw new IOException("Can not close 'inputStream'!", e);
                }
            }
        }
    }

    /**
     * xlsx文件里只有 externalLink<n>.xml 有ddeLink属性
     * 解析流程就是逐个判断externalLink<n>.xml是否有ddeLink属性，有的话返回true，都没有返回false。
     *
     * @param pkg xlsx file
     * @return true: contain dde or false:  not contain dde
     * @throws IOException io exception
     * @throws XmlException xml exception
     */
    private static boolean isContainDdeLink(OPCPackage pkg) throws XmlException, IOException {
        // Only parts with the external-link content type are examined. A workbook without external
        // links gives an empty list, and the method returns false.
        ArrayList<PackagePart> packageParts = pkg.getPartsByContentType(XSSFRelation.EXTERNAL_LINKS.getContentType());
        for (PackagePart packagePart : packageParts) {
            try (InputStream stream = packagePart.getInputStream()) {
                ExternalLinkDocument doc = ExternalLinkDocument.Factory.parse(stream,
                    POIXMLTypeLoader.DEFAULT_XML_OPTIONS);
                CTExternalLink link = doc.getExternalLink();
                // Returns at the first part holding a ddeLink element, and try-with-resources
                // still closes that part's stream.
                if (link.isSetDdeLink()) {
                    return true;
                }
            }
        }
        return false;
    }
}
