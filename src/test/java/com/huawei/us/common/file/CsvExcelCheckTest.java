/*
 * Writes CSV files in chosen charsets, with or without a byte order mark, and builds xls and xlsx
 * workbooks with POI. It then asserts which ones UsFileUtils.checkFile, CsvFileReader.checkCsvFile
 * and UsFileForExcel.checkExcelFile reject with "4". xlsx cases are made by saving a plain
 * workbook and then rewriting parts of its zip, which places formula text and links that POI would
 * not write itself. The switches is.check.csv, csv.cell.whitelist.regexp and check.xlsx.by.sax are
 * JVM system properties, set in try blocks and cleared in finally.
 */
package com.huawei.us.common.file;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.huawei.us.common.file.csv.CsvFileReader;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.function.UnaryOperator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CsvExcelCheckTest {
    /**
     * This text replaces SUM(1,2) inside the sheet XML, so only the stored formula text changes.
     */
    private static final String DDE_FORMULA = "cmd|' /C calc'!A0";

    @TempDir
    Path dir;

    private String csv(String name, Charset charset, boolean bom, String content) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The mark is encoded in the same charset as the content, giving EF BB BF before UTF-8
        // text and FF FE before UTF-16LE text.
        if (bom) {
            out.write("\ufeff".getBytes(charset));
        }
        out.write(content.getBytes(charset));
        return Files.write(dir.resolve(name), out.toByteArray()).toString();
    }

    private String check(String path, String type) {
        return UsFileUtils.checkFile(path, type, 100000);
    }

    @Test
    void csvCellsWithFormulaTriggersGive4() throws Exception {
        // "-12.5" is a plain negative number and passes, while "-A1" below is expected to return
        // "4". Leading "-", "=", "+" or "@" is therefore not judged by its first character alone.
        assertEquals("0", check(csv("ok.csv", StandardCharsets.UTF_8, false, "a,b\n-12.5,x\n"), "csv"));
        // The cases cover a trigger at the start of the only cell, a quoted cell with spaces
        // before "=", and a trigger in the second cell of the second row. The message argument
        // names the failing input.
        for (String bad : new String[] {"=1+2", "+1", "@SUM(A1)", "-A1", "\"  =1\"", "a,b\nc,=1"}) {
            assertEquals("4", check(csv("bad.csv", StandardCharsets.UTF_8, false, bad + "\n"), "csv"), bad);
        }
        assertEquals("4", check(csv("bom.csv", StandardCharsets.UTF_8, true, "=1+2\n"), "csv"));
    }

    @Test
    void csvWhitelistAndSwitchLetCellsPass() throws Exception {
        // "=SAFE(1)" is rejected by default, so each later pass is due only to the setting under
        // test.
        String path = csv("a.csv", StandardCharsets.UTF_8, false, "a,=SAFE(1)\n");
        assertEquals("4", check(path, "csv"));
        System.setProperty("csv.cell.whitelist.regexp", "=SAFE\\(\\d\\)");
        try {
            assertEquals("0", check(path, "csv"));
        } finally {
            System.clearProperty("csv.cell.whitelist.regexp");
        }
        System.setProperty("is.check.csv", "off");
        try {
            assertEquals("0", check(path, "csv"));
        } finally {
            System.clearProperty("is.check.csv");
        }
        // The eight-argument overload with "off" in the switch position lets the same file pass
        // with no system property set.
        assertEquals("0", UsFileUtils.checkFile(path, null, "csv", "csv", 1000, null, "off", true));
    }

    @Test
    void csvByteOrderMarkSelectsTheCharset() throws Exception {
        // U+FF1D folds to '=' and is seen only when the file is decoded as UTF-16LE.
        String marked = csv("marked.csv", StandardCharsets.UTF_16LE, true, "a\n\uff1d1\n");
        assertEquals("4", check(marked, "csv"));
        assertEquals("4", CsvFileReader.checkCsvFile(dir.resolve("marked.csv").toFile()));
        String unmarked = csv("unmarked.csv", StandardCharsets.UTF_16LE, false, "a\n\uff1d1\n");
        // The same bytes without a mark are expected to pass, so the check result depends on the
        // charset the file is decoded with.
        assertEquals("0", check(unmarked, "csv"));
    }

    @Test
    void csvLineReaderFindsTheSameInjections() throws Exception {
        // The quoted cell has a space before its opening quote and is still expected to return
        // "4". A UTF-8 mark before "@x" does not hide the trigger, and the number "-1.5e3" passes.
        // A missing file passed with a null second argument is expected to return "9".
        assertEquals("4", CsvFileReader.checkCsvFile(Files.write(dir.resolve("a.csv"),
                "a,b\nc, \"=1\"\n".getBytes(StandardCharsets.UTF_8)).toFile()));
        assertEquals("4", CsvFileReader.checkCsvFile(Files.write(dir.resolve("b.csv"),
                "\ufeff@x\n".getBytes(StandardCharsets.UTF_8)).toFile()));
        assertEquals("0", CsvFileReader.checkCsvFile(Files.write(dir.resolve("c.csv"),
                "a,-1.5e3\n".getBytes(StandardCharsets.UTF_8)).toFile()));
        assertEquals("9", CsvFileReader.checkCsvFile(dir.resolve("missing.csv").toFile(), null));
    }

    private Path workbook(Workbook wb, String name, String formula) throws Exception {
        Row row = wb.createSheet("s").createRow(0);
        // A string value that starts with "=" is stored as text, not as a formula. Plain books
        // with this cell are expected to pass, so text cells are not treated as formulas.
        row.createCell(0).setCellValue("=text cells are not formulas");
        if (formula != null) {
            row.createCell(1).setCellFormula(formula);
            // Evaluation stores each formula's computed value in the file next to its text.
            // Without it a reader that looks only at cached results would see none.
            wb.getCreationHelper().createFormulaEvaluator().evaluateAll();
        }
        Path path = dir.resolve(name);
        try (OutputStream out = Files.newOutputStream(path)) {
            wb.write(out);
        }
        wb.close();
        return path;
    }

    /** Copies a zip, editing the named entry's text and adding entries given as name, text pairs. */
    private Path rewrite(Path src, String name, String entry, UnaryOperator<String> edit, String... added)
            throws Exception {
        // Every entry is copied under a new ZipEntry with only its name, so the original
        // timestamps and compression settings are not kept. If the replace target text is absent,
        // the edited entry is copied unchanged and the test would see a plain workbook.
        Path dst = dir.resolve(name);
        try (ZipFile in = new ZipFile(src.toFile()); ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(dst))) {
            for (Enumeration<? extends ZipEntry> e = in.entries(); e.hasMoreElements();) {
                ZipEntry ze = e.nextElement();
                byte[] data = readAll(in, ze);
                if (ze.getName().equals(entry)) {
                    data = edit.apply(new String(data, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
                }
                out.putNextEntry(new ZipEntry(ze.getName()));
                out.write(data);
            }
            for (int i = 0; i < added.length; i += 2) {
                out.putNextEntry(new ZipEntry(added[i]));
                out.write(added[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return dst;
    }

    private static byte[] readAll(ZipFile zip, ZipEntry entry) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        try (java.io.InputStream in = zip.getInputStream(entry)) {
            for (int len; (len = in.read(buf)) != -1;) {
                out.write(buf, 0, len);
            }
        }
        return out.toByteArray();
    }

    @Test
    void xlsxDdeFormulaAndDdeLinkGive4() throws Exception {
        Path plain = workbook(new XSSFWorkbook(), "plain.xlsx", "SUM(1,2)");
        // Only the <f> text is rewritten, so the cached value stays 3 from SUM(1,2).
        Path formula = rewrite(plain, "formula.xlsx", "xl/worksheets/sheet1.xml",
                s -> s.replace("<f>SUM(1,2)</f>", "<f>" + DDE_FORMULA + "</f>"));
        // A content type override and an external link part holding a DDE link are added. The
        // sheet and its cached values stay as in plain.xlsx.
        Path link = rewrite(plain, "link.xlsx", "[Content_Types].xml",
                s -> s.replace("</Types>", "<Override PartName=\"/xl/externalLinks/externalLink1.xml\" "
                        + "ContentType=\"application/vnd.openxmlformats-officedocument.spreadsheetml.externalLink+xml\"/></Types>"),
                "xl/externalLinks/externalLink1.xml",
                "<externalLink xmlns=\"http://schemas.openxmlformats.org/spreadsheetml/2006/main\">"
                        + "<ddeLink ddeService=\"cmd\" ddeTopic=\"/C calc\"/></externalLink>");
        assertEquals("0", check(plain.toString(), "xlsx"));
        assertEquals("4", check(formula.toString(), "xlsx"));
        assertEquals("4", check(link.toString(), "xlsx"));
        // SAX looks at formula text only; EasyExcel looks at the cached result "=cmd".
        Path result = workbook(new XSSFWorkbook(), "result.xlsx", "\"=\"&\"cmd\"");
        assertEquals("0", check(result.toString(), "xlsx"));
        // With SAX off, the plain, formula and link books all still carry the cached value 3 and
        // are expected to pass. result.xlsx, whose cached value is "=cmd", and a "#REF!" formula
        // are expected to return "4".
        System.setProperty("check.xlsx.by.sax", "off");
        try {
            assertEquals("0", check(plain.toString(), "xlsx"));
            assertEquals("0", check(formula.toString(), "xlsx"));
            assertEquals("0", check(link.toString(), "xlsx"));
            assertEquals("4", check(result.toString(), "xlsx"));
            assertEquals("4", check(workbook(new XSSFWorkbook(), "ref.xlsx", "#REF!").toString(), "xlsx"));
        } finally {
            System.clearProperty("check.xlsx.by.sax");
        }
    }

    @Test
    void xlsFormulaNumberAndRefErrorCellsGive4() throws Exception {
        assertEquals("0", check(workbook(new HSSFWorkbook(), "plain.xls", "SUM(1,2)").toString(), "xls"));
        // The formula evaluates to the text "=cmd", which is expected to return "4" in xls without
        // any switch.
        assertEquals("4", check(workbook(new HSSFWorkbook(), "formula.xls", "\"=\"&\"cmd\"").toString(), "xls"));
        // EasyExcel reports every xls formula error as #VALUE!, so #REF! is met here as a result text.
        assertEquals("4", check(workbook(new HSSFWorkbook(), "ref.xls", "\"#REF!\"").toString(), "xls"));
        // The stored value is the number 5, which is expected to return "4" only because its
        // format displays it as "+5".
        Path path = numberBook(new HSSFWorkbook(), "number.xls");
        assertEquals("4", check(path.toString(), "xls"));
        // POI serves when EasyExcel is absent, for either format in turn.
        assertEquals("4", UsFileForExcel.checkExcelFile(path.toFile()));
        assertEquals("4", UsFileForExcel.checkExcelFile(numberBook(new XSSFWorkbook(), "number.xlsx").toFile()));
    }

    /** A number cell whose format shows it as "+5". */
    private Path numberBook(Workbook wb, String name) throws Exception {
        Cell number = wb.createSheet("s").createRow(0).createCell(0);
        number.setCellValue(5);
        // A new cell returns the workbook's default style, so this format applies to every cell
        // using that style. In this one-cell book that cell is the only one.
        number.getCellStyle().setDataFormat(wb.createDataFormat().getFormat("\"+\"0"));
        Path path = dir.resolve(name);
        try (OutputStream out = Files.newOutputStream(path)) {
            wb.write(out);
        }
        return path;
    }
}
