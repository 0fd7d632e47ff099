/*
 * Checks path strings before the code builds File objects, file streams, readers, writers, print
 * targets, random-access files or file permissions, and throws IllegalArgumentException when a
 * check fails. Every path check goes through isSecurityFileName. It NFC-normalizes the name,
 * applies the configured black and white list prefixes through checkPath and isChildPath, then
 * looks for cross-directory patterns from both configuration and the fixed arrays. The
 * two-argument form also requires the canonical path to sit inside a given directory. Overloads
 * taking a FileDescriptor, Writer or OutputStream build their object with no check, and
 * secureDelete overwrites a file three times before deleting it.
 */
package com.huawei.us.common.file;

import com.huawei.us.common.resource.SystemConfigUtil;
import com.huawei.us.common.string.UsStringUtils;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilePermission;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.Writer;
import java.net.URI;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.Normalizer;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UsFileLiteUtils {
    /**
     * 日志打印类
     */
    private static final Logger logger = LoggerFactory.getLogger(UsFileLiteUtils.class);

    /**
     * 防止跨越攻击字符串
     */
    private static final String[] CROSS_DIRECTORY_ATTACK = { "/../", "\\..\\" };

    /**
     * Prefixes tested with startsWith in isCrossDirAttack, so "../x" or "~/x" is rejected but
     * "a/~/x" is not rejected by this array.
     */
    private static final String[] CROSS_DIRECTORY_ATTACK_START = { "~/", "../", "..\\" };

    /**
     * Suffixes tested with endsWith, so a name ending in a parent step such as "a/b/.." is
     * rejected even though it contains no "/../".
     */
    private static final String[] CROSS_DIRECTORY_ATTACK_END = { "/..", "\\.." };

    //////////////////////////////// File ////////////////////////////////////////////////////////////////////////////

    public static File getFile(String pathname) {
        // Only the name checks apply here, with no containment test, so an absolute path passes if
        // the lists and patterns allow it.
        if (isSecurityFileName(pathname)) {
            return new File(pathname);
        } else {
            throw new IllegalArgumentException("invalid character in pathname");
        }
    }

    public static File getFile(String parent, String child) {
        // The joined path is built first so the check can test that parent plus child resolves
        // inside parent, e.g. parent "/tmp/a" and child "../b" give "/tmp/a/../b", whose canonical
        // form "/tmp/b" falls outside and is rejected.
        String childFilePath = new File(parent, child).getPath();
        if (isSecurityFileName(childFilePath, parent)) {
            return new File(parent, child);
        } else {
            throw new IllegalArgumentException("invalid character in pathname");
        }
    }

    public static File getFile(File parent, String child) {
        try {
            // The child is joined to the parent's canonical path, but parent.getPath() is passed
            // as the directory; the check canonicalizes that directory again, so both sides
            // compare in resolved form.
            String childFilePath = new File(parent.getCanonicalPath(), child).getPath();
            if (isSecurityFileName(childFilePath, parent.getPath())) {
                return new File(parent, child);
            }
        } catch (IOException e) {
            // A canonicalization failure is only logged, and control falls through to the same
            // IllegalArgumentException as a failed check, so callers see one exception type.
            logger.error("getCanonicalPath failed!", e);
        }
        throw new IllegalArgumentException("invalid character in pathname");
    }

    public static File getFile(URI uri) {
        if (isSecurityFileName(uri.getPath())) {
            return new File(uri);
        } else {
            throw new IllegalArgumentException("invalid character in pathname");
        }
    }

    public static File getFile(String... names) {
        // An empty array skips the loop and returns null, while a null array fails here with a
        // message.
        if (names == null) {
            throw new NullPointerException("names must not be null");
        } else {
            File file = null;
            for (String name : names) {
                // Folds the names left to right: the first is checked alone, and each later name
                // must stay inside the File built so far. For example, ("/data", "a", "b.txt")
                // gives "/data", then "/data/a", then "/data/a/b.txt".
                if (file == null) {
                    file = getFile(name);
                } else {
                    file = getFile(file, name);
                }
            }

            return file;
        }
    }

    //////////////////////////////// FileInputStream ///////////////////////////////////////////////////////////////////

    public static FileInputStream getFileInputStream(String name) throws FileNotFoundException {
        if (isSecurityFileName(name)) {
            return new FileInputStream(name);
        } else {
            throw new IllegalArgumentException("invalid character in pathname");
        }
    }

    public static FileInputStream getFileInputStream(File file) throws FileNotFoundException {
        if (isSecurityFileName(file.getPath())) {
            return new FileInputStream(file);
        } else {
            throw new IllegalArgumentException("invalid character in path");
        }
    }

    public static FileInputStream getFileInputStream(FileDescriptor fdObj) {
        // Descriptor overloads open no path, so no name check applies and the descriptor is used
        // as given.
        return new FileInputStream(fdObj);
    }

    //////////////////////////////// FileOutputStream //////////////////////////////////////////////////////////////////

    public static FileOutputStream getFileOutputStream(String name) throws FileNotFoundException {
        if (isSecurityFileName(name)) {
            return new FileOutputStream(name);
        } else {
            throw new IllegalArgumentException("invalid character in pathname");
        }
    }

    public static FileOutputStream getFileOutputStream(String name, boolean append) throws FileNotFoundException {
        if (isSecurityFileName(name)) {
            return new FileOutputStream(name, append);
        } else {
            throw new IllegalArgumentException("invalid character in pathname");
        }
    }

    public static FileOutputStream getFileOutputStream(File file) throws FileNotFoundException {
        if (isSecurityFileName(file.getPath())) {
            return new FileOutputStream(file);
        } else {
            throw new IllegalArgumentException("invalid character in pathname");
        }
    }

    public static FileOutputStream getFileOutputStream(File file, boolean append) throws FileNotFoundException {
        if (isSecurityFileName(file.getPath())) {
            return new FileOutputStream(file, append);
        } else {
            throw new IllegalArgumentException("invalid character in pathname");
        }
    }

    public static FileOutputStream getFileOutputStream(FileDescriptor fdObj) {
        return new FileOutputStream(fdObj);
    }

    ///////////////////////////////////// FileReader //////////////////////////////////////////////////////////////////

    public static FileReader getFileReader(String name) throws FileNotFoundException {
        if (isSecurityFileName(name)) {
            return new FileReader(name);
        } else {
            throw new IllegalArgumentException("invalid character in pathname");
        }
    }

    public static FileReader getFileReader(File file) throws FileNotFoundException {
        if (isSecurityFileName(file.getPath())) {
            return new FileReader(file);
        } else {
            throw new IllegalArgumentException("invalid character in path");
        }
    }

    public static FileReader getFileReader(FileDescriptor fdObj) {
        return new FileReader(fdObj);
    }

    ///////////////////////////////////// FileWriter //////////////////////////////////////////////////////////////////

    public static FileWriter getFileWriter(String name) throws IOException {
        if (isSecurityFileName(name)) {
            return new FileWriter(name);
        } else {
            throw new IllegalArgumentException("invalid character in pathname");
        }
    }

    public static FileWriter getFileWriter(String name, boolean append) throws IOException {
        if (isSecurityFileName(name)) {
            return new FileWriter(name, append);
        } else {
            throw new IllegalArgumentException("invalid character in pathname");
        }
    }

    public static FileWriter getFileWriter(File file) throws IOException {
        if (isSecurityFileName(file.getPath())) {
            return new FileWriter(file);
        } else {
            throw new IllegalArgumentException("invalid character in pathname");
        }
    }

    public static FileWriter getFileWriter(File file, boolean append) throws IOException {
        if (isSecurityFileName(file.getPath())) {
            return new FileWriter(file, append);
        } else {
            throw new IllegalArgumentException("invalid character in pathname");
        }
    }

    public static FileWriter getFileWriter(FileDescriptor fdObj) {
        return new FileWriter(fdObj);
    }

    ///////////////////////////////////// PrintWriter /////////////////////////////////////////////////////////////////

    public static PrintWriter getPrintWriter(File file) throws IOException {
        if (isSecurityFileName(file.getPath())) {
            return new PrintWriter(file);
        } else {
            throw new IllegalArgumentException("invalid character in pathname");
        }
    }

    public static PrintWriter getPrintWriter(File file, String csn) throws IOException {
        if (isSecurityFileName(file.getPath())) {
            // csn is a charset name, and an unknown one makes the PrintWriter constructor throw
            // UnsupportedEncodingException, which reaches the caller as the declared IOException.
            return new PrintWriter(file, csn);
        } else {
            throw new IllegalArgumentException("invalid character in pathname");
        }
    }

    public static PrintWriter getPrintWriter(String fileName) throws IOException {
        if (isSecurityFileName(fileName)) {
            return new PrintWriter(fileName);
        } else {
            throw new IllegalArgumentException("invalid character in pathname");
        }
    }

    public static PrintWriter getPrintWriter(String fileName, String csn) throws IOException {
        if (isSecurityFileName(fileName)) {
            return new PrintWriter(fileName, csn);
        } else {
            throw new IllegalArgumentException("invalid character in pathname");
        }
    }

    public static PrintWriter getPrintWriter(Writer out) {
        // Wraps an already open Writer, so there is no path to check.
        return new PrintWriter(out);
    }

    public static PrintWriter getPrintWriter(Writer out, boolean autoFlush) {
        return new PrintWriter(out, autoFlush);
    }

    public static PrintWriter getPrintWriter(OutputStream out) {
        return new PrintWriter(out);
    }

    public static PrintWriter getPrintWriter(OutputStream out, boolean autoFlush) {
        return new PrintWriter(out, autoFlush);
    }


    ///////////////////////////////////// PrintStream /////////////////////////////////////////////////////////////////

    public static PrintStream getPrintStream(File file) throws IOException {
        if (isSecurityFileName(file.getPath())) {
            return new PrintStream(file);
        } else {
            throw new IllegalArgumentException("invalid character in pathname");
        }
    }

    public static PrintStream getPrintStream(File file, String csn) throws IOException {
        if (isSecurityFileName(file.getPath())) {
            return new PrintStream(file, csn);
        } else {
            throw new IllegalArgumentException("invalid character in pathname");
        }
    }

    public static PrintStream getPrintStream(String fileName) throws IOException {
        if (isSecurityFileName(fileName)) {
            return new PrintStream(fileName);
        } else {
            throw new IllegalArgumentException("invalid character in pathname");
        }
    }

    public static PrintStream getPrintStream(String fileName, String csn) throws IOException {
        if (isSecurityFileName(fileName)) {
            return new PrintStream(fileName, csn);
        } else {
            throw new IllegalArgumentException("invalid character in pathname");
        }
    }

    public static PrintStream getPrintStream(OutputStream out) {
        return new PrintStream(out);
    }

    public static PrintStream getPrintStream(OutputStream out, boolean autoFlush) {
        return new PrintStream(out, autoFlush);
    }

    public static PrintStream getPrintStream(OutputStream out, boolean autoFlush, String encoding)
            throws IOException {
        // The encoding is resolved by the PrintStream constructor, and an unsupported name ends up
        // as an IOException.
        return new PrintStream(out, autoFlush, encoding);
    }

    ///////////////////////////////////// RandomAccessFile ////////////////////////////////////////////////////////////

    public static RandomAccessFile getRandomAccessFile(String fileName, String mode) throws FileNotFoundException {
        if (isSecurityFileName(fileName)) {
            // The name is checked before the mode; an invalid mode string is still rejected by the
            // RandomAccessFile constructor with its own IllegalArgumentException.
            return new RandomAccessFile(fileName, mode);
        } else {
            throw new IllegalArgumentException("invalid character in pathname");
        }
    }

    public static RandomAccessFile getRandomAccessFile(File file, String mode) throws FileNotFoundException {
        if (isSecurityFileName(file.getPath())) {
            return new RandomAccessFile(file, mode);
        } else {
            throw new IllegalArgumentException("invalid character in pathname");
        }
    }

    ///////////////////////////////////// FilePermission //////////////////////////////////////////////////////////////

    public static FilePermission getFilePermission(String fileName, String actions) {
        if (isSecurityFileName(fileName)) {
            // Only the path part is checked, and the actions string goes unchanged to
            // FilePermission.
            return new FilePermission(fileName, actions);
        } else {
            throw new IllegalArgumentException("invalid character in pathname");
        }
    }

    /**
     * 判断输入参数是否合法,tempDir 不为空时判断 fileName 的路径是否在 tempDir 目录下
     *
     * @param fileName : 待检查是否合法的字符串
     * @param tempDir  : 临时目录
     * @return : true:合法 false: 不合法
     */
    public static boolean isSecurityFileName(String fileName, String tempDir) {
        // Both strings are normalized before any test, so later prefix and canonical comparisons
        // work on the composed form.
        fileName = normalizeString(fileName);
        tempDir = normalizeString(tempDir);
        //如果以空格开头
        if ((StringUtils.isNotEmpty(fileName) && fileName.startsWith(" ")) || (
                StringUtils.isNotEmpty(tempDir) && tempDir.startsWith(" "))) {
            // A leading space in either argument rejects the pair outright, before any file system
            // call.
            return false;
        }

        // With an empty or null directory, the method does only the single-argument checks and
        // skips the containment test.
        if (StringUtils.isNotEmpty(tempDir)) {
            try {
                File f = new File(fileName);
                File tf = new File(tempDir);

                String filePath = f.getCanonicalPath();
                String dirPath = tf.getCanonicalPath();
                // 目录前缀需以分隔符结尾，避免同名前缀的兄弟目录通过校验
                String dirPrefix = dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;
                // Containment is decided on canonical paths, so "." and ".." parts and links are
                // resolved first. The trailing separator keeps a sibling from passing: with
                // dirPath "/tmp/a", "/tmp/ab/x" is rejected while "/tmp/a/x" and "/tmp/a" itself
                // pass. In this branch tempDir goes through the name checks, and the joined fileName
                // through the black and white lists.
                return (filePath.equals(dirPath) || filePath.startsWith(dirPrefix)) && isSecurityFileName(tempDir)
                        && checkPath(fileName);
            } catch (IOException e) {
                // Failure to canonicalize either path is treated as not valid, not as an error for
                // the caller.
                logger.error("checkFile failed: isSecurityFileName", e);
                return false;
            }
        } else {
            // Note that the leading-space test above applies on this path too, before delegating.
            return isSecurityFileName(fileName);
        }
    }

    /**
     * 判断输入参数是否合法
     *
     * @param fileName 待检查是否合法的字符串
     * @return true:合法 false: 不合法
     */
    public static boolean isSecurityFileName(String fileName) {
        // Normalization runs first, so a null or empty name still comes back unchanged and is
        // accepted by the next test.
        fileName = normalizeString(fileName);
        if (StringUtils.isEmpty(fileName)) {
            return true;
        }
        // List checks run before the pattern checks; a list rejection logs its own message, so
        // only pattern failures log the message below.
        if (!checkPath(fileName)) {
            return false;
        }
        // Pattern matching is plain string matching on the normalized name, with no resolution of
        // the path.
        if (isCrossDirAttack(fileName)) {
            logger.error("fileName or filePath isCrossDirAttack failed!");
            return false;
        }

        return true;
    }

    /**
     * 判断输入参数是否合法
     *
     * @param fileName 待检查是否合法的字符串
     * @return true:合法 false: 不合法
     */
    public static boolean isNoAttackFileName(String fileName) {
        // Same normalization and empty-name rule as isSecurityFileName, but only the
        // cross-directory patterns apply, with no black or white list.
        fileName = normalizeString(fileName);

        if (StringUtils.isEmpty(fileName)) {
            return true;
        }

        if (isCrossDirAttack(fileName)) {
            return false;
        }
        return true;
    }

    /**
     * 判断文件名是否包含跨目录攻击字符
     *
     * @param fileName 待检查的文件名
     * @return true:存在跨目录攻击 false:不存在
     */
    private static boolean isCrossDirAttack(String fileName) {
        // The configured value is looked up on each call, and when the key is absent the given
        // default applies. That default splits on ";" into five substrings.
        String crossDirAttackCharacter = SystemConfigUtil
                .getStringValueByName("cross.directory.attack.character", "~/;\\../;/..\\;.'';''.");

        if (StringUtils.isNotEmpty(crossDirAttackCharacter)) {
            // Each configured entry is matched anywhere in the name with StringUtils.contains, not
            // only at the start or end.
            String[] crossDirAttackCharacters = crossDirAttackCharacter.split(";");
            for (String attackStr : crossDirAttackCharacters) {
                if (StringUtils.contains(fileName, attackStr)) {
                    return true;
                }
            }
        }
        // The fixed arrays apply even when the configuration lists other strings, so the
        // configuration can add patterns but cannot remove these.
        for (String attackStr : CROSS_DIRECTORY_ATTACK) {
            if (StringUtils.contains(fileName, attackStr)) {
                return true;
            }
        }
        // The start test is case by case: "../a" matches "../" and "..\\a" matches "..\\", while
        // "./a" passes all three.
        for (String attackStr : CROSS_DIRECTORY_ATTACK_START) {
            if (fileName.startsWith(attackStr)) {
                return true;
            }
        }
        for (String attackStr : CROSS_DIRECTORY_ATTACK_END) {
            if (fileName.endsWith(attackStr)) {
                return true;
            }
        }

        return false;
    }

    /**
     * 检查路径
     *
     * @param fileName：文件名
     * @return true:通过黑白名单校验 false:未通过
     */
    public static boolean checkPath(String fileName) {
        //[1]黑名单校验
        String blackList = SystemConfigUtil.getStringValueByName("file.path.check.black.list", "");
        //不为空的情况下作验证
        if (StringUtils.isNotEmpty(blackList)) {
            // The blacklist is checked before the whitelist, so a path matching both is rejected.
            // For example, blacklist "/data/secret" and whitelist "/data" reject "/data/secret/x".
            String[] urlList = UsStringUtils.strToArray(blackList);
            for (String s : urlList) {
                //在黑名单中
                if (isChildPath(s, fileName)) {
                    logger.error("fileName or filePath is in the file.path.check.black.list!");
                    return false;
                }
            }
        }
        //[2]白名单校验
        String whiteList = SystemConfigUtil.getStringValueByName("file.path.check.white.list", "");
        //不为空的情况下作验证
        if (StringUtils.isNotEmpty(whiteList)) {
            // A whitelist is checked only when one is configured. Once it is, the path must fall
            // under at least one entry.
            String[] urlList = UsStringUtils.strToArray(whiteList);
            for (String s : urlList) {
                //在白名单名单中
                if (isChildPath(s, fileName)) {
                    return true;
                }
            }
            // 运行到这里，肯定没校验上白名单
            logger.error("fileName or filePath is not in the file.path.check.white.list!");
            // Reached only when a whitelist exists and no entry matched; an empty whitelist
            // setting skips this block and passes everything the blacklist allowed.
            return false;

        }
        // With neither list configured, every path passes this check.
        return true;
    }

    /**
     * 判断fileName是否为parentPath的子文件
     *
     * @param parentPath：父目录
     * @param fileName：待判断目录
     * @return true：是 false：否
     */
    public static boolean isChildPath(String parentPath, String fileName) {
        String fileSeparate = File.separator;
        // The separator is appended so a sibling with the same prefix does not match. With parent
        // "/data/a", "/data/ab" fails while "/data/a/x" matches. An empty parentPath gets no
        // separator, so every fileName starts with it.
        if (StringUtils.isNotEmpty(parentPath) && !parentPath.endsWith(fileSeparate)) {
            parentPath = parentPath + fileSeparate;
        }
        // The fast raw test needs no parsing and settles the common case of an already clean path.
        if (fileName.startsWith(parentPath)) {
            return true;
        }
        // The same test on both paths with "." and ".." parts and doubled separators resolved, so
        // "/data/./a/x" and "/data//a/x" are under "/data/a" too. Links are not resolved.
        try {
            Path file = Paths.get(fileName).normalize();
            Path parent = Paths.get(parentPath).normalize();
            // The parent itself does not count as its own child: "/data/a" under "/data/a" fails
            // the raw test and is excluded here by the equals test.
            return file.startsWith(parent) && !file.equals(parent);
        } catch (InvalidPathException e) {
            // A string the platform cannot parse as a path is treated as not a child, not as an
            // error.
            return false;
        }
    }

    /*****************************************************工具方法*****************************************************/

    public static boolean secureDelete(String fileName) {
        // The name goes through getFile first, so a rejected name throws IllegalArgumentException
        // and does not return false.
        return secureDelete(getFile(fileName));
    }

    /**
     * 安全删除文件
     *
     * @param file 文件
     * @return true:删除成功,false:删除失败
     */
    public static boolean secureDelete(File file) {
        // Each pass writes count + 1 blocks of 1024 bytes, rounding up past the old length: a 2500
        // byte file gives count 2, so each pass writes 3072 bytes. Every pass writes over the file
        // in place from offset 0, without truncating it, and is synced to the disk.
        if (file.exists()) {
            // The length is read once before any pass. A zero-length file gives count 0 and still
            // gets one 1024-byte block per pass.
            long fileLength = file.length();
            long count = fileLength / 1024;

            // 写入0
            try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
                byte[] temp = getByte((byte) 0);
                // The loop bound is inclusive, so count + 1 blocks are written.
                for (long i = 0; i <= count; i++) {
                    out.write(temp, 0, temp.length);
                }
                // Syncing makes the pass reach the device before the next pass reopens the file.
                out.getFD().sync();
            } catch (IOException e) {
                logger.error("delete file failed!", e);
            }
            // 写入1
            try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
                byte[] temp = getByte((byte) 1);
                for (long i = 0; i <= count; i++) {
                    out.write(temp, 0, temp.length);
                }
                out.getFD().sync();
            } catch (IOException e) {
                logger.error("delete file failed!", e);
            }
            // 写入随机数
            try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
                byte[] temp = getByte((byte) 3);
                for (long i = 0; i <= count; i++) {
                    out.write(temp, 0, temp.length);
                }
                out.getFD().sync();
            } catch (IOException e) {
                logger.error("delete file failed!", e);
            }
            // The result reports only whether the delete succeeded, regardless of whether the
            // overwrite passes failed.
            return file.delete();
        }

        // A missing file is not an error: the method writes nothing and reports false.
        return false;
    }

    /**
     * 获取可写入的字节流
     *
     * @param type 填充值，为3时填充随机数
     * @return 1024字节的数组
     */
    private static byte[] getByte(byte type) {
        byte[] temp = new byte[1024];
        if (3 == type) {
            // Each call to getByte creates its own SecureRandom, so every random pass gets fresh
            // bytes.
            SecureRandom sr = new SecureRandom();
            for (int i = 0; i < 1024; i++) {
                // Casting the int keeps only its low 8 bits, giving any byte value from -128 to
                // 127.
                temp[i] = (byte) sr.nextInt();
            }
        } else {
            // Any type other than 3 fills all 1024 bytes with that value, as secureDelete does
            // with 0 and 1.
            for (int i = 0; i < 1024; i++) {
                temp[i] = type;
            }
        }
        return temp;
    }

    /**
     * 对输入字符串进行NFC规范化处理防止 java.text.Normalizer 攻击
     *
     * @param str 输入字符串
     * @return 规范化后的字符串
     */
    public static String normalizeString(String str) {
        // NFC composes characters, so "e" followed by a combining acute accent becomes the single
        // character "é". Null and empty strings come back unchanged, which is why callers test for
        // empty after this call.
        if (StringUtils.isNotEmpty(str)) {
            return Normalizer.normalize(str, Normalizer.Form.NFC);
        }
        return str;
    }

}
