/*
 * Exercises the file checks of UsFileUtils against real files in a JUnit temporary directory:
 * checkFile and checkInputStream are asserted to return a one-character code, "0" for a pass and
 * another digit for each kind of refusal, while the header, cell and name helpers return booleans
 * or strings. The write and png helpers make the files, so header checks see real content rather
 * than a name. Some tests change JVM system properties or the limits held by UsFileWsfTools. Each
 * restores them in a finally block, because that state is shared by every test in the same JVM.
 */
package com.huawei.us.common.file;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Properties;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UsFileUtilsTest {
    /**
     * JUnit makes a fresh folder for each test method and deletes it afterwards, so names such as
     * a.txt can be reused across tests.
     */
    @TempDir
    Path dir;

    /**
     * Writes the text as UTF-8 and returns the path as a string, the form the checks take.
     */
    private String write(String name, String content) throws Exception {
        return Files.write(dir.resolve(name), content.getBytes(StandardCharsets.UTF_8)).toString();
    }

    private String png(String name) throws Exception {
        File file = dir.resolve(name).toFile();
        // A blank 2 by 2 RGB image saved by ImageIO carries a genuine PNG header, unlike text
        // saved under a .png name.
        ImageIO.write(new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB), "png", file);
        return file.getPath();
    }

    @Test
    void checkFilePassesPlainFileAndRefusesTraversalName() throws Exception {
        String path = write("a.txt", "hello\n");
        assertEquals("0", UsFileUtils.checkFile(path, "txt", 1000));
        Files.createDirectory(dir.resolve("sub"));
        // The path is built by string concatenation so the .. segment survives. Although sub
        // exists and the path leads back to the same a.txt, the check gives 1.
        assertEquals("1", UsFileUtils.checkFile(dir + File.separator + "sub/../a.txt", "txt", 1000));
    }

    @Test
    void checkFileRefusesWrongHeaderSizeTypeMissingFileAndOutsideTempDir() throws Exception {
        assertEquals("0", UsFileUtils.checkFile(png("real.png"), "png", 10000));
        // Text saved as fake.png fails the header comparison with 2, while the real image above
        // passes.
        assertEquals("2", UsFileUtils.checkFile(write("fake.png", "not a png"), "png", 1000));
        String path = write("a.txt", "0123456789");
        // The size limit is exclusive: the 10-byte file passes with a limit of 11 but gives 3 with
        // a limit of exactly 10.
        assertEquals("0", UsFileUtils.checkFile(path, "txt", 11));
        assertEquals("3", UsFileUtils.checkFile(path, "txt", 10));
        assertEquals("9", UsFileUtils.checkFile(dir.resolve("missing.txt").toString(), "txt", 1000));
        // A txt file checked as csv gives 2, the same code as a header mismatch.
        assertEquals("2", UsFileUtils.checkFile(path, "csv", 1000));
        assertEquals("2", UsFileUtils.checkFile(path, null, "txt", "t?t", 1000, null, "txt"));
        Path other = Files.createDirectory(dir.resolve("other"));
        // This overload also takes a folder the file must lie in. dir holds a.txt and passes; the
        // empty sibling other does not hold it, so the result is 1.
        assertEquals("0", UsFileUtils.checkFile(path, dir.toString(), "txt", 1000));
        assertEquals("1", UsFileUtils.checkFile(path, other.toString(), "txt", 1000));
        assertEquals("2", UsFileUtils.checkFile(write("a.cab", "MSCF"), "cab", 1000));
    }

    @Test
    void checkEngineStepAppliesItsLimitsAfterTheLocalChecks() throws Exception {
        Path zip = dir.resolve("a.zip");
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
            for (int i = 0; i < 3; i++) {
                out.putNextEntry(new ZipEntry("f" + i + ".txt"));
                out.write("data".getBytes(StandardCharsets.UTF_8));
            }
        }
        // Three 4-byte entries pass while no limits are set.
        assertEquals("0", UsFileUtils.checkFile(zip.toString(), "zip", 100000));
        Properties limits = new Properties();
        // A count limit of 2 is below the three entries written above, so the engine step refuses
        // the zip and checkFile reports 3.
        limits.setProperty("zipBombThresholdFileCount", "2");
        limits.setProperty("zipBombThresholdTotalSize", "1");
        UsFileWsfTools.setProperties(limits);
        try {
            assertEquals("3", UsFileUtils.checkFile(zip.toString(), "zip", 100000));
            // Handing over the same limits a second time must give the same result.
            UsFileWsfTools.setProperties(limits);
            assertEquals("3", UsFileUtils.checkFile(zip.toString(), "zip", 100000));
            // With this property set to off the engine step is skipped, so the same limits no
            // longer matter and the zip passes.
            System.setProperty("is.check.file.by.wsf", "off");
            assertEquals("0", UsFileUtils.checkFile(zip.toString(), "zip", 100000));
            System.clearProperty("is.check.file.by.wsf");
            Properties broken = new Properties();
            broken.setProperty("zipBombThresholdFileCount", "many");
            // A count that is not a number leaves the limits unusable. checkFile reports this as 9
            // instead of throwing.
            UsFileWsfTools.setProperties(broken);
            assertEquals("9", UsFileUtils.checkFile(zip.toString(), "zip", 100000));
        } finally {
            System.clearProperty("is.check.file.by.wsf");
            // The limits stay in force across calls until cleared here. The last check shows the
            // zip passing again once they are gone.
            UsFileWsfTools.setProperties(null);
        }
        assertEquals("0", UsFileUtils.checkFile(zip.toString(), "zip", 100000));
    }

    @Test
    void checkInputStreamCopiesPassingStreamOnceAndLeavesNoTempFile() throws Exception {
        Path temp = Files.createDirectory(dir.resolve("work"));
        // Gives checkInputStream its own working folder, so the end of the test can prove that
        // folder is left empty.
        System.setProperty("us.file.check.temp.dir", temp.toString());
        try {
            byte[] data = new byte[600];
            Arrays.fill(data, (byte) 'a');
            ByteArrayInputStream in = new ByteArrayInputStream(data);
            String target = dir.resolve("out/a.txt").toString();
            // The 600 bytes are under the 1000 limit and pass as txt. They are copied to the
            // target even though its out folder did not exist beforehand.
            assertEquals("0", UsFileUtils.checkInputStream(in, "a.txt", "txt", 1000, null, null, target, true));
            assertArrayEquals(data, Files.readAllBytes(dir.resolve("out/a.txt")));
            // After the copy the stream is not left at its end, since another byte can still be
            // read. reset then rewinds it to its mark for the next calls.
            assertEquals('a', in.read());
            in.reset();
            // A second call with the same target, which now exists, is expected to give 9.
            assertEquals("9", UsFileUtils.checkInputStream(in, "a.txt", "txt", 1000, null, null, target, true));
            // The same 600 bytes against a limit of exactly 600 give 3, matching the exclusive
            // limit seen with checkFile.
            assertEquals("3", UsFileUtils.checkInputStream(in, "a.txt", "txt", 600));

            String csvTarget = dir.resolve("out/a.csv").toString();
            ByteArrayInputStream csv = new ByteArrayInputStream("a,=1+2\n".getBytes(StandardCharsets.UTF_8));
            // The second cell starts with =, so the csv content check refuses it with 4, and no
            // file is created at the target.
            assertEquals("4", UsFileUtils.checkInputStream(csv, "a.csv", "csv", 1000, null, null, csvTarget, true));
            assertFalse(new File(csvTarget).exists());
            // The name says csv but the requested type is txt, which gives 2.
            assertEquals("2", UsFileUtils.checkInputStream(csv, "a.csv", "txt", 1000));
            // Whatever each call returned, no temporary copy may remain in the configured folder.
            try (Stream<Path> left = Files.list(temp)) {
                assertEquals(0, left.count());
            }
        } finally {
            System.clearProperty("us.file.check.temp.dir");
        }
    }

    @Test
    void headerChecksMatchRealContentNotTheName() throws Exception {
        String real = png("real.png");
        Path renamed = Files.copy(dir.resolve("real.png"), dir.resolve("renamed.jpg"));
        String text = write("a.txt", "plain text here");
        // The renamed PNG still passes as png and fails as jpg, so the bytes decide and the .jpg
        // name does not.
        assertTrue(UsFileUtils.checkFileHeader(real, "png"));
        assertTrue(UsFileUtils.checkFileHeader(renamed.toString(), "png"));
        assertFalse(UsFileUtils.checkFileHeader(renamed.toString(), "jpg"));
        assertTrue(UsFileUtils.checkFileHeader(text, "txt"));
        assertTrue(UsFileUtils.checkFileTypeByHeader(real, "png"));
        assertFalse(UsFileUtils.checkFileTypeByHeader(renamed.toFile(), "jpg"));
        assertTrue(UsFileUtils.checkFileTypeByHeader(text, "txt"));
        assertFalse(UsFileUtils.checkFileTypeByHeader(text, "png"));
        Path gz = Files.write(dir.resolve("a.gz"), new byte[] {0x1f, (byte) 0x8b, 8, 0, 0});
        assertFalse(UsFileUtils.checkFileTypeByHeader(gz.toString(), "tar"));
        try (BufferedInputStream in = new BufferedInputStream(new FileInputStream(real))) {
            // The stream overload also takes a name. Afterwards the next read still yields the
            // first PNG byte, so the check hands the stream back unconsumed.
            assertTrue(UsFileUtils.checkFileTypeByHeader(in, "upload.bin", "png"));
            assertEquals(0x89, in.read());
        }

        String custom = write("a.abc", "ABCDEF");
        // Before any header is registered for abc, the plain text file passes as abc.
        assertTrue(UsFileUtils.checkFileHeader(text, "abc"));
        // Registering a header for abc makes the check strict: the custom file still passes and
        // the text file now fails.
        UsFileUtils.setFileHeader("abc", "414243");
        assertTrue(UsFileUtils.checkFileHeader(custom, "abc"));
        assertFalse(UsFileUtils.checkFileHeader(text, "abc"));
    }

    @Test
    void cellValidatorsFollowTheirRules() {
        // The blacklist refuses each of these: a leading =, an @ after leading space and a quote,
        // a + after a comma and space (so every comma-separated cell is checked), a - before a
        // cell reference, and a full-width equals sign.
        assertFalse(UsFileUtils.validateCsvStringBlack("=1+2"));
        assertFalse(UsFileUtils.validateCsvStringBlack(" \" @SUM(A1)"));
        assertFalse(UsFileUtils.validateCsvStringBlack("a, +1"));
        assertFalse(UsFileUtils.validateCsvStringBlack("-A1"));
        assertFalse(UsFileUtils.validateCsvStringBlack("\uff1d1"));
        // A leading - is allowed when the cell is a number such as -12.5e3, and null passes.
        assertTrue(UsFileUtils.validateCsvStringBlack("-12.5e3,a"));
        assertTrue(UsFileUtils.validateCsvStringBlack(null));
        // The Excel check treats the whole string as one cell: a + after a comma is fine, but a
        // leading + is not.
        assertTrue(UsFileUtils.validateExcelCellString("a, +1"));
        assertFalse(UsFileUtils.validateExcelCellString("+1"));
        // Without a whitelist pattern, the whitelist check refuses this formula.
        assertFalse(UsFileUtils.validateCsvStringWhiteList("=SAFE(1)"));
        // Cells that match the pattern in this property pass every validator, even after a comma
        // or leading space. Other formulas such as =1 are still refused.
        System.setProperty("csv.cell.whitelist.regexp", "=SAFE\\(\\d\\)");
        try {
            assertTrue(UsFileUtils.validateCsvStringWhiteList("=SAFE(1)"));
            assertTrue(UsFileUtils.validateCsvStringBlack("a,=SAFE(1)"));
            assertTrue(UsFileUtils.validateExcelCellString(" =SAFE(1)"));
            assertTrue(UsFileUtils.validateCsvString("=SAFE(1)"));
            assertFalse(UsFileUtils.validateCsvString("=1"));
        } finally {
            System.clearProperty("csv.cell.whitelist.regexp");
        }
        // Setting is.check.csv to off turns off both the csv and the Excel cell checks.
        System.setProperty("is.check.csv", "off");
        try {
            assertTrue(UsFileUtils.validateCsvStringBlack("=1"));
            assertTrue(UsFileUtils.validateExcelCellString("=1"));
        } finally {
            System.clearProperty("is.check.csv");
        }
    }

    @Test
    void nameAndTypeHelpers() throws Exception {
        // Only the last extension is returned, and a name without a dot gives null.
        assertEquals("gz", UsFileUtils.getFileType("a.tar.gz"));
        assertNull(UsFileUtils.getFileType("README"));
        // Type matching ignores case and accepts any listed type. The whole tail must match, so
        // tar.gz fits A.TAR.GZ but not a.tgz.
        assertTrue(UsFileUtils.checkFileType("A.TAR.GZ", "zip", "tar.gz"));
        assertFalse(UsFileUtils.checkFileType("a.tgz", "tar.gz"));
        // A dot in the wanted type is literal, not a wildcard, so t.t does not match txt.
        assertFalse(UsFileUtils.checkFileType("a.txt", "t.t"));
        // The boolean switches the list between allowed types (true) and refused types (false), as
        // the four cases show.
        assertTrue(UsFileUtils.checkFileTypeForZip("dir/a.txt", true, "txt"));
        assertFalse(UsFileUtils.checkFileTypeForZip("dir/a.exe", true, "txt"));
        assertTrue(UsFileUtils.checkFileTypeForZip("dir/a.txt", false, "exe"));
        assertFalse(UsFileUtils.checkFileTypeForZip("dir/a.exe", false, "exe"));
        // A name with no extension passes an allow-list even when its folder name contains a dot.
        assertTrue(UsFileUtils.checkFileTypeForZip("dir.d/Makefile", true, "txt"));
        assertTrue(UsFileUtils.isCsvOrExcelFile("XLSX"));
        assertTrue(UsFileUtils.isCsvOrExcelFile(new File("a.CSV")));
        assertFalse(UsFileUtils.isCsvOrExcelFile("txt"));
        // isImage reads the content, so text under a .png name is not an image.
        assertTrue(UsFileUtils.isImage(new File(png("real.png"))));
        assertFalse(UsFileUtils.isImage(new File(write("fake.png", "not a png"))));
        // An e followed by a combining acute accent becomes the single precomposed character. The
        // array form also lowercases each string.
        assertEquals("\u00e9", UsFileUtils.normalizeString("e\u0301"));
        assertArrayEquals(new String[] {"\u00e9", "txt"}, UsFileUtils.normalizeString("E\u0301", "TXT"));
        // Missing parent folders are created too, while a relative path containing .. throws
        // instead of returning false.
        assertTrue(UsFileUtils.makeDirIfNotExist(dir.resolve("x/y").toString()));
        assertTrue(Files.isDirectory(dir.resolve("x/y")));
        assertThrows(IllegalArgumentException.class, () -> UsFileUtils.makeDirIfNotExist("../x"));
    }
}
