/*
 * Builds small zip, jar, tar (plain, gzip and bzip2), 7z, single-stream gz and bz2, and
 * hand-assembled RAR archives in a JUnit temporary directory, then passes them to
 * UsFileUtils.checkFile and asserts the result code for each case. The builders take name/content
 * pairs, and a Path content embeds a file built earlier; this is how nested archives are made. All
 * but two assertions go through check, which also fails the test if checkFile leaves new files in
 * the directory. Settings are JVM system properties. Each test sets them inside try and clears
 * them in finally, because they are global to the JVM and would otherwise leak into later tests.
 */
package com.huawei.us.common.file;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.CRC32;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.archivers.tar.TarConstants;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ArchiveCheckTest {
    private static final String TEXT = "plain text\n";

    @TempDir
    Path dir;

    /**
     * A Path content is read whole from disk, so an archive built earlier can be stored as an
     * entry. Any other content must be a String, which is encoded as UTF-8; other types fail with
     * ClassCastException.
     */
    private static byte[] bytes(Object content) throws IOException {
        return content instanceof Path ? Files.readAllBytes((Path) content)
                : ((String) content).getBytes(StandardCharsets.UTF_8);
    }

    /** A zip of name, content pairs; a Path content is the bytes of that file. */
    private Path zip(String name, Object... entries) throws IOException {
        Path path = dir.resolve(name);
        try (ZipArchiveOutputStream out = new ZipArchiveOutputStream(path.toFile())) {
            // Entries come in pairs, so i steps by two: entries[i] is the name and entries[i + 1]
            // is the content. An odd-length array throws ArrayIndexOutOfBoundsException on its
            // last name.
            for (int i = 0; i < entries.length; i += 2) {
                out.putArchiveEntry(new ZipArchiveEntry((String) entries[i]));
                out.write(bytes(entries[i + 1]));
                out.closeArchiveEntry();
            }
        }
        return path;
    }

    private Path tar(String name, Object... entries) throws IOException {
        Path path = dir.resolve(name);
        OutputStream file = Files.newOutputStream(path);
        // The compressor is chosen by suffix. "a.tar.gz" and "a.tgz" both end in "gz" and get
        // gzip, "a.tar.bz2" gets bzip2, and any other name writes plain tar straight to the file.
        OutputStream raw = name.endsWith("gz") ? new GzipCompressorOutputStream(file)
                : name.endsWith("bz2") ? new BZip2CompressorOutputStream(file) : file;
        // Closing the tar stream also closes the compressor and the file stream beneath it, so no
        // separate close is needed for raw or file.
        try (TarArchiveOutputStream out = new TarArchiveOutputStream(raw)) {
            for (int i = 0; i < entries.length; i += 2) {
                byte[] data = bytes(entries[i + 1]);
                TarArchiveEntry entry = new TarArchiveEntry((String) entries[i]);
                // A tar header records the entry size before the data, and TarArchiveOutputStream
                // refuses writes beyond the declared size. The size is therefore set from the
                // already encoded bytes, not from the String length.
                entry.setSize(data.length);
                out.putArchiveEntry(entry);
                out.write(data);
                out.closeArchiveEntry();
            }
        }
        return path;
    }

    private Path sevenZ(String name, String entry, String content) throws IOException {
        Path path = dir.resolve(name);
        try (SevenZOutputFile out = new SevenZOutputFile(path.toFile())) {
            SevenZArchiveEntry e = new SevenZArchiveEntry();
            e.setName(entry);
            out.putArchiveEntry(e);
            out.write(bytes(content));
            out.closeArchiveEntry();
        }
        return path;
    }

    /**
     * The stream holds no entry name, so the tests change the outer file name instead, as with
     * a.txt.gz and run.exe.gz. A name ending in "gz" gets gzip and every other name gets bzip2.
     */
    private Path compressed(String name, String content) throws IOException {
        Path path = dir.resolve(name);
        try (OutputStream out = name.endsWith("gz") ? new GzipCompressorOutputStream(Files.newOutputStream(path))
                : new BZip2CompressorOutputStream(Files.newOutputStream(path))) {
            out.write(bytes(content));
        }
        return path;
    }

    /** A RAR 4 archive of stored entries: marker, archive header, file headers with data, end. */
    private Path rar(String name, Object... entries) throws IOException {
        // The whole archive is assembled in memory and written in one step. Each file header block
        // is followed directly by that entry's raw bytes, without compression.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {0x52, 0x61, 0x72, 0x21, 0x1a, 0x07, 0x00});
        rarBlock(out, 0x73, 0, new byte[6]);
        for (int i = 0; i < entries.length; i += 2) {
            byte[] fileName = ((String) entries[i]).getBytes(StandardCharsets.UTF_8);
            byte[] data = bytes(entries[i + 1]);
            CRC32 crc = new CRC32();
            crc.update(data);
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            // Fields go in little-endian order through le. The data length is written twice, and a
            // CRC32 of the data goes between the fixed bytes.
            le(head, data.length, 4);
            le(head, data.length, 4);
            head.write(0);
            le(head, crc.getValue(), 4);
            le(head, 0x5a210000L, 4);
            head.write(20);
            head.write(0x30);
            le(head, fileName.length, 2);
            le(head, 0x20, 4);
            head.write(fileName);
            rarBlock(out, 0x74, 0x8000, head.toByteArray());
            out.write(data);
        }
        rarBlock(out, 0x7b, 0x4000, new byte[0]);
        return Files.write(dir.resolve(name), out.toByteArray());
    }

    /**
     * A block is written as a 2-byte checksum, 1 type byte, 2 flag bytes, 2 size bytes and then
     * rest. The stored size is therefore rest.length + 7; an empty rest, as in the closing block,
     * gives 7. The checksum is the low 16 bits of a CRC32 taken over everything after the checksum
     * itself.
     */
    private static void rarBlock(ByteArrayOutputStream out, int type, int flags, byte[] rest) throws IOException {
        ByteArrayOutputStream block = new ByteArrayOutputStream();
        block.write(type);
        le(block, flags, 2);
        le(block, rest.length + 7, 2);
        block.write(rest);
        CRC32 crc = new CRC32();
        crc.update(block.toByteArray());
        le(out, crc.getValue(), 2);
        out.write(block.toByteArray());
    }

    /**
     * Writes the lowest length bytes of value, least significant first. For example, 0x1234 with
     * length 2 gives 0x34 and then 0x12. The final & 0xff keeps each byte in 0..255, and higher
     * bytes that do not fit in length are dropped.
     */
    private static void le(ByteArrayOutputStream out, long value, int length) {
        for (int i = 0; i < length; i++) {
            out.write((int) (value >>> (8 * i)) & 0xff);
        }
    }

    /**
     * The listing is sorted and joined with commas, so two snapshots are equal only if the
     * directory holds the same top-level names. Leftovers written outside dir are not detected.
     */
    private String names() throws IOException {
        try (Stream<Path> files = Files.list(dir)) {
            return files.map(p -> p.getFileName().toString()).sorted().collect(Collectors.joining(","));
        }
    }

    /** checkFile with an explicit entry list, asserting that no extraction dir is left behind. */
    private String check(Path archive, String type, long size, boolean whiteList, String... subTypes)
            throws IOException {
        String before = names();
        String result = UsFileUtils.checkFile(archive.toString(), type, size, whiteList, subTypes);
        assertEquals(before, names());
        return result;
    }

    private String check(Path archive, String type, String... subTypes) throws IOException {
        // Defaults: a 100000-byte size limit, whitelist mode, and {"txt", "csv"} as allowed entry
        // types when the caller gives none.
        return check(archive, type, 100000, true, subTypes.length > 0 ? subTypes : new String[] {"txt", "csv"});
    }

    @Test
    void everyArchiveFamilyWithPlainEntriesPasses() throws IOException {
        assertEquals("0", check(zip("a.zip", "a.txt", TEXT, "d/b.txt", TEXT), "zip"));
        assertEquals("0", check(zip("a.jar", "a.txt", TEXT), "jar"));
        // name.substring(2) drops the "a." prefix, so the declared types are "tar", "tar.gz",
        // "tgz" and "tar.bz2". The third argument labels the failing case in the assertion
        // message.
        for (String name : new String[] {"a.tar", "a.tar.gz", "a.tgz", "a.tar.bz2"}) {
            assertEquals("0", check(tar(name, "a.txt", TEXT, "d/b.txt", TEXT), name.substring(2)), name);
        }
        assertEquals("0", check(compressed("a.txt.gz", TEXT), "gz"));
        assertEquals("0", check(compressed("a.txt.bz2", TEXT), "bz2"));
        assertEquals("0", check(sevenZ("a.7z", "a.txt", TEXT), "7z"));
        assertEquals("0", check(rar("a.rar", "a.txt", TEXT, "b.txt", TEXT), "rar"));
        // The first six bytes match what rar() writes, followed by 0x01 and 0x00 instead of a
        // single 0x00, and then zero padding up to 32 bytes. checkFile is expected to return
        // "2001" for this file rather than any of the codes seen elsewhere.
        byte[] five = Arrays.copyOf(new byte[] {0x52, 0x61, 0x72, 0x21, 0x1a, 0x07, 0x01, 0x00}, 32);
        Path rar5 = Files.write(dir.resolve("five.rar"), five);
        assertEquals("2001", check(rar5, "rar"));
    }

    @Test
    void bareRelativeNameIsExtractedInTheWorkingDirectory() throws IOException {
        // The archive is moved into the JVM's working directory under a bare name with no parent,
        // and the finally block deletes it even when the check fails. This case calls the
        // three-argument checkFile directly, so the leftover check in check() does not cover it.
        Path local = Files.move(zip("a.zip", "a.txt", TEXT), Paths.get("relative-upload.zip"));
        try {
            assertEquals("0", UsFileUtils.checkFile(local.toString(), "zip", 100000));
        } finally {
            Files.delete(local);
        }
    }

    @Test
    void entryTypesFollowWhitelistOrBlacklist() throws IOException {
        Path exe = zip("exe.zip", "a.txt", TEXT, "run.exe", TEXT);
        // run.exe is not in the default whitelist {"txt", "csv"}, so each archive family is
        // expected to return "2" even when a permitted entry sits next to it.
        assertEquals("2", check(exe, "zip"));
        assertEquals("2", check(tar("exe.tar", "run.exe", TEXT), "tar"));
        assertEquals("2", check(compressed("run.exe.gz", TEXT), "gz"));
        assertEquals("2", check(sevenZ("exe.7z", "run.exe", TEXT), "7z"));
        assertEquals("2", check(rar("exe.rar", "run.exe", TEXT), "rar"));
        // With whiteList false the list acts as a blacklist: listing "exe" refuses run.exe, while
        // listing only "bat" lets the same archive pass.
        assertEquals("2", check(exe, "zip", 100000, false, "exe"));
        assertEquals("0", check(exe, "zip", 100000, false, "bat"));
        // This entry's extension is not on the blacklist, yet "2" is still expected. Blacklist
        // mode therefore is not the only way an entry can be refused.
        assertEquals("2", check(zip("cab.zip", "a.cab", "MSCF"), "zip", 100000, false, "exe"));
        assertEquals("2", UsFileUtils.checkFile(Files.write(dir.resolve("a.car"), bytes(TEXT)).toString(), "car", 1000));
    }

    @Test
    void traversalNamesAndLinksAreRefused() throws IOException {
        // Each family is expected to return "9" when an entry name climbs above the extraction
        // root, including the tar form "d/../../", which first enters a subdirectory.
        assertEquals("9", check(zip("up.zip", "../up.txt", TEXT), "zip"));
        assertEquals("9", check(tar("up.tar", "d/../../up.txt", TEXT), "tar"));
        assertEquals("9", check(rar("up.rar", "../up.txt", TEXT), "rar"));
        assertEquals("9", check(sevenZ("up.7z", "../up.txt", TEXT), "7z"));

        Path tarLink = dir.resolve("link.tar");
        try (TarArchiveOutputStream out = new TarArchiveOutputStream(Files.newOutputStream(tarLink))) {
            // A symbolic-link tar entry has no data, only a link target, and it is expected to
            // return "2".
            TarArchiveEntry entry = new TarArchiveEntry("link.txt", TarConstants.LF_SYMLINK);
            entry.setLinkName("/etc/passwd");
            out.putArchiveEntry(entry);
            out.closeArchiveEntry();
        }
        assertEquals("2", check(tarLink, "tar"));
        Path zipLink = dir.resolve("link.zip");
        try (ZipArchiveOutputStream out = new ZipArchiveOutputStream(zipLink.toFile())) {
            ZipArchiveEntry entry = new ZipArchiveEntry("link.txt");
            // The octal mode 0120777 is the POSIX symbolic-link file type plus 0777 permissions.
            // Zip stores a link's target as the entry data, which is why the path is written as
            // content.
            entry.setUnixMode(0120777);
            out.putArchiveEntry(entry);
            out.write(bytes("/etc/passwd"));
            out.closeArchiveEntry();
        }
        assertEquals("2", check(zipLink, "zip"));
    }

    @Test
    void sizeCountAndDepthBudgetsGive3() throws IOException {
        // The single entry holds 3000 bytes: a 4000-byte limit passes, and a 2000-byte limit is
        // expected to return "3" for zip, tar.gz, 7z and bz2 alike.
        char[] big = new char[3000];
        Arrays.fill(big, 'x');
        Path zip = zip("big.zip", "a.txt", new String(big));
        assertEquals("0", check(zip, "zip", 4000, true, "txt"));
        assertEquals("3", check(zip, "zip", 2000, true, "txt"));
        assertEquals("3", check(tar("big.tar.gz", "a.txt", new String(big)), "tar.gz", 2000, true, "txt"));
        assertEquals("3", check(sevenZ("big.7z", "a.txt", new String(big)), "7z", 2000, true, "txt"));
        assertEquals("3", check(compressed("big.txt.bz2", new String(big)), "bz2", 2000, true, "txt"));

        Path three = zip("three.zip", "a.txt", TEXT, "b.txt", TEXT, "c.txt", TEXT);
        // Three entries against a limit of two are expected to return "3" for both zip and RAR.
        System.setProperty("us.file.file_number_limit", "2");
        try {
            assertEquals("3", check(three, "zip"));
            assertEquals("3", check(rar("three.rar", "a.txt", TEXT, "b.txt", TEXT, "c.txt", TEXT), "rar"));
        } finally {
            System.clearProperty("us.file.file_number_limit");
        }

        // inner.zip holds a text file, middle.zip holds inner.zip, and outer.zip holds middle.zip.
        // With the level limit set to 1, middle passes and outer, one archive deeper, is expected
        // to return "3". "zip" is added to the allowed types so that the nested archives pass the
        // type check.
        Path inner = zip("inner.zip", "a.txt", TEXT);
        Path middle = zip("middle.zip", "inner.zip", inner);
        Path outer = zip("outer.zip", "middle.zip", middle);
        System.setProperty("us.file.compressed_file_max_level", "1");
        try {
            assertEquals("0", check(middle, "zip", "txt", "zip"));
            assertEquals("3", check(outer, "zip", "txt", "zip"));
        } finally {
            System.clearProperty("us.file.compressed_file_max_level");
        }
    }

    @Test
    void rarInsideZipSharesTheSizeBudget() throws IOException {
        char[] filler = new char[900];
        Arrays.fill(filler, 'x');
        // new String(new char[200]) is 200 NUL characters, and replace turns them into 200 'y'
        // bytes.
        Path inner = rar("inner.rar", "a.txt", new String(new char[200]).replace('\0', 'y'));
        Path outer = zip("outer.zip", "filler.txt", new String(filler), "inner.rar", inner);
        // inner.rar is 264 bytes: 7 marker bytes, a 13-byte archive header block, a 37-byte file
        // header block, 200 data bytes and a 7-byte end block. Together with the 900 filler bytes
        // the outer entries total 1164, under 1250. Adding the 200 bytes extracted from inside
        // inner.rar gives 1364, so the "3" at 1250 holds only if nested extraction draws on the
        // same budget as the outer archive.
        assertEquals("0", check(outer, "zip", 1500, true, "txt", "rar"));
        assertEquals("3", check(outer, "zip", 1250, true, "txt", "rar"));
    }

    @Test
    void csvInjectionInsideArchivesGives4() throws IOException {
        // The "=1+2" cell of a CSV entry in a subdirectory is expected to return "4". The same
        // archive nested one level deeper still returns "4" once "zip" is an allowed type. A cell
        // of "-1" passes.
        Path csv = zip("csv.zip", "a.txt", TEXT, "d/a.csv", "a,=1+2\n");
        assertEquals("4", check(csv, "zip"));
        assertEquals("4", check(zip("nested.zip", "csv.zip", csv), "zip", "txt", "csv", "zip"));
        assertEquals("0", check(zip("clean.zip", "a.csv", "a,-1\n"), "zip"));
    }
}
