/*
 * Uses a JUnit temporary directory to check the path-checking getters of UsFileUtils,
 * UsFileLiteUtils and UsFileSafeUtils. Normal paths must open, while traversal sequences,
 * home-relative and NUL-containing names must throw IllegalArgumentException. It also checks the
 * path black and white lists, secure deletion, owner-only creation of files and directories, and
 * the directory-security rules. These are driven by POSIX modes set through the external chmod
 * command and by the system properties the code reads. The tests read POSIX permissions and create
 * symbolic and hard links, so they need a POSIX file system, and one test runs only as root.
 */
package com.huawei.us.common.file;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

class FileAccessTest {
    @TempDir
    Path dir;

    /**
     * Every refusal in these tests is expected to surface as IllegalArgumentException; any other
     * exception, or none, fails the test.
     */
    private static void refused(Executable call) {
        assertThrows(IllegalArgumentException.class, call);
    }

    /**
     * Returns nine characters such as "rw-------", covering owner, group and others. Special bits
     * like sticky or setuid are not shown.
     */
    private static String mode(Path path) throws Exception {
        return PosixFilePermissions.toString(Files.getPosixFilePermissions(path));
    }

    /**
     * The external chmod can set octal modes with sticky and setuid bits, such as 1777 and 4777,
     * which PosixFilePermissions cannot express. A non-zero exit status fails the test.
     */
    private static void chmod(String mode, Path path) throws Exception {
        assertEquals(0, new ProcessBuilder("chmod", mode, path.toString()).start().waitFor());
    }

    @Test
    void pathCheckedGettersAcceptNormalPathsAndRefuseTraversal() throws Exception {
        String path = dir.resolve("a.txt").toString();
        try (PrintWriter writer = UsFileUtils.getPrintWriter(path)) {
            writer.print("hello");
        }
        try (Reader reader = UsFileUtils.getFileReader(new File(path))) {
            assertEquals('h', reader.read());
        }
        try (InputStream in = UsFileLiteUtils.getFileInputStream(path);
                RandomAccessFile raf = UsFileUtils.getRandomAccessFile(path, "r")) {
            assertEquals('h', in.read());
            assertEquals(5, raf.length());
        }
        assertEquals(new File(dir.toFile(), "sub/x"), UsFileUtils.getFile(dir.toString(), "sub/x"));
        // The parts are joined in order, so getFile(dir, "a.txt", "b") is dir/a.txt/b and its
        // parent equals the file written above.
        assertEquals(new File(path), UsFileUtils.getFile(dir.toString(), "a.txt", "b").getParentFile());

        // The traversal is in the middle of an otherwise absolute path, and every getter below is
        // expected to refuse it. This shows the check runs inside each getter, not only in
        // getFile.
        String up = dir + "/sub/../a.txt";
        refused(() -> UsFileUtils.getFile(up));
        refused(() -> UsFileUtils.getFile(dir + "/a.''b"));
        // Leading "..", a leading "~" and a trailing ".." are each refused without any other
        // traversal in the path.
        refused(() -> UsFileUtils.getFile("../a.txt"));
        refused(() -> UsFileUtils.getFile("~/a.txt"));
        refused(() -> UsFileUtils.getFile(dir + "/sub/.."));
        // With two or three parts, traversal in a child part is refused even when it would stay
        // inside dir, as "x/../../a.txt" shows.
        refused(() -> UsFileUtils.getFile(dir.toString(), "../a.txt"));
        refused(() -> UsFileUtils.getFile(dir.toFile(), "x/../../a.txt"));
        refused(() -> UsFileUtils.getFile(dir.toString(), "ok", "../../a.txt"));
        refused(() -> UsFileUtils.getFileInputStream(up));
        refused(() -> UsFileUtils.getFileOutputStream(new File(up), true));
        refused(() -> UsFileUtils.getFileWriter(up));
        refused(() -> UsFileUtils.getPrintStream(up));
        refused(() -> UsFileUtils.getRandomAccessFile(up, "rw"));
        refused(() -> UsFileUtils.getFilePermission(up, "read"));
        refused(() -> UsFileUtils.getFile(new File(up).toURI()));

        System.setProperty("cross.directory.attack.character", "evil");
        try {
            // With the setting, a plain "evil" segment is refused, and "/../" is still refused.
            refused(() -> UsFileUtils.getFile(dir + "/evil/a.txt"));
            refused(() -> UsFileUtils.getFile(up));
            // The setting replaces the default list, so ".''" is no longer refused.
            UsFileUtils.getFile(dir + "/a.''b");
        } finally {
            System.clearProperty("cross.directory.attack.character");
        }
    }

    @Test
    void pathBlackAndWhiteListsWorkByPrefix() {
        String black = dir.resolve("black").toString();
        String white = dir.resolve("white").toString();
        // Entries are separated by a comma and a space, and the space is trimmed. The black list
        // names the black directory and a black subdirectory inside the white one.
        System.setProperty("file.path.check.black.list", black + ", " + white + "/black");
        System.setProperty("file.path.check.white.list", dir.toString() + ", " + white);
        try {
            refused(() -> UsFileUtils.getFile(black + "/a.txt"));
            refused(() -> UsFileUtils.getFile(white, "black/a.txt"));
            // The "./" segment does not let the path escape the black list.
            refused(() -> UsFileUtils.getFile(dir + "/./black/a.txt"));
            // "blackish" shares the string prefix "black" but is a different directory, and it
            // passes; the prefix is matched by directory.
            UsFileUtils.getFile(black + "ish/a.txt");
            UsFileUtils.getFile(white + "/a.txt");
            System.setProperty("file.path.check.white.list", white);
            UsFileUtils.getFile(white + "/a.txt");
            // Once the white list holds only white, a sibling "white2" is refused, and so is the
            // white directory itself; only paths below it pass.
            refused(() -> UsFileUtils.getFile(white + "2/a.txt"));
            refused(() -> UsFileUtils.getFile(white));
        } finally {
            System.clearProperty("file.path.check.black.list");
            System.clearProperty("file.path.check.white.list");
        }
    }

    @Test
    void secureDeleteOverwritesThenDeletes() throws Exception {
        Path file = Files.write(dir.resolve("secret.txt"), "top secret".getBytes(StandardCharsets.UTF_8));
        // The hard link shares the file's data, so after the name is deleted the link shows what
        // secureDelete left in that data.
        Path link = Files.createLink(dir.resolve("same-inode"), file);
        assertTrue(UsFileUtils.getFile(file.toString()).exists());
        assertTrue(UsFileLiteUtils.secureDelete(file.toString()));
        assertFalse(Files.exists(file));
        byte[] left = Files.readAllBytes(link);
        // Ten bytes of text become 1024 bytes that differ from the original, so the content was
        // overwritten before the name was removed. A second call on the now-missing file returns
        // false.
        assertEquals(1024, left.length);
        assertNotEquals("top secret", new String(left, 0, 10, StandardCharsets.UTF_8));
        assertFalse(UsFileLiteUtils.secureDelete(file.toFile()));
    }

    @Test
    void canonicalFilesAndDirsAreCreatedOwnerOnly() throws Exception {
        Path file = dir.resolve("a/b/c.txt");
        UsFileSafeUtils.createCanonicalFile(file.toString());
        // The file gets rw------- and every directory created for it gets rwx------.
        assertEquals("rw-------", mode(file));
        assertEquals("rwx------", mode(dir.resolve("a")));
        assertEquals("rwx------", mode(dir.resolve("a/b")));
        assertEquals("rwx------", mode(UsFileSafeUtils.createCanonicalDir(dir.resolve("d/e").toString()).toPath()));
        // The relative path resolves against the JVM's working directory. It is deleted before and
        // after so that each run creates the directories fresh and their modes come from
        // createCanonicalDir.
        Path relative = Paths.get("target/relative-dir");
        UsFileUtils.deleteDir(relative.toFile());
        File made = UsFileSafeUtils.createCanonicalDir(relative.resolve("out/sub").toString());
        assertTrue(made.isDirectory());
        assertEquals("rwx------", mode(Paths.get("").toAbsolutePath().resolve("target/relative-dir/out/sub")));
        UsFileUtils.deleteDir(relative.toFile());

        Path out = dir.resolve("new/out.txt");
        try (OutputStream stream = UsFileSafeUtils.getSafeOutputStream(out.toFile(), false)) {
            stream.write("safe".getBytes(StandardCharsets.UTF_8));
        }
        // Append mode true adds to the existing file, giving "safe!". The later call with false
        // truncates it to "bye". The file created through the stream is rw-------.
        try (OutputStream stream = UsFileSafeUtils.getSafeOutputStream(out.toFile(), true)) {
            stream.write("!".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals("rw-------", mode(out));
        try (InputStream in = UsFileSafeUtils.getSafeInputStream(out.toFile())) {
            assertEquals("safe!", new String(readAll(in), StandardCharsets.UTF_8));
        }
        try (OutputStream stream = UsFileSafeUtils.getSafeOutputStream(out.toFile(), false)) {
            stream.write("bye".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals("bye", new String(Files.readAllBytes(out), StandardCharsets.UTF_8));
    }

    private static byte[] readAll(InputStream in) throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        // Reads one byte at a time until -1, so the whole stream ends up in memory.
        for (int b; (b = in.read()) != -1;) {
            out.write(b);
        }
        return out.toByteArray();
    }

    @Test
    void writableDirectoriesAreSecureOnlyWithSpecialBitOrWhitelist() throws Exception {
        assertTrue(UsFileSafeUtils.isSecureDir(dir.toString()));
        // A JUnit temporary directory and /tmp are both expected to count as secure.
        assertTrue(UsFileSafeUtils.isSecureDir("/tmp"));
        Path open = Files.createDirectory(dir.resolve("open"));
        Path file = Files.write(open.resolve("a.txt"), "x".getBytes(StandardCharsets.UTF_8));
        // Mode 0775 lets the group write, so the directory is not secure. Reading, appending to or
        // creating files inside it is refused.
        chmod("0775", open);
        assertFalse(UsFileSafeUtils.isSecureDir(open.toFile()));
        assertFalse(UsFileSafeUtils.isInSecureDir(file.toString()));
        refused(() -> UsFileSafeUtils.getSafeInputStream(file.toFile()));
        refused(() -> UsFileSafeUtils.getSafeOutputStream(file.toFile(), true));
        refused(() -> UsFileSafeUtils.createCanonicalFile(open.resolve("b.txt").toString()));
        // The link is relative, and a link to a directory that is not secure is not secure either.
        // A file opened through it is refused.
        Path relativeLink = Files.createSymbolicLink(dir.resolve("rlink"), Paths.get("open"));
        assertFalse(UsFileSafeUtils.isSecureDir(relativeLink));
        refused(() -> UsFileSafeUtils.getSafeOutputStream(relativeLink.resolve("r.txt").toFile(), false));

        Path sticky = Files.createDirectory(dir.resolve("sticky dir"));
        // The world-writable directory with the sticky bit (1777) is secure. With setuid instead
        // of sticky (4777) it is not.
        chmod("1777", sticky);
        assertTrue(UsFileSafeUtils.isSecureDir(sticky.toString()));
        chmod("4777", sticky);
        assertFalse(UsFileSafeUtils.isSecureDir(sticky.toString()));

        // Whitelisting the directory by path makes it secure and lets its file be read despite
        // mode 0775.
        System.setProperty("file.permission.check.white.list", open.toString());
        try {
            assertTrue(UsFileSafeUtils.isSecureDir(open.toString()));
            try (InputStream in = UsFileSafeUtils.getSafeInputStream(file.toFile())) {
                assertEquals('x', in.read());
            }
        } finally {
            System.clearProperty("file.permission.check.white.list");
        }
        // A regular file is not a secure directory, even though the file lies in the temporary
        // directory.
        assertFalse(UsFileSafeUtils.isSecureDir(file.toString()));
    }

    @Test
    void directoryOwnedByAnotherUserIsNotSecure() throws Exception {
        // The test is skipped unless the JVM runs as root, because only root can hand the
        // directory to the "nobody" user.
        Assumptions.assumeTrue("root".equals(System.getProperty("user.name")));
        Path other = Files.createDirectory(dir.resolve("other"));
        Files.setOwner(other, other.getFileSystem().getUserPrincipalLookupService().lookupPrincipalByName("nobody"));
        assertFalse(UsFileSafeUtils.isSecureDir(other.toString()));
    }

    @Test
    void linksAreNotRegularFilesAndUnsafeNamesAreRefused() throws Exception {
        Path file = Files.write(dir.resolve("a.txt"), "x".getBytes(StandardCharsets.UTF_8));
        Path link = Files.createSymbolicLink(dir.resolve("link"), file);
        assertTrue(UsFileSafeUtils.isRegularFile(file.toFile()));
        // A symbolic link is not regular even when its target is, and a directory is not regular.
        assertFalse(UsFileSafeUtils.isRegularFile(link));
        assertFalse(UsFileSafeUtils.isRegularFile(dir));
        // A NUL character in the name is refused, and so is ".." as a middle part. A null middle
        // part is skipped, giving dir/a.txt.
        refused(() -> UsFileSafeUtils.getSafeFilePath(dir + "/a\0.txt"));
        refused(() -> UsFileSafeUtils.newFile(dir.toString(), "..", "a.txt"));
        assertEquals(file.toFile(), UsFileSafeUtils.newFile(dir.toString(), null, "a.txt"));
    }
}
