/*
 * Reports whether any external link part of an open OOXML package declares a DDE link. Each part
 * with the external-links content type is parsed as an external link document, and its ddeLink
 * element is tested. The first match returns true. A part that fails to parse aborts the whole
 * check instead of being skipped.
 */
package com.huawei.us.common.file.excel;

import java.io.InputStream;
import java.util.ArrayList;

import org.apache.poi.ooxml.POIXMLTypeLoader;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.openxml4j.opc.PackagePart;
import org.apache.poi.xssf.usermodel.XSSFRelation;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTExternalLink;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.ExternalLinkDocument;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Check whether xlsx file contains a ddelink
 */
class XlsxDdeChecker {

    private static final Logger logger = LoggerFactory.getLogger(XlsxDdeChecker.class);

    /**
     * Returns false when the package has no external link parts. The package is only read here;
     * the caller keeps it and closes it.
     */
    static boolean isContainDdeLink(OPCPackage pkg) {
        ArrayList<PackagePart> packageParts = pkg.getPartsByContentType(XSSFRelation.EXTERNAL_LINKS.getContentType());
        for (PackagePart packagePart : packageParts) {
            try (InputStream in = packagePart.getInputStream()) {
                ExternalLinkDocument doc = ExternalLinkDocument.Factory.parse(in, POIXMLTypeLoader.DEFAULT_XML_OPTIONS);
                CTExternalLink externalLink = doc.getExternalLink();
                // A document with no externalLink element, or one without a ddeLink child, is not
                // counted and the loop moves on.
                if (externalLink != null && externalLink.isSetDdeLink()) {
                    return true;
                }
            } catch (Throwable e) {
                logger.warn("[US-FILE] External link file parse failed: {}", e.getMessage());
                // A part that can't be read may hold a DDE link, so the failure is passed on.
                throw new IllegalStateException("[US-FILE] External link file parse failed", e);
            }
        }

        return false;
    }
}
