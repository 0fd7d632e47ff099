/*
 * Screens files and input streams before an application keeps them, and reports the outcome as a
 * string result code instead of throwing. A file check runs in a fixed order: path-name check,
 * extension match, real-type syntax, header bytes against fileTypeMap, size, archive extraction
 * into UUID-named scratch directories, CSV and Excel formula-injection scanning, and finally an
 * optional rule-engine scan. Nested archives are unpacked level by level against a size and
 * entry-count budget that all levels share. Stream input is first copied to a .tmp file and then
 * sent through the same file path, with the declared type used as the real type. Limits, type
 * lists and on/off switches are read from SystemConfigUtil on each call, and fileTypeMap is static
 * state shared by all callers and changeable through setFileHeader.
 */
package com.huawei.us.common.file;

import com.huawei.security.checkengine.exception.RuleLoadingException;
import com.huawei.us.common.file.api.CompressedFileCheckList;
import com.huawei.us.common.file.csv.CsvFileReader;
import com.huawei.us.common.resource.SystemConfigUtil;
import com.huawei.us.common.string.UsStringUtils;

import java.awt.Image;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilePermission;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.Writer;
import java.net.URI;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static-only utility. The check methods report problems through the codes below, and the
 * remaining public methods are thin factories that delegate to UsFileLiteUtils.
 */
public class UsFileUtils {

    /**
     * Result codes are Strings, so callers must compare them with equals. FILE_CHECK_OK means
     * every enabled check passed.
     */
    public static final String FILE_CHECK_OK = "0";

    public static final String FILE_NAME_ERROR = "1";

    public static final String FILE_TYPE_ERROR = "2";

    public static final String FILE_SIZE_ERROR = "3";

    public static final String FILE_INJECTION_ERROR = "4";

    public static final String FILE_TYPE_NOT_SUPPORTED_RAR5_ERROR = "2001";

    /**
     * Also returned for a missing file, for a scratch directory that cannot be created, and for
     * any Throwable caught by checkFile, including number-format errors from bad config values.
     */
    public static final String FILE_IO_ERROR = "9";

    private static final Logger logger = LoggerFactory.getLogger(UsFileUtils.class);

    /**
     * Extension given to the copy of an input stream. It is also passed as the declared type, so
     * the extension match on the generated name passes, while the caller's type becomes the real
     * type.
     */
    private static final String TMP_TYPE = "tmp";

    /**
     * isSecFileType rejects any type string longer than this before it runs its regex.
     */
    private static final int FILE_TYPE_MAX_LENGTH = 100;

    /**
     * A cell that starts with one of these characters, after leading quotes and whitespace are
     * stripped, fails unless the configured whitelist regex matches it. A leading '-' is handled
     * separately so that plain negative numbers still pass.
     */
    private static final char[] CSV_ILLEGAL_CHAR = new char[] {'+', '=', '@'};

    private static final String ZIP_TYPE = "zip";

    private static final String TAR_BZ_TYPE = "tar.bz2";

    private static final String TAR_GZ_TYPE = "tar.gz";

    private static final String TGZ_TYPE = "tgz";

    private static final String TAR_TYPE = "tar";

    private static final String JAR_TYPE = "jar";

    private static final String RAR_TYPE = "rar";

    private static final String GZ_TYPE = "gz";

    private static final String BZ2_TYPE = "bz2";

    private static final String SEVEN_Z_TYPE = "7z";

    private static final String WHL_TYPE = "whl";

    private static final String WAR_TYPE = "war";

    /**
     * Real types routed to archive extraction. isCompressedFile(String) tests exact membership, so
     * a realFileType of "tar.gz" goes to the tar.gz handler, while "gz" goes to the single-stream
     * gzip handler.
     */
    private static final String[] COMPRESSED_TYPE = new String[] {RAR_TYPE, ZIP_TYPE, TAR_BZ_TYPE, TAR_GZ_TYPE,
            TAR_TYPE, JAR_TYPE, GZ_TYPE, TGZ_TYPE, BZ2_TYPE, SEVEN_Z_TYPE, WHL_TYPE, WAR_TYPE};

    private static final String CAR_TYPE = "car";

    private static final String CAB_TYPE = "cab";

    /**
     * Rejected with FILE_TYPE_ERROR at the top level. Found inside an archive, they make
     * getCompressedFiles abort the whole check.
     */
    private static final String[] NONSUPPORT_COMPRESSED_TYPE = new String[] {CAR_TYPE, CAB_TYPE};

    private static final String CSV_TYPE = "csv";

    private static final String XLSX_TYPE = "xlsx";

    private static final String XLS_TYPE = "xls";

    /**
     * Types whose cells are scanned for formula injection, both at the top level and for extracted
     * entries.
     */
    private static final String[] CSV_FILE_TYPE = new String[] {CSV_TYPE, XLS_TYPE, XLSX_TYPE};

    private static final String[] IMG_FILE_TYPE = {"jpg", "jpeg", "png", "gif", "bmp", };

    /**
     * Maps a lower-case extension to the lower-case hex prefix that the file's first bytes must
     * start with. Several keys share one value. Lookups lower-case the key, and the hex rendering
     * is lower-case, so both keys and values must be lower-case to ever match.
     */
    private static Map<String, String> fileTypeMap = new HashMap<>();

    static {
        // An extension with no entry here skips the header check entirely in checkFileHeader.
        fileTypeMap.put("jpg", "ffd8ff");
        fileTypeMap.put("jpeg", "ffd8ff");
        fileTypeMap.put("png", "89504e47");
        fileTypeMap.put("gif", "47494638");
        fileTypeMap.put("tif", "49492a00");
        fileTypeMap.put("bmp", "424d");
        fileTypeMap.put("tar.gz", "1f8b");
        fileTypeMap.put("tgz", "1f8b");
        fileTypeMap.put("rar", "52617221");
        fileTypeMap.put("zip", "504b");
        fileTypeMap.put("jar", "504b");
        fileTypeMap.put("gz", "1f8b");
        fileTypeMap.put("bz2", "425a");
        fileTypeMap.put("xlsx", "504b0304");
        fileTypeMap.put("xls", "d0cf11e0");
        fileTypeMap.put("doc", "d0cf11e0");
        fileTypeMap.put("docx", "504b0304");
        fileTypeMap.put("pptx", "504b0304");
        fileTypeMap.put("ppt", "d0cf11e0");
        fileTypeMap.put("pst", "2142444e");
        fileTypeMap.put("mdb", "5374616e64617264204a");
        fileTypeMap.put("wpd", "ff575043");
        fileTypeMap.put("eps", "252150532d41646f6265");
        fileTypeMap.put("ps", "252150532d41646f6265");
        fileTypeMap.put("pdf", "255044462d312e");
        fileTypeMap.put("qdf", "ac9ebd8f");
        fileTypeMap.put("wav", "524946");
        fileTypeMap.put("avi", "524946");
        fileTypeMap.put("ram", "2e7261fd");
        fileTypeMap.put("rm", "2e524d46");
        fileTypeMap.put("mpg", "000001b");
        fileTypeMap.put("mov", "6d6f6f76");
        fileTypeMap.put("asf", "3026b2758e66cf11");
        fileTypeMap.put("mid", "4d546864");
        fileTypeMap.put("dwg", "41433130");
        fileTypeMap.put("psd", "38425053");
        fileTypeMap.put("rtf", "7b5c727466");
        fileTypeMap.put("dbx", "cfad12fec5fd746f");
        fileTypeMap.put("pwl", "e3828596");
    }

    public static String checkFile(String fileName, String fileType, long size) {
        // Resolves to the Charset overload with a null charset. The configured trusted-type list,
        // or the default shown, becomes the whitelist for archive entries.
        return checkFile(fileName, fileType, size, null,
                UsStringUtils.strToArray(SystemConfigUtil.getStringValueByName("us.file.trusted_file_type",
                        "txt,xml,json,xls,xlsx,doc,docx,csv,png,jpg,bmp")));
    }

    /**
     * Same as above, but tempDir is forwarded to the path-name check in the full overload.
     */
    public static String checkFile(String fileName, String tempDir, String fileType, long size) {
        return checkFile(fileName, tempDir, fileType, size, null,
                UsStringUtils.strToArray(SystemConfigUtil.getStringValueByName("us.file.trusted_file_type",
                        "txt,xml,json,xls,xlsx,doc,docx,csv,png,jpg,bmp")));
    }

    /**
     * Caller picks the charset used to decode archive entry names; archive handlers fall back to
     * GBK when it is null.
     */
    public static String checkFile(String fileName, String fileType, long size, Charset charset) {
        return checkFile(fileName, fileType, size, charset,
                UsStringUtils.strToArray(SystemConfigUtil.getStringValueByName("us.file.trusted_file_type",
                        "txt,xml,json,xls,xlsx,doc,docx,csv,png,jpg,bmp")));
    }

    /**
     * Combines the tempDir and charset variants, with the configured trusted-type list as the
     * entry whitelist.
     */
    public static String checkFile(String fileName, String tempDir, String fileType, long size, Charset charset) {
        return checkFile(fileName, tempDir, fileType, size, charset,
                UsStringUtils.strToArray(SystemConfigUtil.getStringValueByName("us.file.trusted_file_type",
                        "txt,xml,json,xls,xlsx,doc,docx,csv,png,jpg,bmp")));
    }

    /**
     * The given types are used as the entry whitelist; an empty array makes checkCompressedFile
     * fall back to the configured list.
     */
    public static String checkFile(String fileName, String fileType, long size, String... subFileType) {
        return checkFile(fileName, fileType, size, null, subFileType);
    }

    public static String checkFile(String fileName, String fileType, long size,
                                   boolean checkSubFileByWhiteList, String... subFileType) {
        // With checkSubFileByWhiteList false, subFileType becomes a blacklist: entries must match
        // none of the types (see checkFileTypeForZip). The declared and real types are the same
        // here.
        return checkFile(fileName, null, fileType, fileType, size, null, null, checkSubFileByWhiteList, subFileType);
    }

    public static String checkFile(String fileName, String tempDir, String fileType, long size, String... subFileType) {
        // Forwards with a null charset.
        return checkFile(fileName, tempDir, fileType, size, null, subFileType);
    }

    public static String checkFile(String fileName, String fileType, long size, Charset charset,
                                   String... subFileType) {
        // Uses fileType as both the extension to match and the real type, with no tempDir.
        return checkFile(fileName, null, fileType, fileType, size, charset, subFileType);
    }

    public static String checkFile(String fileName, String tempDir, String fileType, long size, Charset charset,
                                   String... subFileType) {
        // Same as above, keeping the caller's tempDir.
        return checkFile(fileName, tempDir, fileType, fileType, size, charset, subFileType);
    }

    public static String checkFile(String fileName, String tempDir, String fileType, String realFileType, long size,
                                   Charset charset, String... subFileType) {
        // fileType only has to match the name's extension, whereas realFileType drives the header,
        // archive and CSV checks; whitelist mode is on.
        return checkFile(fileName, tempDir, fileType, realFileType, size, charset, null, true, subFileType);
    }

    public static String checkFile(String fileName, String tempDir, String fileType, String realFileType, long size,
                                   Charset charset, boolean checkSubFileByWhiteList, String... subFileType) {
        // Leaves isCheckCsv null, so the global "is.check.csv" switch alone decides CSV scanning.
        return checkFile(fileName, tempDir, fileType, realFileType, size, charset, null, checkSubFileByWhiteList,
                subFileType);
    }

    public static String checkFile(String fileName, String tempDir, String fileType, String realFileType, long size,
                                   Charset charset, String isCheckCsv, boolean checkSubFileByWhiteList,
                                   String... subFileType) {
        // A compressedSize of 0 turns off the separate bound on the archive file itself.
        return checkFile(fileName, tempDir, fileType, realFileType, size, 0, charset, isCheckCsv,
                checkSubFileByWhiteList, subFileType);
    }

    /**
     * 通过 wsf 检查文件是否为恶意文件
     */
    public static String checkFile(String fileName, String tempDir, String fileType, String realFileType, long size,
                                   long compressedSize, Charset charset, String isCheckCsv,
                                   boolean checkSubFileByWhiteList, String... subFileType) {
        // Steps run in order and the first failure returns. Any Throwable becomes FILE_IO_ERROR,
        // so a null fileType or realFileType, whose toLowerCase throws, yields "9" rather than an
        // exception.
        try {
            fileName = normalizeString(fileName);
            fileType = normalizeString(fileType).toLowerCase();
            realFileType = normalizeString(realFileType).toLowerCase();
            // The array overload also lower-cases each entry in the English locale; a null element
            // throws inside Normalizer and is caught below.
            subFileType = normalizeString(subFileType);
            // tempDir may be null; what counts as a secure name is decided by UsFileLiteUtils.
            if (!UsFileLiteUtils.isSecurityFileName(fileName, tempDir)) {
                logger.error("checkFile failed: FILE_NAME_ERROR");
                return FILE_NAME_ERROR;
            }
            File file = new File(fileName);
            if (!file.exists()) {
                logger.error("checkFile failed: file not exists, {}", fileName);
                return FILE_IO_ERROR;
            }
            // The name must end with "." plus fileType, ignoring case, so "a.tar.gz" passes for
            // both "gz" and "tar.gz".
            if (!checkFileType(fileName, fileType)) {
                logger.error("checkFile failed: FILE_TYPE_ERROR");
                return FILE_TYPE_ERROR;
            }
            // 校验文件真实类型
            if (!isSecFileType(realFileType)) {
                // An empty realFileType passes this check and skips every type-specific step
                // below, leaving only the size check and the engine scan.
                logger.error("realFileType is not security!");
                return FILE_TYPE_ERROR;
            }
            if (isUnSupportCompressedFile(realFileType)) {
                logger.error("unsupported compressed file type found!");
                return FILE_TYPE_ERROR;
            }
            // Only types present in fileTypeMap are compared; empty files and unmapped types pass.
            if (!checkFileHeader(fileName, realFileType)) {
                logger.error("checkFile failed: FILE_HEADER_ERROR");
                return FILE_TYPE_ERROR;
            }
            // For archives, size is applied inside checkCompressedFile to the archive file and to
            // the total bytes extracted, while compressedSize, when positive, additionally
            // requires the archive to be strictly smaller than it.
            if (isCompressedFile(realFileType)) {
                if (compressedSize > 0) {
                    if (!checkFileSize(file, compressedSize)) {
                        return FILE_SIZE_ERROR;
                    }
                }
                // The entry-count budget comes from config with a default of 10240; a non-numeric
                // value throws and is reported as FILE_IO_ERROR.
                String result = checkCompressedFile(file, realFileType, size,
                        Long.parseLong(SystemConfigUtil.getStringValueByName("us.file.file_number_limit", "10240")),
                        charset, isCheckCsv, checkSubFileByWhiteList, subFileType);
                if (!FILE_CHECK_OK.equals(result)) {
                    logger.error("checkFile failed: {}", result);
                    return result;
                }
            } else {
                // The limit is strict: a file of exactly size bytes fails, and size 0 rejects even
                // an empty file.
                if (!checkFileSize(file, size)) {
                    return FILE_SIZE_ERROR;
                }
            }
            // Runs only when the global switch is on and the caller did not pass "off"; a caller's
            // "on" cannot override a global "off" here, unlike checkCSVAndExcelFile for extracted
            // entries.
            if (isCsvOrExcelFile(realFileType)
                    && "on".equalsIgnoreCase(SystemConfigUtil.getStringValueByName("is.check.csv", "on"))
                    && !"off".equalsIgnoreCase(isCheckCsv)) {
                String result = checkFileCvsInjection(file, realFileType);
                if (!FILE_CHECK_OK.equals(result)) {
                    logger.error("checkFile failed: {}", result);
                    return result;
                }
            }
            // The engine's result becomes the overall result. A RuleLoadingException it throws
            // reaches the catch below and becomes FILE_IO_ERROR.
            return checkFileByWSF(file, realFileType, size);
        } catch (Throwable e) {
            logger.error("checkFile failed", e);
            return FILE_IO_ERROR;
        }
    }

    private static String checkFileByWSF(File file, String realFileType, long size)
            throws FileNotFoundException, RuleLoadingException {
        // Class.forName returns the class or throws, so whether the engine is present is decided
        // by the catch. When it is present, the switch is off or the file is empty, the scan is
        // skipped and OK is returned.
        try {
            if (null != Class.forName("com.huawei.security.checkengine.RuleEngineManager")
                    && "on".equals(SystemConfigUtil.getStringValueByName("is.check.file.by.wsf", "on"))
                    && file.length() > 0) {
                // 如果引入了wsf， 并且开关打开了， 则通过wsf检测
                return UsFileWsfTools.checkFileByWsf(file, realFileType, size);
            } else {
                // 没有引入wsf
                logger.warn("if you want to use wsf to check file ,please import huawei-secure-checkengine");
            }
        } catch (ClassNotFoundException e) {
            logger.warn("if you want to use wsf to check file ,please import huawei-secure-checkengine", e);
        }
        return FILE_CHECK_OK;
    }

    public static String getFileType(String fileName) {
        // Returns the text after the last dot of the whole string: "a.tar.gz" gives "gz",
        // ".bashrc" gives "bashrc", "name." gives "", and null, empty or dot-free input gives
        // null.
        if (!StringUtils.isEmpty(fileName)) {
            if (StringUtils.lastIndexOf(fileName, ".") >= 0) {
                return fileName.substring(StringUtils.lastIndexOf(fileName, ".") + 1);
            }
        }
        return null;
    }

    public static String checkInputStream(InputStream inputStream, String fileName, String fileType, long size) {
        // Stream counterpart of checkFile, using the configured trusted-type list as the archive
        // entry whitelist and a null charset.
        return checkInputStream(inputStream, fileName, fileType, size, null,
                UsStringUtils.strToArray(SystemConfigUtil.getStringValueByName("us.file.trusted_file_type",
                        "txt,xml,json,xls,xlsx,doc,docx,csv,png,jpg,bmp")));
    }

    public static String checkInputStream(InputStream inputStream, String fileName, String fileType, long size,
                                          String... subFileType) {
        // Forwards with a null charset and whitelist mode on.
        return checkInputStream(inputStream, fileName, fileType, size, null, subFileType);
    }

    public static String checkInputStream(InputStream inputStream, String fileName, String fileType, long size,
                                          boolean checkSubFileByWhiteList, String... subFileType) {
        // Lets the caller switch subFileType to blacklist mode.
        return checkInputStream(inputStream, fileName, fileType, size, null, null, checkSubFileByWhiteList,
                subFileType);
    }

    public static String checkInputStream(InputStream inputStream, String fileName, String fileType, long size,
                                          Charset charset, String... subFileType) {
        // Adds a caller-chosen charset for archive entry names.
        return checkInputStream(inputStream, fileName, fileType, size, charset, null, true, subFileType);
    }

    public static String checkInputStream(InputStream inputStream, String fileName, String fileType, long size,
                                          Charset charset, boolean checkSubFileByWhiteList, String... subFileType) {
        // Leaves isCheckCsv null, so CSV scanning follows the global switch.
        return checkInputStream(inputStream, fileName, fileType, size, charset, null, checkSubFileByWhiteList,
                subFileType);
    }

    public static String checkInputStream(InputStream inputStream, String fileName, String fileType, long size,
                                          Charset charset, String isCheckCsv, boolean checkSubFileByWhiteList,
                                          String... subFileType) {
        // No targetFilePath, so a stream that passes is not kept on disk.
        return checkInputStream(inputStream, fileName, fileType, size, charset, isCheckCsv, null,
                checkSubFileByWhiteList, subFileType);
    }

    public static String checkInputStream(InputStream inputStream, String fileName, String fileType, long size,
                                          Charset charset, String isCheckCsv, String targetFilePath,
                                          boolean checkSubFileByWhiteList, String... subFileType) {
        // compressedSize 0 leaves the archive file bounded only by size.
        return checkInputStream(inputStream, fileName, fileType, size, 0, charset, isCheckCsv, targetFilePath,
                checkSubFileByWhiteList, subFileType);
    }

    public static String checkInputStream(InputStream inputStream, String fileName, String fileType, long size,
                                          long compressedSize, Charset charset, String isCheckCsv,
                                          String targetFilePath, boolean checkSubFileByWhiteList,
                                          String... subFileType) {
        // fileType must be non-null: these steps are not wrapped in a try, so a null would throw
        // to the caller.
        fileName = normalizeString(fileName);
        fileType = normalizeString(fileType).toLowerCase();
        subFileType = normalizeString(subFileType);
        // Only the caller-supplied name is matched against fileType here; the header and content
        // checks run later on the copied bytes.
        if (!checkFileType(fileName, fileType)) {
            logger.error("checkFile failed: FILE_TYPE_ERROR");
            return FILE_TYPE_ERROR;
        }
        // Scratch root comes from config, else from the classpath root. Each call adds its own
        // UUID subdirectory so concurrent checks do not share files.
        String tmpDirPrefix = SystemConfigUtil.getStringValueByName("us.file.check.temp.dir", "");
        if (StringUtils.isEmpty(tmpDirPrefix)) {
            tmpDirPrefix = createTempDir();
        }
        String tempDir = tmpDirPrefix + File.separator + UUID.randomUUID().toString();
        // The call continues when either the scratch path or targetFilePath passes the name check;
        // only when both fail is FILE_NAME_ERROR returned.
        if (!UsFileLiteUtils.isSecurityFileName(tempDir)) {
            if (!UsFileLiteUtils.isSecurityFileName(targetFilePath)) {
                logger.error("checkFile failed: FILE_NAME_ERROR");
                return FILE_NAME_ERROR;
            }
        }
        File tempDirFile = new File(tempDir);
        // mkdir creates a single level, so the scratch root must already exist.
        if (!tempDirFile.mkdir()) {
            try {
                logger.error("mkdir failed: {}", tempDirFile.getCanonicalPath());
            } catch (IOException e) {
                logger.error("getCanonicalPath failed!", e);
                return FILE_IO_ERROR;
            }
            return FILE_IO_ERROR;
        }
        // Marking with the largest limit lets closeStream reset the stream to its start after the
        // full copy, so the caller can read it again. A stream without mark support is left
        // consumed.
        if (inputStream.markSupported()) {
            inputStream.mark(Integer.MAX_VALUE);
        } else {
            logger.warn("InputStream Cannot be reset!");
        }
        // dealTempFile also removes the scratch directory and, on success, copies the data to
        // targetFilePath.
        String result = dealTempFile(tempDir, tempDirFile, inputStream, fileType, size, compressedSize, charset,
                isCheckCsv, checkSubFileByWhiteList, targetFilePath, subFileType);
        if (FILE_SIZE_ERROR.equals(result) || FILE_IO_ERROR.equals(result)) {
            return result;
        }
        return FILE_CHECK_OK.equals(result) ? FILE_CHECK_OK : result;
    }

    /**
     * Copies the stream into a .tmp file inside tempDir, runs the full file check on it, then
     * closes, copies and cleans up in the finally block.
     */
    private static String dealTempFile(String tempDir, File tempDirFile, InputStream inputStream, String fileType,
                                       long size, long compressedSize, Charset charset, String isCheckCsv,
                                       boolean checkSubFileByWhiteList, String targetPath, String... subFileType) {
        String result = FILE_CHECK_OK;
        // Copy buffer size comes from config with a default of 512; a non-numeric value throws
        // before the try, so it reaches the caller of checkInputStream.
        int buffer = Integer.parseInt(SystemConfigUtil.getStringValueByName("us.file.extract_buffer_size", "512"));
        boolean finallyFailed = false;
        FileOutputStream outputStream = null;
        // The temp file sits in tempDir, so archive extraction under the default config, which
        // uses the file's parent, also lands inside tempDir and is removed by deleteDir.
        File temp = getFile(tempDir + File.separator + UUID.randomUUID().toString() + "." + TMP_TYPE);
        try {
            outputStream = new FileOutputStream(temp);
            byte[] buf = new byte[buffer];
            int len;
            long count = 0;
            while (true) {
                // count is the number of bytes copied so far. The copy stops early once it passes
                // size; checkFile below applies the exact limit to the copy.
                if (count > size) {
                    logger.error("checkFile failed: FILE_SIZE_ERROR");
                    result = FILE_SIZE_ERROR;
                    return result;
                }
                // A read that returns 0 bytes leaves count unchanged and the loop simply reads
                // again.
                len = inputStream.read(buf);
                if (len == -1) {
                    break;
                }
                outputStream.write(buf, 0, len);
                count += len;
            }
            // tempDir is passed as null and the declared type is TMP_TYPE, so the extension match
            // passes on the generated name while the caller's fileType is used as the real type.
            result = checkFile(temp.getCanonicalPath(), null, TMP_TYPE, fileType, size, compressedSize, charset,
                    isCheckCsv, checkSubFileByWhiteList, subFileType);
            if (!FILE_CHECK_OK.equals(result)) {
                return result;
            }
        } catch (Throwable e) {
            logger.error("checkFile failed", e);
            // Setting result before returning keeps the finally block from copying a failed upload
            // to targetPath.
            result = FILE_IO_ERROR;
            return result;
        } finally {
            // Closing the output before copying ensures the copy sees all written bytes. The inner
            // finally deletes the scratch directory even when the copy throws. An early return
            // above keeps its own code even if cleanup fails; only the normal path reads
            // finallyFailed.
            try {
                try {
                    closeStream(inputStream, outputStream);
                    if (FILE_CHECK_OK.equals(result) && StringUtils.isNotEmpty(targetPath)) {
                        copyfile(temp, new File(targetPath));
                    }
                } finally {
                    // Runs also when the target already exists, so no temp file is left behind.
                    deleteDir(tempDirFile);
                }
            } catch (IOException e) {
                logger.error("checkFile failed", e);
                finallyFailed = true;
            }
        }
        // On the normal path the code is either OK or FILE_IO_ERROR from cleanup, since any
        // failing check already returned above.
        return finallyFailed ? FILE_IO_ERROR : FILE_CHECK_OK;
    }

    /**
     * Refuses to overwrite an existing target, creates missing parent directories, then transfers
     * the whole source through file channels.
     */
    private static void copyfile(File srFile, File dtFile) throws IOException {
        if (dtFile.exists()) {
            logger.error("the targetFile is already exist,please check the targetFilePath!");
            throw new IOException("targetFile is already exist");
        }
        makeDirIfNotExist(dtFile.getParentFile().getCanonicalPath());
        try (FileChannel srcChannel = (new FileInputStream(srFile)).getChannel();
                FileChannel dstChannel = (new FileOutputStream(dtFile)).getChannel();) {
            dstChannel.transferFrom(srcChannel, 0, srcChannel.size());
        }
    }

    /**
     * Closes the temp file's stream first, then rewinds the caller's stream to the mark set in
     * checkInputStream; reset can throw if the mark is no longer valid.
     */
    private static void closeStream(InputStream inputStream, FileOutputStream outputStream) throws IOException {
        if (null != outputStream) {
            outputStream.close();
        }
        if (inputStream.markSupported()) {
            inputStream.reset();
        }
    }

    /**
     * Uses the classpath root as the scratch root. Inside a jar the URL path is cut to the jar's
     * directory, e.g. "file:/opt/app/app.jar!/x!/" becomes "file:/opt/app/app", then
     * "file:/opt/app/", then "/opt/app/".
     */
    private static String createTempDir() {
        String tmpDirPrefix = UsFileUtils.class.getResource("/").getPath();
        if (tmpDirPrefix.contains(".jar!") && tmpDirPrefix.contains("file:")) {
            tmpDirPrefix = tmpDirPrefix.substring(0, tmpDirPrefix.indexOf(".jar!"));
            tmpDirPrefix = tmpDirPrefix.substring(0, tmpDirPrefix.lastIndexOf("/") + 1);
            tmpDirPrefix = tmpDirPrefix.replaceFirst("file:", "");
        }
        return tmpDirPrefix;
    }

    /**
     * Applies NFC and English-locale lower-casing to each element. A null array returns null, and
     * a null element throws from Normalizer.
     */
    public static String[] normalizeString(String... strs) {
        String[] newStrs = null;
        if (strs != null) {
            newStrs = new String[strs.length];
            int index = 0;
            for (String str : strs) {
                newStrs[index] = Normalizer.normalize(str, Normalizer.Form.NFC).toLowerCase(Locale.ENGLISH);
                index++;
            }
        }
        return newStrs;
    }

    /**
     * NFKC folds compatibility forms, for example a full-width equals sign becomes '=', so the CSV
     * checks see the plain character.
     */
    public static String normalizeStringByNFKC(String str) {
        if (StringUtils.isNotEmpty(str)) {
            return Normalizer.normalize(str, Normalizer.Form.NFKC);
        }
        return str;
    }

    /**
     * NFC only, with no lower-casing, unlike the array overload; null and empty input are returned
     * unchanged.
     */
    public static String normalizeString(String str) {
        if (StringUtils.isNotEmpty(str)) {
            return Normalizer.normalize(str, Normalizer.Form.NFC);
        }
        return str;
    }

    /**
     * Trims the name and requires a full, case-insensitive match; the pattern is compiled on every
     * call.
     */
    private static Boolean checkTypeByRegex(final String fileName, final String regex) {
        if (StringUtils.isEmpty(fileName)) {
            return false;
        } else {
            Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(fileName.trim());
            return matcher.matches();
        }
    }

    /**
     * 禁止在文件名称里放置 ../ 等特殊字符, 检查文件名
     */
    private static boolean isSecFileType(final String suffix) {
        // Null or empty returns true, so callers that need a value must test emptiness themselves,
        // as checkFileType does. Only letters, digits, '.', '-' and '_' are allowed, so "tar.gz"
        // passes and "../x" fails on the slash.
        if (StringUtils.isNotEmpty(suffix)) {
            if (suffix.length() > FILE_TYPE_MAX_LENGTH) {
                logger.error("the length of file type is larger than {}", FILE_TYPE_MAX_LENGTH);
                return false;
            }
            Pattern pattern = Pattern.compile("[.A-Za-z0-9\\-_]+", Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(suffix);
            return matcher.matches();
        } else {
            return true;
        }
    }

    /**
     * checkFileType
     *
     * @param fileName 文件名称
     * @param suffix 自定义支持的类型
     * @return 是否支持
     */
    private static boolean checkFileType(final String fileName, final String suffix) {
        // Calls with exactly two Strings bind to this non-varargs overload inside the class.
        // Example: suffix "tar.gz" builds ".*\.(tar\.gz)$", which matches "A.TAR.GZ".
        if (StringUtils.isEmpty(fileName) || StringUtils.isEmpty(suffix)) {
            return false;
        }
        if (!isSecFileType(suffix)) {
            return false;
        }
        // Escaping the dots keeps "tar.gz" from also matching a name like "atarxgz".
        String tmpSuffix = suffix.replaceAll("\\.", "\\\\.");
        StringBuilder regexStr = new StringBuilder();
        regexStr.append(".*\\.(").append(tmpSuffix).append(")$");
        return checkTypeByRegex(fileName, regexStr.toString());
    }

    /**
     * 判断文件名是否以任一给定类型结尾
     *
     * @param fileName 文件名称
     * @param suffixs 自定义支持的类型
     * @return 是否支持
     */
    public static boolean checkFileType(final String fileName, final String... suffixs) {
        // True when any suffix matches; a null or empty array gives false. The || skips further
        // regex work once a match is found.
        boolean result = false;
        if (StringUtils.isNotEmpty(fileName) && suffixs != null && suffixs.length > 0) {
            for (String suffix : suffixs) {
                result = result || checkFileType(fileName, suffix);
            }
        }
        return result;
    }

    /**
     * checkFileTypeForZip
     *
     * @param fileName 文件名称
     * @param suffixs 支持的类型，max长度是100，超过则不支持
     * @return true 支持
     */
    public static boolean checkFileTypeForZip(final String fileName, boolean checkSubFileByWhiteList,
                                              String... suffixs) {
        // Takes the archive entry name. A final path segment without a dot passes in both modes.
        // In whitelist mode the name must match a listed type; in blacklist mode it must match
        // none, e.g. list ["exe"] rejects "bin/a.exe" but accepts "a.txt". An empty list therefore
        // rejects all dotted names in whitelist mode and accepts them in blacklist mode.
        if (StringUtils.isEmpty(fileName)) {
            return false;
        }
        File file = new File(fileName);
        if (!file.getName().contains(".")) {
            return true;
        }
        boolean result = false;
        if (suffixs != null && suffixs.length > 0) {
            for (String suffix : suffixs) {
                result = result || checkFileType(fileName, suffix);
            }
        }
        if (checkSubFileByWhiteList) {
            return result;
        }
        // 黑名单取反
        return !result;
    }

    /**
     * Strictly below the limit; a null file fails.
     */
    private static boolean checkFileSize(File file, long size) {
        if (null == file) {
            return false;
        }
        if (file.length() < size) {
            return true;
        } else {
            logger.error("checkFile failed: FILE_SIZE_ERROR");
            return false;
        }
    }

    /**
     * Extracts one top-level archive into a fresh UUID directory, then scans and unpacks nested
     * archives. Any Throwable removes the scratch directory and becomes FILE_IO_ERROR.
     */
    private static String checkCompressedFile(File file, String fileType, long size, long file_number_limit,
                                              Charset charset, String isCheckCsv, boolean checkSubFileByWhiteList,
                                              String... subFileType) {
        File tempDirFile = null;
        String tempDir;
        try {
            // This bound allows an archive of exactly size bytes, whereas checkFileSize would
            // reject it.
            if (file.length() > size) {
                return FILE_SIZE_ERROR;
            }
            // When no entry types are given, the configured list for the chosen mode is used.
            if (subFileType == null || subFileType.length <= 0) {
                subFileType = getSubFileType(checkSubFileByWhiteList);
            }
            // GBK is the fallback charset for decoding entry names in the handlers that take a
            // charset.
            if (charset == null) {
                charset = Charset.forName("GBK");
            }
            // Without a configured root, the scratch directory is created next to the archive,
            // which must therefore be in a writable directory.
            String sysTempDir = SystemConfigUtil.getStringValueByName("us.file.check.temp.dir", "");
            if (StringUtils.isEmpty(sysTempDir)) {
                tempDir = file.getAbsoluteFile().getParent() + File.separator + UUID.randomUUID().toString();
            } else {
                tempDir = sysTempDir + File.separator + UUID.randomUUID().toString();
            }
            tempDirFile = new File(tempDir);
            // One budget object is shared by the top-level extraction and every nested one, so
            // size and entry limits apply to the whole tree, not per archive.
            CompressedFileCheckList cfcl = new CompressedFileCheckList(size, file_number_limit);
            String result = checkCompressedFile(file, fileType, tempDirFile, cfcl, charset, checkSubFileByWhiteList,
                    subFileType);
            if (FILE_CHECK_OK.equals(result)) {
                result = checkDirWithAtMostFiveLevel(tempDirFile, cfcl, charset, isCheckCsv, checkSubFileByWhiteList,
                        subFileType);
                if (!FILE_CHECK_OK.equals(result)) {
                    return result;
                }
                deleteDir(tempDirFile);
                return FILE_CHECK_OK;
            } else {
                deleteDir(tempDirFile);
                return result;
            }
        } catch (Throwable e) {
            try {
                deleteDir(tempDirFile);
            } catch (IOException ioe) {
                logger.error("delete temp dir failed!", ioe);
            }
            logger.error("IO ERROR!", e);
            return FILE_IO_ERROR;
        }
    }

    /**
     * Whitelist mode reads the trusted list; blacklist mode reads the untrusted list, whose empty
     * default puts no entry type on the blacklist.
     */
    private static String[] getSubFileType(boolean checkSubFileByWhiteList) {
        String[] subFileType;
        if (checkSubFileByWhiteList) {
            subFileType = UsStringUtils.strToArray(SystemConfigUtil.getStringValueByName("us.file.trusted_file_type",
                    "txt,xml,json,xls,xlsx,doc,docx,csv,png,jpg,bmp"));
        } else {
            subFileType = UsStringUtils.strToArray(
                    SystemConfigUtil.getStringValueByName("us.file.untrusted_file_type", ""));
        }
        return subFileType;
    }

    /**
     * Each pass lists all extracted files, checks their headers by extension, scans CSV and Excel
     * files, then collects nested archives while deleting every other file. It stops with OK when
     * no archives remain. Otherwise each nested archive is unpacked beside itself and deleted, and
     * the next pass sees only the newly extracted content.
     */
    private static String checkDirWithAtMostFiveLevel(File tempDirFile, CompressedFileCheckList cfcl, Charset charset,
                                                      String isCheckCsv, boolean checkSubFileByWhiteList,
                                                      String... subFileType) throws IOException {
        int level = 1;
        int maxLevel = getMaxLevel();
        while (true) {
            List<String> allFiles = new ArrayList<>();
            getAllDirFiles(tempDirFile, allFiles);
            for (String string : allFiles) {
                // The type is taken from the canonical path's last dot, so files with unmapped
                // extensions pass this step.
                if (!checkFileHeader(string, getFileType(string))) {
                    deleteDir(tempDirFile);
                    logger.error("check file header failed:{}", string);
                    return FILE_TYPE_ERROR;
                }
            }
            String checkCSVAndExcelFileResult = checkCSVAndExcelFile(tempDirFile, isCheckCsv);
            if (!FILE_CHECK_OK.equals(checkCSVAndExcelFileResult)) {
                return checkCSVAndExcelFileResult;
            }

            List<File> compressedFiles = new ArrayList<>();
            // Beyond collecting archives, this deletes every non-archive file, which is why the
            // CSV scan must run first.
            if (!getCompressedFiles(tempDirFile, compressedFiles, cfcl)) {
                deleteDir(tempDirFile);
                logger.error("unsupported compressed file type found in origin compressed file");
                return FILE_TYPE_ERROR;
            }
            if (compressedFiles.size() == 0) {
                return FILE_CHECK_OK;
            }
            // Checked before extraction. With the default of 5, archives nested up to five levels
            // below the top archive are unpacked, and a sixth nested level returns
            // FILE_SIZE_ERROR.
            if (level > maxLevel) {
                deleteDir(tempDirFile);
                logger.error("compress level > {}!", maxLevel);
                return FILE_SIZE_ERROR;
            }
            for (File compressedFile : compressedFiles) {
                // The extraction directory is a sibling of the nested archive, so its content
                // stays under tempDirFile and is removed with it.
                String innerTempDir = compressedFile.getParent() + File.separator + UUID.randomUUID().toString();
                File innerTempDirFile = new File(innerTempDir);
                String result = checkCompressedFile(compressedFile, getCompressedFileType(compressedFile),
                        innerTempDirFile, cfcl, charset, checkSubFileByWhiteList, subFileType);
                if (!FILE_CHECK_OK.equals(result)) {
                    deleteDir(tempDirFile);
                    return result;
                }
                // Removing the unpacked archive keeps the next pass from extracting it again.
                deleteDir(compressedFile);
            }
            level++;
        }
    }

    private static int getMaxLevel() {
        // Defaults to 5 and is capped at 20. Zero or a negative value makes any nested archive
        // fail, and a non-numeric value throws into the caller's catch.
        int maxLevel = Integer
                .parseInt(SystemConfigUtil.getStringValueByName("us.file.compressed_file_max_level", "5"));
        if (maxLevel > 20) {
            maxLevel = 20;
        }
        return maxLevel;
    }

    private static String checkCSVAndExcelFile(File tempDirFile, String isCheckCsv) throws IOException {
        // Skips the scan when the caller passes "off", or when the global switch is "off" and the
        // caller did not pass "on"; a null from the caller follows the global switch.
        if (("off".equalsIgnoreCase(SystemConfigUtil.getStringValueByName("is.check.csv", "on"))
                && !"on".equalsIgnoreCase(isCheckCsv)) || "off".equalsIgnoreCase(isCheckCsv)) {
            return FILE_CHECK_OK;
        } else {
            List<File> csvAndExcelFiles = new ArrayList<>();
            getCsvAndExcelFiles(tempDirFile, csvAndExcelFiles);
            for (File csvOrExcelFile : csvAndExcelFiles) {
                String csvInjectionResult = checkFileCvsInjection(csvOrExcelFile);
                if (!FILE_CHECK_OK.equals(csvInjectionResult)) {
                    deleteDir(tempDirFile);
                    logger.error("checkFile failed: {}", csvInjectionResult);
                    return csvInjectionResult;
                }
            }
        }
        return FILE_CHECK_OK;
    }

    /**
     * Picks the extractor by exact type; jar, war and whl share the zip path. Any other type,
     * including the shown unsupported ones, gives FILE_TYPE_ERROR.
     */
    private static String checkCompressedFile(File file, String fileType, File tempDirFile, CompressedFileCheckList cfcl,
                                              Charset charset, boolean checkSubFileByWhiteList,
                                              String[] subFileTypeList) {
        String result;
        switch (fileType) {
            case ZIP_TYPE:
            case WAR_TYPE:
            case WHL_TYPE:
            case JAR_TYPE:
                result = checkZipCompressedFile(file, tempDirFile, cfcl, charset, checkSubFileByWhiteList,
                        subFileTypeList);
                break;
            case TGZ_TYPE:
            case TAR_GZ_TYPE:
                result = UsFileForCompress.checkTarGzCompressedFile(file, tempDirFile, cfcl, charset,
                        checkSubFileByWhiteList, subFileTypeList);
                break;
            case TAR_BZ_TYPE:
                result = UsFileForCompress.checkTarBzCompressedFile(file, tempDirFile, cfcl, charset,
                        checkSubFileByWhiteList, subFileTypeList);
                break;
            case TAR_TYPE:
                result = UsFileForCompress.checkTarCompressedFile(file, tempDirFile, cfcl, charset,
                        checkSubFileByWhiteList, subFileTypeList);
                break;
            case RAR_TYPE:
                result = UsFileForRar.checkRarCompressedFile(file, tempDirFile, cfcl, charset, checkSubFileByWhiteList,
                        subFileTypeList);
                break;
            case BZ2_TYPE:
                result = UsFileForCompress.checkBz2CompressedFile(file, tempDirFile, cfcl, charset,
                        checkSubFileByWhiteList, subFileTypeList);
                break;
            case GZ_TYPE:
                result = UsFileForCompress.checkGzCompressedFile(file, tempDirFile, cfcl, charset,
                        checkSubFileByWhiteList, subFileTypeList);
                break;
            case SEVEN_Z_TYPE:
                result = UsFileForSevenZ.checkSevenZCompressedFile(file, tempDirFile, cfcl, charset,
                        checkSubFileByWhiteList, subFileTypeList);
                break;
            default:
                result = FILE_TYPE_ERROR;
                break;
        }
        return result;
    }

    /**
     * 校验压缩包条目名称，并确保解压路径位于目标目录之内
     */
    static String sanitizeFileName(final String entryName, final String intendedDir)
            throws IOException, IllegalStateException {
        // Canonicalization resolves ".." segments before the prefix test; e.g. intended "/tmp/x"
        // with entry "../y" resolves to "/tmp/y" and throws IllegalStateException.
        if (!UsFileLiteUtils.isNoAttackFileName(entryName)) {
            logger.error("[US-FILE] Unsecure file name: {}", entryName);
            throw new IOException("Unsecure file name!");
        }
        final File file = new File(intendedDir, entryName);
        final String canonicalPath = file.getCanonicalPath();
        final File intendedDirFile = new File(intendedDir);
        final String canonicalID = intendedDirFile.getCanonicalPath();
        if (canonicalPath.startsWith(canonicalID)) {
            return canonicalPath;
        } else {
            logger.error("File is outside extraction target directory: {}", entryName);
            throw new IllegalStateException("File is outside extraction" + " target directory.");
        }
    }

    /**
     * Recursively collects regular files whose names end with csv, xls or xlsx; an unreadable
     * directory, where listFiles is null, is skipped.
     */
    private static void getCsvAndExcelFiles(File tempFile, List<File> csvAndExcelFiles) throws IOException {
        if (tempFile.isDirectory()) {
            File[] files = tempFile.listFiles();
            if (files != null) {
                for (File file : files) {
                    getCsvAndExcelFiles(file, csvAndExcelFiles);
                }
            }
        } else if (isCsvOrExcelFile(tempFile)) {
            csvAndExcelFiles.add(tempFile);
        }
    }

    /**
     * Collects archive files depth-first and deletes every other file, whose checks have already
     * run. Returns false, after deleting that file, when an unsupported archive type is found,
     * which stops the walk.
     */
    private static boolean getCompressedFiles(File tempFile, List<File> compressedFiles, CompressedFileCheckList cfcl)
            throws IOException {
        if (tempFile.isDirectory()) {
            File[] files = tempFile.listFiles();
            if (files == null) {
                return true;
            }
            for (File file : files) {
                if (!getCompressedFiles(file, compressedFiles, cfcl)) {
                    return false;
                }
            }
        } else if (isCompressedFile(tempFile)) {
            compressedFiles.add(tempFile);
            // With this switch on, each nested archive's length is added back to the shared size
            // budget, so bytes already counted when the archive itself was extracted are not
            // counted again.
            if ("true".equals(SystemConfigUtil.getStringValueByName("us.file.size.check.skip.compress", "false"))) {
                cfcl.setMaxSize(cfcl.getMaxSize() + tempFile.length());
            }
        } else {
            if (isUnSupportCompressedFile(tempFile)) {
                deleteDir(tempFile);
                return false;
            }
            deleteDir(tempFile);
        }
        return true;
    }

    /**
     * Adds the canonical path of each regular file at any depth; directories themselves are not
     * listed.
     */
    private static void getAllDirFiles(File dir, List<String> allFiles) throws IOException {
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                if (!f.isDirectory()) {
                    allFiles.add(f.getCanonicalPath());
                } else {
                    getAllDirFiles(f, allFiles);
                }
            }
        }
    }

    private static boolean isCompressedFile(File file) throws IOException {
        // Matches by name suffix; lower-casing is redundant with the case-insensitive regex but
        // harmless.
        return checkFileType(file.getCanonicalPath().toLowerCase(), COMPRESSED_TYPE);
    }

    private static boolean isCompressedFile(String fileType) {
        // Exact list membership, unlike the suffix match on files; a null type throws.
        return Arrays.asList(COMPRESSED_TYPE).contains(fileType.toLowerCase(Locale.ENGLISH));
    }

    private static boolean isUnSupportCompressedFile(String fileType) {
        // Same exact membership test against the unsupported list.
        return Arrays.asList(NONSUPPORT_COMPRESSED_TYPE).contains(fileType.toLowerCase(Locale.ENGLISH));
    }

    private static boolean isUnSupportCompressedFile(File file) throws IOException {
        // Suffix match against the unsupported list, used on extracted files.
        String path = file.getCanonicalPath();
        for (String type : NONSUPPORT_COMPRESSED_TYPE) {
            if (checkFileType(path.toLowerCase(Locale.ENGLISH), type)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isCsvOrExcelFile(File file) throws IOException {
        // Suffix test on the canonical path against csv, xls and xlsx.
        return checkFileType(file.getCanonicalPath().toLowerCase(), CSV_FILE_TYPE);
    }

    public static boolean isCsvOrExcelFile(String fileType) {
        // Exact membership; a null type throws.
        return Arrays.asList(CSV_FILE_TYPE).contains(fileType.toLowerCase());
    }

    /**
     * Order matters: "x.tar.gz" hits TAR_GZ before GZ, and "x.tar.bz2" hits TAR_BZ before BZ2,
     * which is tested last.
     */
    private static String getCompressedFileType(File file) throws IOException {
        if (checkFileType(file.getCanonicalPath(), ZIP_TYPE)) {
            return ZIP_TYPE;
        } else if (checkFileType(file.getCanonicalPath(), JAR_TYPE)) {
            return JAR_TYPE;
        } else if (checkFileType(file.getCanonicalPath(), TAR_BZ_TYPE)) {
            return TAR_BZ_TYPE;
        } else if (checkFileType(file.getCanonicalPath(), TAR_GZ_TYPE)) {
            return TAR_GZ_TYPE;
        } else if (checkFileType(file.getCanonicalPath(), TAR_TYPE)) {
            return TAR_TYPE;
        } else if (checkFileType(file.getCanonicalPath(), RAR_TYPE)) {
            return RAR_TYPE;
        } else if (checkFileType(file.getCanonicalPath(), GZ_TYPE)) {
            return GZ_TYPE;
        } else if (checkFileType(file.getCanonicalPath(), SEVEN_Z_TYPE)) {
            return SEVEN_Z_TYPE;
        } else if (checkFileType(file.getCanonicalPath(), WHL_TYPE)) {
            return WHL_TYPE;
        } else if (checkFileType(file.getCanonicalPath(), TGZ_TYPE)) {
            return TGZ_TYPE;
        } else if (checkFileType(file.getCanonicalPath(), WAR_TYPE)) {
            return WAR_TYPE;
        } else if (checkFileType(file.getCanonicalPath(), BZ2_TYPE)) {
            return BZ2_TYPE;
        } else {
            logger.error("unsupported file type: {}", file.getName());
            throw new IOException("unsupported file type");
        }
    }

    private static String checkZipCompressedFile(File file, File tempDirFile, CompressedFileCheckList cfcl,
                                                 Charset charset, boolean checkSubFileByWhiteList,
                                                 String[] subFileTypeList) {
        try {
            // Prefers commons-compress when it is on the classpath; Class.forName throws rather
            // than returning null. The charset is not passed on that path.
            if (null != Class.forName("org.apache.commons.compress.archivers.zip.ZipFile")) {
                logger.info("unzip file by compress!");
                return UsFileForCompress.checkZipCompressedFileByCompress(file, tempDirFile, cfcl,
                        checkSubFileByWhiteList, subFileTypeList);
            }
        } catch (ClassNotFoundException e) {
            logger.info("if you want check zip by commons-compress, you need import commons-compress!", e);
        }
        logger.info("unzip file by jdk!");
        return checkZipCompressedFileByJdk(file, tempDirFile, cfcl, charset, checkSubFileByWhiteList, subFileTypeList);
    }

    /**
     * JDK fallback: opens the archive with the given charset for entry names, creates the
     * single-level extraction directory, extracts with checkZipDir, then optionally rejects
     * archives holding symbolic links.
     */
    private static String checkZipCompressedFileByJdk(File file, File tempDirFile, CompressedFileCheckList cfcl,
                                                      Charset charset, boolean checkSubFileByWhiteList,
                                                      String[] subFileTypeList) {
        try (FileInputStream fis = new FileInputStream(file);
                BufferedInputStream bis = new BufferedInputStream(fis);
                ZipInputStream zis = new ZipInputStream(bis, charset);) {
            String result;
            long maxSize = cfcl.getMaxSize();
            long maxCount = cfcl.getMaxCount();

            // mkdir needs the parent to exist, which holds because it is the archive's own
            // directory or the configured root.
            if (!tempDirFile.mkdir()) {
                logger.error("mkdir failed: {}", tempDirFile.getCanonicalPath());
                return FILE_IO_ERROR;
            }
            ZipEntry entry = null;
            int buffer = Integer.parseInt(SystemConfigUtil.getStringValueByName("us.file.extract_buffer_size", "512"));
            byte[] data = new byte[buffer];
            FileOutputStream fos = null;
            BufferedOutputStream dest = null;
            // entry, fos and dest start as null; they are working variables for checkZipDir and
            // are not read back here.
            result = checkZipDir(entry, zis, fos, dest, maxSize, maxCount, buffer, tempDirFile, cfcl,
                    checkSubFileByWhiteList, subFileTypeList, data);
            // checkZipDir only returns these three codes or OK, so reaching the next step means
            // extraction passed.
            if (FILE_SIZE_ERROR.equals(result) || FILE_IO_ERROR.equals(result) || FILE_TYPE_ERROR.equals(result)) {
                return result;
            }

            try {
                // 检查zip中是否包含符号连接文件
                if (!"on".equals(SystemConfigUtil.getStringValueByName("is.check.symbolic.link.file", "on"))) {
                    return FILE_CHECK_OK;
                }
                // The link scan needs commons-compress. If it is absent, the
                // ClassNotFoundException is logged and the archive still passes.
                if (null != Class.forName("org.apache.commons.compress.archivers.zip.ZipArchiveEntry")) {
                    if (UsFileForCompress.isZipContainSymLink(file)) {
                        return FILE_TYPE_ERROR;
                    }
                }
            } catch (ClassNotFoundException e) {
                logger.error("you need import commons-compress!", e);
            }
            return FILE_CHECK_OK;
        } catch (Throwable e) {
            logger.error("checkZipCompressedFile failed:{}", getFileName(file), e);
            return FILE_IO_ERROR;
        }
    }

    /**
     * Counts entries and extracted bytes for this archive and writes each file only while the
     * budget allows. Example: maxSize 1000 and buffer 512 allow one read (0+512 <= 1000), bringing
     * total to 512; the next test 1024 > 1000 stops the loop and returns FILE_SIZE_ERROR, even for
     * an entry of exactly 512 bytes. So the total must stay at most maxSize minus one buffer.
     */
    private static String checkZipDir(ZipEntry entry, ZipInputStream zis, FileOutputStream fos,
                                      BufferedOutputStream dest, long maxSize, long maxCount, int buffer,
                                      File tempDirFile, CompressedFileCheckList cfcl, boolean checkSubFileByWhiteList,
                                      String[] subFileTypeList, byte[] data) throws IOException {
        // Local counters are committed to the shared budget only when the whole archive passes.
        long entries = 0;
        long total = 0L;
        while ((entry = zis.getNextEntry()) != null) {
            try {
                entries++;
                // Directory entries count toward the limit as well as files.
                if (entries > maxCount) {
                    logger.error("entries count check failed: {}", entries);
                    return FILE_SIZE_ERROR;
                }
                // Throws on a rejected name or on a path outside the target, which ends the check
                // with FILE_IO_ERROR in the caller.
                String name = sanitizeFileName(entry.getName(), tempDirFile.getCanonicalPath());
                if (entry.isDirectory()) {
                    if (!makeDirIfNotExist(name)) {
                        logger.error("mkdir failed: {}", name);
                        return FILE_IO_ERROR;
                    }
                } else {
                    if (!checkFileTypeForZip(entry.getName(), checkSubFileByWhiteList, subFileTypeList)) {
                        logger.error("checkFileType failed: {}", entry.getName());
                        return FILE_TYPE_ERROR;
                    }
                    // Creates parents for file entries whose directory entry was not listed first.
                    makeParentDirIfNotExist(name);
                    fos = new FileOutputStream(name);
                    dest = new BufferedOutputStream(fos, buffer);
                    int count;
                    // read may return fewer than buffer bytes; only the bytes actually read are
                    // written and counted.
                    while (total + buffer <= maxSize && (count = zis.read(data, 0, buffer)) != -1) {
                        dest.write(data, 0, count);
                        total += count;
                    }
                    if (total + buffer <= maxSize) {
                        // continue still runs the finally block, which closes the streams and the
                        // zip entry.
                        continue;
                    }
                    logger.error("total size check failed: {}", total);
                    return FILE_SIZE_ERROR;
                }
            } finally {
                // Runs for every entry, including early returns, so no file handle stays open.
                closeInputStream(zis, fos, dest);
            }
        }
        // Shrinks the shared budget so nested archives extracted later get only what is left.
        cfcl.setMaxCount(cfcl.getMaxCount() - entries);
        cfcl.setMaxSize(cfcl.getMaxSize() - total);
        return FILE_CHECK_OK;
    }

    /**
     * Flushes and closes the buffered stream before the file stream, then closeEntry moves the zip
     * stream past the current entry.
     */
    private static void closeInputStream(ZipInputStream zis, FileOutputStream fos, BufferedOutputStream dest)
            throws IOException {
        if (dest != null) {
            dest.flush();
            dest.close();
        }
        if (fos != null) {
            fos.close();
        }
        zis.closeEntry();
    }

    static String getFileName(File file) {
        // Null-safe name for log messages.
        return file != null ? file.getName() : "unknown file name";
    }

    /**
     * Deletes depth-first; null or missing paths are ignored. On the first failure it schedules
     * deleteOnExit and throws, which leaves later siblings and the parents in place.
     */
    static void deleteDir(File dir) throws IOException {
        if (dir == null || !dir.exists()) {
            return;
        }
        if (dir.isDirectory()) {
            String[] files = dir.list();
            if (files != null) {
                for (String file : files) {
                    deleteDir(new File(dir, file));
                }
            }
        }
        if (!dir.delete()) {
            dir.deleteOnExit();
            throw new IOException("delete temp dir failed");
        }
    }

    public static boolean isImage(File imageFile) {
        if (!imageFile.exists()) {
            return false;
        }

        try {
            // ImageIO returns null when no installed reader accepts the data, which counts as not
            // an image, as do zero sizes.
            Image img = ImageIO.read(imageFile);
            return img != null && img.getWidth(null) > 0 && img.getHeight(null) > 0;
        } catch (java.io.FileNotFoundException e) {
            return false;
        } catch (java.io.IOException e) {
            return false;
        }
    }

    public static boolean validateCsvStringBlack(String string) {
        // Skipped entirely when the global CSV switch is off.
        if ("off".equalsIgnoreCase(SystemConfigUtil.getStringValueByName("is.check.csv", "on"))) {
            return true;
        }
        // String.valueOf turns null into the text "null", which passes the checks below.
        String str = String.valueOf(string);
        if (StringUtils.isEmpty(str)) {
            return true;
        }
        // Normalize, trim and drop leading quotes so the first real character decides, e.g. "  \"
        // =1+1" is checked as "=1+1".
        str = normalizeStringByNFKC(str).trim();
        while (str.startsWith("\"")) {
            str = str.substring(1);
            str = str.trim();
        }
        for (char tmp : CSV_ILLEGAL_CHAR) {
            if (str.startsWith(String.valueOf(tmp))) {
                if (!validateCsvStringWhiteList(str)) {
                    return false;
                }
            }
        }
        // Plain negative numbers pass without the whitelist: "-12.5e3" and "-5,x" match the regex,
        // while "-A1" falls through to the whitelist.
        if (str.startsWith(String.valueOf('-'))) {
            if (!str.matches("-\\d+[-+.eE\\d]*(,.*)?")) {
                if (!validateCsvStringWhiteList(str)) {
                    return false;
                }
            }
        }
        // 有逗号判断逗号后的类型
        while (str.contains(",") && str.indexOf(",") < str.length() - 1) {
            // Each pass drops everything up to the first comma and checks the next field the same
            // way; the loop ends when no comma remains or the comma is the last character.
            // Example: "a,b,=c" checks "b,=c" then "=c", which fails by default.
            str = str.substring(str.indexOf(",") + 1);
            str = str.trim();
            while (str.startsWith("\"")) {
                str = str.substring(1);
                str = str.trim();
            }
            for (char tmp : CSV_ILLEGAL_CHAR) {
                if (str.startsWith(String.valueOf(tmp))) {
                    if (!validateCsvStringWhiteList(str)) {
                        return false;
                    }
                }
            }
            if (str.startsWith(String.valueOf('-'))) {
                if (!str.matches("-\\d+[-+.eE\\d]*(,.*)?")) {
                    if (!validateCsvStringWhiteList(str)) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Same rules as the first field of validateCsvStringBlack, without comma splitting, since an
     * Excel cell holds one value.
     */
    public static boolean validateExcelCellString(String string) {
        if ("off".equalsIgnoreCase(SystemConfigUtil.getStringValueByName("is.check.csv", "on"))) {
            return true;
        }
        String str = String.valueOf(string);
        if (StringUtils.isEmpty(str)) {
            return true;
        }
        str = normalizeStringByNFKC(str).trim();
        while (str.startsWith("\"")) {
            str = str.substring(1);
            str = str.trim();
        }

        for (char tmp : CSV_ILLEGAL_CHAR) {
            if (str.startsWith(String.valueOf(tmp))) {
                if (!validateCsvStringWhiteList(str)) {
                    return false;
                }
            }
        }
        if (str.startsWith(String.valueOf('-'))) {
            if (!str.matches("-\\d+[-+.eE\\d]*(,.*)?")) {
                if (!validateCsvStringWhiteList(str)) {
                    return false;
                }
            }
        }
        return true;
    }

    public static boolean validateCsvStringWhiteList(String str) {
        // Full-match test against the configured regex; with none configured, every flagged cell
        // is rejected.
        String whiteRegexp = SystemConfigUtil.getStringValueByName("csv.cell.whitelist.regexp", "");
        if (StringUtils.isNotEmpty(whiteRegexp)) {
            return str.matches(whiteRegexp);
        } else {
            return false;
        }
    }

    public static boolean validateCsvString(String string) {

        // On failure, the whitelist is tried against the original, un-normalized string rather
        // than the trimmed one.
        if (!validateCsvStringBlack(string)) {
            String whiteRegexp = SystemConfigUtil.getStringValueByName("csv.cell.whitelist.regexp", "");
            if (StringUtils.isNotEmpty(whiteRegexp)) {
                return string.matches(whiteRegexp);
            } else {
                return false;
            }
        }
        return true;
    }

    public static String checkFileCvsInjection(File file, String fileType) {
        // Anything other than csv is treated as an Excel type.
        if (StringUtils.equalsIgnoreCase(fileType, CSV_TYPE)) {
            return checkCvsFile(file);
        } else {
            // Excel
            return checkFileExcelInjection(file, fileType);
        }
    }

    private static String checkFileExcelInjection(File file, String fileType) {
        // For xlsx with the SAX switch on, the POI model and OOXML schema classes must both load,
        // or the result is FILE_IO_ERROR. Other cases try EasyExcel, then the POI-based checker.
        if ("on".equals(SystemConfigUtil.getStringValueByName("check.xlsx.by.sax", "on"))
                && StringUtils.equalsIgnoreCase(fileType, XLSX_TYPE)) {
            try {
                Class.forName("org.apache.poi.ss.usermodel.Workbook");
                Class.forName("org.openxmlformats.schemas.spreadsheetml.x2006.main.ExternalLinkDocument");
                logger.info("[US-FILE] Check .xlsx file by sax.");
                return UsFileSaxParser.checkXlsxFile(file);
            } catch (ClassNotFoundException e) {
                logger.error("office file found! you need import poi and poi-ooxml and poi-ooxml-lite!", e);
                return FILE_IO_ERROR;
            }

        } else {
            try { // 首先判断是否存在EasyExcel
                if ((null != Class.forName("com.alibaba.excel.EasyExcel"))
                        && (null != Class.forName("org.apache.poi.ss.usermodel.Workbook"))) {
                    // Any Throwable here, including one raised while reading the file, falls
                    // through to the POI checker below.
                    return UsFileEasyExcel.readExcel(file);
                }
            } catch (Throwable e) {
                logger.info("office file found! you need import poi and EasyExcel!");
            }
            try {
                if (null != Class.forName("org.apache.poi.ss.usermodel.Workbook")) {
                    return UsFileForExcel.checkExcelFile(file);
                } else {
                    logger.error("office file found! you need import poi and poi-ooxml pls!");
                }
            } catch (ClassNotFoundException e) {
                logger.error("office file found! you need import poi and poi-ooxml pls!", e);
                return FILE_IO_ERROR;
            }
        }
        // Reached only when no reader was able to run.
        return FILE_IO_ERROR;
    }

    private static String checkFileCvsInjection(File file) throws IOException {
        String result;
        // Extracted files arrive here already filtered to csv, xls and xlsx, so any name not
        // ending in csv or xlsx is treated as xls.
        if (checkFileType(file.getCanonicalPath(), CSV_TYPE)) {
            result = checkCvsFile(file);
        } else if (checkFileType(file.getCanonicalPath(), XLSX_TYPE)) {
            result = checkFileExcelInjection(file, XLSX_TYPE);
        } else {
            result = checkFileExcelInjection(file, XLS_TYPE);
        }
        return result;
    }

    private static String checkCvsFile(File file) {
        try {
            // Uses the opencsv-based checker when opencsv loads, else the bundled CsvFileReader.
            Class.forName("com.opencsv.CSVParser");
            return UsFileForCsv.checkCsvFile(file);
        } catch (ClassNotFoundException e) {
            logger.info("csv file found! you need import opencsv!");
            return CsvFileReader.checkCsvFile(file);
        }
    }

    public static boolean makeDirIfNotExist(String path) {
        // Returns true when the path already exists, and otherwise the result of mkdirs.
        File dir = UsFileLiteUtils.getFile(path);
        if (!dir.exists()) {
            return dir.mkdirs();
        }
        return true;
    }

    public static boolean makeParentDirIfNotExist(String filePath) {
        // Same as makeDirIfNotExist, applied to the file's parent directory.
        File file = UsFileLiteUtils.getFile(filePath);
        if (!file.getParentFile().exists()) {
            return file.getParentFile().mkdirs();
        }
        return true;
    }

    /**
     * 校验文件头部 防止某类木马。
     *
     * @param filePath 文件路径 全路径或项目的相对路径
     * @param fileType 文件类型，不能包含点，如:jpg
     * @return 是否符合
     */
    public static boolean checkFileHeader(String filePath, String fileType) {
        // Returns true, meaning no objection, for an empty type, a type without a map entry and an
        // empty file.
        if (StringUtils.isEmpty(fileType)) {
            return true;
        }
        String wantedHeader = fileTypeMap.get(fileType.toLowerCase(Locale.ENGLISH));
        if (null == wantedHeader) {
            return true;
        }
        File file = new File(filePath);
        if (file.length() == 0) {
            return true;
        }

        // Up to 20 bytes are read, and bytes not filled keep their zero value. Each byte becomes
        // two hex digits, e.g. 0x0A gives "a", padded to "0a", so the string is always 40
        // characters.
        byte[] txtContent = new byte[20];
        try (InputStream is = new FileInputStream(file)) {
            if (is.read(txtContent, 0, txtContent.length) != -1) {
                StringBuilder builder = new StringBuilder();
                for (byte headerByte : txtContent) {
                    String hv = Integer.toHexString(headerByte & 0xFF);
                    if (hv.length() < 2) {
                        builder.append(0);
                    }
                    builder.append(hv);
                }
                String realHeader = builder.toString().toLowerCase(Locale.ENGLISH);
                // 支持逗号分隔的多个文件头
                String[] headers = wantedHeader.split(",");
                for (String header : headers) {
                    if (realHeader.startsWith(header)) {
                        return true;
                    }
                }
                return false;
            }
        } catch (IOException e) {
            logger.error("create or read io failed!", e);
            return false;
        }
        // Reached only if read reports end of stream, which the length check above makes unlikely.
        return false;
    }

    /**
     * 校验文件头部 防止某类木马。
     *
     * @param filePath 文件路径 全路径或项目的相对路径
     * @param targetType 文件类型，不能包含点，如:jpg
     * @return 是否符合
     */
    public static boolean checkFileTypeByHeader(String filePath, String targetType) {
        // An empty path or null type is not checked and passes.
        if (StringUtils.isEmpty(filePath)) {
            return true;
        }
        if (targetType == null) {
            return true;
        }
        File file = new File(filePath);
        return checkFileTypeByHeader(file, targetType);
    }

    /**
     * 校验文件头部 防止某类木马。
     *
     * @param file 文件路径 全路径或项目的相对路径
     * @param targetType 文件类型，不能包含点，如:jpg
     * @return 是否符合
     */
    public static boolean checkFileTypeByHeader(File file, String targetType) {
        // Missing, null or files under 4 bytes pass without a header test.
        if (file == null || !file.exists() || file.length() < 4) {
            return true;
        }
        try (BufferedInputStream is = new BufferedInputStream(Files.newInputStream(file.toPath()));) {
            return checkFileTypeByHeader(is, file.getName(), targetType);
        } catch (IOException e) {
            logger.error("create or read io failed!", e);
            return false;
        }
    }

    /**
     * 校验文件头部 防止某类木马。
     *
     * @param fileInputStream 文件流
     * @param fileName 文件名
     * @param targetType 文件类型，不能包含点，如:jpg
     * @return 是否符合
     */
    public static boolean checkFileTypeByHeader(BufferedInputStream fileInputStream, String fileName,
            String targetType) {
        byte[] txtContent = new byte[20];
        try {
            // mark and reset leave the caller's stream at its original position once the 20 bytes
            // have been read.
            fileInputStream.mark(20);
            if (fileInputStream.read(txtContent, 0, txtContent.length) <= 0) {
                return false;
            }
            fileInputStream.reset();
        } catch (IOException e) {
            logger.error("create or read io failed!", e);
            return false;
        }
        StringBuilder builder = new StringBuilder();
        for (byte headerByte : txtContent) {
            String hv = Integer.toHexString(headerByte & 0xFF);
            if (hv.length() < 2) {
                builder.append(0);
            }
            builder.append(hv);
        }
        String realHeader = builder.toString().toLowerCase(Locale.ENGLISH);
        String type = targetType.toLowerCase(Locale.ENGLISH);

        // Collects every type whose full map value prefixes the header; since keys share values,
        // one file can match several types.
        StringBuilder typeSet = new StringBuilder();
        for (String typekey : fileTypeMap.keySet()) {
            String header = fileTypeMap.get(typekey);
            if (realHeader.startsWith(header)) {
                typeSet.append(typekey).append(",");
            }
        }

        if (typeSet.length() > 0) {
            // Wrapping both sides in commas makes this an exact token match: ",zip,jar," contains
            // ",jar," but not ",ar,".
            return ("," + typeSet).contains("," + type + ",");
        } else {
            // With no known header, the decision falls back to the extension, and the target must
            // pass isSecFileType.
            return checkFileType(fileName, type);
        }
    }

    /**
     * Adds or replaces an entry for every caller. Values must be lower-case hex to match, and
     * comma-separated alternatives only split in checkFileHeader; here the whole value is one
     * prefix.
     */
    public static void setFileHeader(String type, String header) {
        fileTypeMap.put(type, header);
    }

    /**
     * Factories for File objects; each forwards to UsFileLiteUtils, which decides what checks
     * apply.
     */
    public static File getFile(String pathname) {
        return UsFileLiteUtils.getFile(pathname);
    }

    public static File getFile(String parent, String child) {
        return UsFileLiteUtils.getFile(parent, child);
    }

    public static File getFile(File parent, String child) {
        return UsFileLiteUtils.getFile(parent, child);
    }

    public static File getFile(URI uri) {
        return UsFileLiteUtils.getFile(uri);
    }

    public static File getFile(String... names) {
        return UsFileLiteUtils.getFile(names);
    }

    /**
     * File input stream factories, forwarded unchanged to UsFileLiteUtils.
     */
    public static FileInputStream getFileInputStream(String name) throws FileNotFoundException {
        return UsFileLiteUtils.getFileInputStream(name);
    }

    public static FileInputStream getFileInputStream(File file) throws FileNotFoundException {
        return UsFileLiteUtils.getFileInputStream(file);
    }

    public static FileInputStream getFileInputStream(FileDescriptor fdObj) {
        return UsFileLiteUtils.getFileInputStream(fdObj);
    }

    /**
     * File output stream factories; the append flag is passed through as given.
     */
    public static FileOutputStream getFileOutputStream(String name) throws FileNotFoundException {
        return UsFileLiteUtils.getFileOutputStream(name);
    }

    public static FileOutputStream getFileOutputStream(String name, boolean append) throws FileNotFoundException {
        return UsFileLiteUtils.getFileOutputStream(name, append);
    }

    public static FileOutputStream getFileOutputStream(File file) throws FileNotFoundException {
        return UsFileLiteUtils.getFileOutputStream(file);
    }

    public static FileOutputStream getFileOutputStream(File file, boolean append) throws FileNotFoundException {
        return UsFileLiteUtils.getFileOutputStream(file, append);
    }

    public static FileOutputStream getFileOutputStream(FileDescriptor fdObj) {
        return UsFileLiteUtils.getFileOutputStream(fdObj);
    }

    /**
     * FileReader factories forwarding to UsFileLiteUtils.
     */
    public static FileReader getFileReader(String name) throws FileNotFoundException {
        return UsFileLiteUtils.getFileReader(name);
    }

    public static FileReader getFileReader(File file) throws FileNotFoundException {
        return UsFileLiteUtils.getFileReader(file);
    }

    public static FileReader getFileReader(FileDescriptor fdObj) {
        return UsFileLiteUtils.getFileReader(fdObj);
    }

    /**
     * FileWriter factories, with and without append, forwarding to UsFileLiteUtils.
     */
    public static FileWriter getFileWriter(String name) throws IOException {
        return UsFileLiteUtils.getFileWriter(name);
    }

    public static FileWriter getFileWriter(String name, boolean append) throws IOException {
        return UsFileLiteUtils.getFileWriter(name, append);
    }

    public static FileWriter getFileWriter(File file) throws IOException {
        return UsFileLiteUtils.getFileWriter(file);
    }

    public static FileWriter getFileWriter(File file, boolean append) throws IOException {
        return UsFileLiteUtils.getFileWriter(file, append);
    }

    public static FileWriter getFileWriter(FileDescriptor fdObj) {
        return UsFileLiteUtils.getFileWriter(fdObj);
    }

    /**
     * PrintWriter factories; csn is the charset name passed through unchanged.
     */
    public static PrintWriter getPrintWriter(File file) throws IOException {
        return UsFileLiteUtils.getPrintWriter(file);
    }

    public static PrintWriter getPrintWriter(File file, String csn) throws IOException {
        return UsFileLiteUtils.getPrintWriter(file, csn);
    }

    public static PrintWriter getPrintWriter(String fileName) throws IOException {
        return UsFileLiteUtils.getPrintWriter(fileName);
    }

    public static PrintWriter getPrintWriter(String fileName, String csn) throws IOException {
        return UsFileLiteUtils.getPrintWriter(fileName, csn);
    }

    public static PrintWriter getPrintWriter(Writer out) {
        return UsFileLiteUtils.getPrintWriter(out);
    }

    public static PrintWriter getPrintWriter(Writer out, boolean autoFlush) {
        return UsFileLiteUtils.getPrintWriter(out, autoFlush);
    }

    public static PrintWriter getPrintWriter(OutputStream out) {
        return UsFileLiteUtils.getPrintWriter(out);
    }

    public static PrintWriter getPrintWriter(OutputStream out, boolean autoFlush) {
        return UsFileLiteUtils.getPrintWriter(out, autoFlush);
    }

    /**
     * PrintStream factories, including the autoFlush and encoding variants, forwarding to
     * UsFileLiteUtils.
     */
    public static PrintStream getPrintStream(File file) throws IOException {
        return UsFileLiteUtils.getPrintStream(file);
    }

    public static PrintStream getPrintStream(File file, String csn) throws IOException {
        return UsFileLiteUtils.getPrintStream(file, csn);
    }

    public static PrintStream getPrintStream(String fileName) throws IOException {
        return UsFileLiteUtils.getPrintStream(fileName);
    }

    public static PrintStream getPrintStream(String fileName, String csn) throws IOException {
        return UsFileLiteUtils.getPrintStream(fileName, csn);
    }

    public static PrintStream getPrintStream(OutputStream out) {
        return UsFileLiteUtils.getPrintStream(out);
    }

    public static PrintStream getPrintStream(OutputStream out, boolean autoFlush) {
        return UsFileLiteUtils.getPrintStream(out, autoFlush);
    }

    public static PrintStream getPrintStream(OutputStream out, boolean autoFlush, String encoding)
            throws IOException {
        return UsFileLiteUtils.getPrintStream(out, autoFlush, encoding);
    }

    /**
     * RandomAccessFile factories; mode is passed through as given.
     */
    public static RandomAccessFile getRandomAccessFile(String fileName, String mode) throws FileNotFoundException {
        return UsFileLiteUtils.getRandomAccessFile(fileName, mode);
    }

    public static RandomAccessFile getRandomAccessFile(File file, String mode) throws FileNotFoundException {
        return UsFileLiteUtils.getRandomAccessFile(file, mode);
    }

    /**
     * Builds a FilePermission through UsFileLiteUtils with the given actions string.
     */
    public static FilePermission getFilePermission(String fileName, String actions) {
        return UsFileLiteUtils.getFilePermission(fileName, actions);
    }
}
