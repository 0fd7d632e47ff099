/*
 * Extracts tar, tar.gz, tar.bz2, single-file gz and bz2, and zip archives into a new directory,
 * within limits taken from a CompressedFileCheckList. Each check method opens its decompression
 * stream chain and creates the target directory. The tar variants and zip then pass entries to a
 * loop that counts entries, checks file types, sanitizes names against the target directory and
 * copies bytes through readCompressFileWithSizeLimit. Gz and bz2 write their single stream to one
 * file. The size total runs across all entries of one archive. On success the bytes used, and for
 * tar and zip the entries, are subtracted from the check list, so one list passed to successive
 * calls acts as a shrinking budget.
 */
package com.huawei.us.common.file;

import com.huawei.us.common.file.api.CompressedFileCheckList;
import com.huawei.us.common.resource.SystemConfigUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.Enumeration;
import java.util.zip.GZIPInputStream;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Package-private holder of static helpers with no state beyond the logger, so all budget state
 * lives in the CompressedFileCheckList argument.
 */
class UsFileForCompress {

    /**
     * logger.
     */
    private static final Logger logger = LoggerFactory.getLogger(UsFileForCompress.class);

    /**
     * Puts a GZIPInputStream under the tar reader so entries are read from the decompressed
     * stream, with entry names decoded in the given charset. The target directory must not exist
     * yet, because the shared tar check fails when mkdir returns false.
     */
    static String checkTarGzCompressedFile(File compFile, File dir, CompressedFileCheckList compressedFileCheckList,
        Charset charset, boolean checkSubFileByWhiteList, String[] subFileTypeList) {
        try (FileInputStream fis = new FileInputStream(compFile);
            BufferedInputStream bis = new BufferedInputStream(fis);
            GZIPInputStream gis = new GZIPInputStream(bis);
            TarArchiveInputStream tis = new TarArchiveInputStream(gis, charset.name())) {
            return checkTarCompressedFile(dir, compressedFileCheckList, checkSubFileByWhiteList, subFileTypeList, tis);
        } catch (Throwable exception) {
            logger.error("checkTarGzCompressedFile failed:{}", UsFileUtils.getFileName(compFile), exception);
            return UsFileUtils.FILE_IO_ERROR;
        }

    }
    
    /**
     * 校验tarbz2文件
     *
     * @param compFile 待校验的压缩文件
     * @param dir 解压目标目录
     * @param compressedFileCheckList 校验阈值
     * @param charset 文件名编码
     * @param checkSubFileByWhiteList 是否按白名单校验子文件类型
     * @param subFileTypeList 子文件类型列表
     * @return 校验结果
     */
    public static String checkTarBzCompressedFile(File compFile, File dir, CompressedFileCheckList compressedFileCheckList,
    		Charset charset, boolean checkSubFileByWhiteList, String[] subFileTypeList) {
        // Same flow as the tar.gz method, with bzip2 decompression between the buffered file
        // stream and the tar reader.
        try (FileInputStream fis = new FileInputStream(compFile);
            BufferedInputStream bis = new BufferedInputStream(fis);
            BZip2CompressorInputStream bzis = new BZip2CompressorInputStream(bis);
            TarArchiveInputStream tis = new TarArchiveInputStream(bzis, charset.name())) {
            return checkTarCompressedFile(dir, compressedFileCheckList, checkSubFileByWhiteList, subFileTypeList, tis);
        } catch (Throwable exception) {
            logger.error("checkTarBzCompressedFile failed:{}", UsFileUtils.getFileName(compFile), exception);
            return UsFileUtils.FILE_IO_ERROR;
        }

    }

    static String checkTarCompressedFile(File compFile, File dir, CompressedFileCheckList compressedFileCheckList,
        Charset charset, boolean checkSubFileByWhiteList, String[] subFileTypeList) {
        // Plain tar: the tar reader reads the buffered file stream directly, with no decompressor
        // in between.
        try (FileInputStream fis = new FileInputStream(compFile);
            BufferedInputStream bis = new BufferedInputStream(fis);
            TarArchiveInputStream tis = new TarArchiveInputStream(bis, charset.name())) {
            return checkTarCompressedFile(dir, compressedFileCheckList, checkSubFileByWhiteList, subFileTypeList, tis);
        } catch (Throwable exception) {
            logger.error("checkTarCompressedFile failed:{}", UsFileUtils.getFileName(compFile), exception);
            return UsFileUtils.FILE_IO_ERROR;
        }

    }

    /**
     * Reads both limits before extracting. The values passed down stay fixed for this archive, and
     * the list itself is updated only after the loop finishes cleanly.
     */
    private static String checkTarCompressedFile(File dir, CompressedFileCheckList compressedFileCheckList,
        boolean checkSubFileByWhiteList, String[] subFileTypeList, TarArchiveInputStream tis) throws IOException {
        long maxSize;
        long maxCount;
        maxSize = compressedFileCheckList.getMaxSize();
        maxCount = compressedFileCheckList.getMaxCount();
        // Buffer size comes from configuration and defaults to 512 bytes. A non-numeric value
        // throws NumberFormatException, which the calling check methods turn into FILE_IO_ERROR.
        int readBufSize =
            Integer.parseInt(SystemConfigUtil.getStringValueByName("us.file.extract_buffer_size", "512"));
        // mkdir creates only the last path element and returns false if the directory already
        // exists, so extraction always starts in a fresh directory.
        if (!dir.mkdir()) {
            logger.error("mkdir failed: {}", dir.getCanonicalPath());
            return UsFileUtils.FILE_IO_ERROR;
        }

        ArchiveEntry tarArchiveEntry = null;

        byte[] bytes = new byte[readBufSize];
        FileOutputStream fos = null;
        BufferedOutputStream dest = null;

        // The null entry and stream arguments are only starting values that the loop reassigns
        // locally; nothing flows back through them.
        String result = checkCompressDir(dir, tarArchiveEntry, maxSize, maxCount, readBufSize, fos, dest,
            compressedFileCheckList, checkSubFileByWhiteList, subFileTypeList, tis, bytes);
        // Only the three error codes are passed through; any other result is reported as
        // FILE_CHECK_OK.
        if (UsFileUtils.FILE_SIZE_ERROR.equals(result) || UsFileUtils.FILE_IO_ERROR.equals(result)
            || UsFileUtils.FILE_TYPE_ERROR.equals(result)) {
            return result;
        }
        return UsFileUtils.FILE_CHECK_OK;
    }

    /**
     * Copies inputStream to outputStream in readBufSize chunks until end of stream or until total
     * exceeds maxSize, and returns the new running total. The limit is checked before each read,
     * so up to one buffer past maxSize is written. For a first entry with maxSize 1000 and a
     * 512-byte buffer, reads bring total to 512 and then 1024, and the loop stops with 1024 bytes
     * written. Callers detect the overflow by total > maxSize.
     */
    private static long readCompressFileWithSizeLimit(long total, long maxSize, byte[] bytes, int readBufSize,
        OutputStream outputStream, InputStream inputStream) throws IOException {

        int count;
        while ((total <= maxSize)
            && ((count = inputStream.read(bytes, 0, readBufSize)) != -1)) {
            outputStream.write(bytes, 0, count);
            total += count;
        }
        return total;
    }

    /**
     * Walks tar entries in stream order, finishing each entry before the next getNextEntry call.
     * Directory entries count toward maxCount but add nothing to total. File entries add their
     * bytes to one running total shared by all entries.
     */
    private static String checkCompressDir(File dir, ArchiveEntry tarArchiveEntry, long maxSize, long maxCount,
        int readBufSize, FileOutputStream fos, BufferedOutputStream dest,
        CompressedFileCheckList compressedFileCheckList, boolean checkSubFileByWhiteList, String[] subFileTypeList,
        TarArchiveInputStream tis, byte[] bytes) throws IOException {
        long total;
        long entries = 0;
        total = 0;

        while ((tarArchiveEntry = tis.getNextEntry()) != null) {
            try {
                entries++;
                // The link check runs before the count check, so a link entry is reported as a
                // type error even when the count limit would also have failed.
                if (isTarContainSymLink(tarArchiveEntry)) {
                    return UsFileUtils.FILE_TYPE_ERROR;
                }
                if (entries > maxCount) {
                    logger.error("entries count check failed: {}", entries);
                    return UsFileUtils.FILE_SIZE_ERROR;
                }

                // The destination path is built from the entry name and the canonical target
                // directory, while the later type check still uses the raw entry name.
                String name = UsFileUtils.sanitizeFileName(tarArchiveEntry.getName(), dir.getCanonicalPath());
                // if path in tar is dir
                if (tarArchiveEntry.isDirectory()) {
                    if (!UsFileUtils.makeDirIfNotExist(name)) {
                        logger.error("mkdir failed: {}", name);
                        return UsFileUtils.FILE_IO_ERROR;
                    }
                    continue;
                }

                if (!UsFileUtils.checkFileTypeForZip(tarArchiveEntry.getName(), checkSubFileByWhiteList,
                    subFileTypeList)) {
                    logger.error("checkFileType failed: {}", tarArchiveEntry.getName());
                    return UsFileUtils.FILE_TYPE_ERROR;
                }

                // Creates missing parent directories, so a file entry can be written even when its
                // directories had no entries of their own.
                UsFileUtils.makeParentDirIfNotExist(name);

                // path in tar is file
                fos = new FileOutputStream(name);
                dest = new BufferedOutputStream(fos, readBufSize);

                // total carries over from earlier entries, so maxSize bounds the whole archive.
                // With a 1000-byte limit and a 512-byte buffer, a first 600-byte file passes, and
                // the second stops at 1112 and fails.
                total = readCompressFileWithSizeLimit(total, maxSize, bytes, readBufSize, dest, tis);
                if (total > maxSize) {
                    logger.error("total size check failed: {}", total);
                    return UsFileUtils.FILE_SIZE_ERROR;
                }
            } finally {
                // Runs on every path, including early error returns, so the current file's streams
                // are flushed and closed.
                closeInputStream(fos, dest);
            }

        }

        // The budget is reduced only on success. An error return leaves the check list unchanged,
        // and files already written stay on disk.
        compressedFileCheckList.setMaxCount(compressedFileCheckList.getMaxCount() - entries);
        compressedFileCheckList.setMaxSize(compressedFileCheckList.getMaxSize() - total);
        return UsFileUtils.FILE_CHECK_OK;
    }

    /**
     * Controlled by is.check.symbolic.link.file, which defaults to on; any value other than "on"
     * disables the check. A non-empty link name marks the entry, which covers both symbolic and
     * hard link tar entries.
     */
    private static boolean isTarContainSymLink(ArchiveEntry tarArchiveEntry) {
        if ("on".equals(SystemConfigUtil.getStringValueByName("is.check.symbolic.link.file", "on"))) {
            // 如果分包中含有符号链接文件，标记为异常文件
            if (tarArchiveEntry instanceof TarArchiveEntry
                && StringUtils.isNotEmpty(((TarArchiveEntry) tarArchiveEntry).getLinkName())) {
                logger.error("compress file contain symbol link file failed: {}", tarArchiveEntry.getName());
                return true;
            }
        }
        return false;
    }

    /**
     * dest is flushed and closed before fos, so buffered bytes reach the file first. Either stream
     * may be null when no file entry has been opened yet.
     */
    private static void closeInputStream(FileOutputStream fos, BufferedOutputStream dest) throws IOException {
        if (dest != null) {
            dest.flush();
            dest.close();
        }

        if (fos != null) {
            fos.close();
        }
    }

    /**
     * 校验gz文件，解压出的文件名为去掉".gz"或".tmp"后缀的压缩文件名
     */
    static String checkGzCompressedFile(File compFile, File dir, CompressedFileCheckList compressedFileCheckList,
        Charset charset, boolean checkSubFileByWhiteList, String[] subFileTypeList) {
        // Decompresses a single gzip stream into one file inside dir. Unlike the tar and zip
        // paths, no entry count is checked or reduced.
        try (FileInputStream fis = new FileInputStream(compFile);
            BufferedInputStream bis = new BufferedInputStream(fis);
            GzipCompressorInputStream zin = new GzipCompressorInputStream(bis)) {

            // maxSize max amount of bytes allowed after extraction
            long maxSize = compressedFileCheckList.getMaxSize();

            long total;

            if (!dir.mkdir()) {
                logger.error("mkdir failed: {}", dir.getCanonicalPath());
                return UsFileUtils.FILE_IO_ERROR;
            }
            String entryName;
            // Drops four characters for a .tmp name and three otherwise, so data.txt.gz becomes
            // data.txt and upload.tmp becomes upload. A name shorter than the suffix makes
            // substring throw, which ends as FILE_IO_ERROR.
            if (compFile.getName().endsWith(".tmp")) {
                entryName = compFile.getName().substring(0, compFile.getName().length() - 4);
            }
            else {
                entryName = compFile.getName().substring(0, compFile.getName().length() - 3);
            }
            String name = UsFileUtils.sanitizeFileName(entryName, dir.getCanonicalPath());

            // Here the type check sees the sanitized path, not the bare entry name that the tar
            // and zip loops check.
            if (!UsFileUtils.checkFileTypeForZip(name, checkSubFileByWhiteList, subFileTypeList)) {
                logger.error("checkFileType failed: {}", name);
                return UsFileUtils.FILE_TYPE_ERROR;
            }

            // check whether file size exceed limit

            total = 0;
            int readBufSize =
                Integer.parseInt(SystemConfigUtil.getStringValueByName("us.file.extract_buffer_size", "512"));
            byte[] bytes = new byte[readBufSize];

            // try-with-resources closes the file before the budget is reduced. A size failure
            // returns from inside the block and leaves the partly written file in place.
            try (FileOutputStream fos = new FileOutputStream(new File(name))) {

                total = readCompressFileWithSizeLimit(total, maxSize, bytes, readBufSize, fos, zin);
                if (total > maxSize) {
                    logger.error("total size check failed: {}", total);
                    return UsFileUtils.FILE_SIZE_ERROR;
                }
            }
            // Only maxSize is consumed, since this path keeps no entry count.
            compressedFileCheckList.setMaxSize(compressedFileCheckList.getMaxSize() - total);
            return UsFileUtils.FILE_CHECK_OK;
        } catch (Throwable exception) {
            logger.error("checkGzCompressedFile failed:{}", UsFileUtils.getFileName(compFile), exception);
            return UsFileUtils.FILE_IO_ERROR;
        }

    }

    /**
     * 校验bz2文件，解压出的文件名为去掉后4个字符的压缩文件名
     */
    static String checkBz2CompressedFile(File compFile, File dir, CompressedFileCheckList compressedFileCheckList,
        Charset charset, boolean checkSubFileByWhiteList, String[] subFileTypeList) {
        // Same flow as the gz method, with bzip2 decompression.
        try (FileInputStream fis = new FileInputStream(compFile);
            BufferedInputStream bis = new BufferedInputStream(fis);
            BZip2CompressorInputStream zin = new BZip2CompressorInputStream(bis)) {

            long maxSize = compressedFileCheckList.getMaxSize();

            long total;

            if (!dir.mkdir()) {
                logger.error("mkdir failed: {}", dir.getCanonicalPath());
                return UsFileUtils.FILE_IO_ERROR;
            }

            String name;
            // Always drops the last four characters, which fits a .bz2 suffix: log.txt.bz2 becomes
            // log.txt. A name under four characters throws and yields FILE_IO_ERROR.
            String entryName = compFile.getName().substring(0, compFile.getName().length() - 4);
            name = UsFileUtils.sanitizeFileName(entryName, dir.getCanonicalPath());

            if (!UsFileUtils.checkFileTypeForZip(name, checkSubFileByWhiteList, subFileTypeList)) {
                logger.error("checkFileType failed: {}", name);
                return UsFileUtils.FILE_TYPE_ERROR;
            }

            total = 0;
            int readBufSize =
                Integer.parseInt(SystemConfigUtil.getStringValueByName("us.file.extract_buffer_size", "512"));
            byte[] bytes = new byte[readBufSize];

            try (FileOutputStream fos = new FileOutputStream(new File(name))) {

                total = readCompressFileWithSizeLimit(total, maxSize, bytes, readBufSize, fos, zin);
                if (total > maxSize) {
                    logger.error("total size check failed: {}", total);
                    return UsFileUtils.FILE_SIZE_ERROR;
                }
            }
            compressedFileCheckList.setMaxSize(compressedFileCheckList.getMaxSize() - total);
            return UsFileUtils.FILE_CHECK_OK;
        } catch (Throwable exception) {
            logger.error("checkGzCompressedFile failed:{}", UsFileUtils.getFileName(compFile), exception);
            return UsFileUtils.FILE_IO_ERROR;
        }

    }

    /**
     * 判断zip文件中是否含有链接文件
     * 如果分包中含有链接文件，则该分包为异常文件
     *
     * @param compFile 待检查的zip文件
     * @return 是否含有链接文件，若含有链接文件，则为异常zip文件
     */
    public static boolean isZipContainSymLink(File compFile) {
        // Reads the zip through its central directory and returns true at the first entry flagged
        // as a Unix symbolic link. An IOException while opening or listing is logged and returns
        // false, as does an archive with no such entry.
        try (ZipFile zf = new ZipFile(compFile)) {
            for (ZipArchiveEntry entry : Collections.list(zf.getEntries())) {
                // 如果zip包中含有符号链接文件，标记为异常包
                if (entry.isUnixSymlink()) {
                    logger.error("compress file contain symbol link file failed: {}", entry.getName());
                    return true;
                }

            }
        } catch (IOException e) {
            logger.error("check symbol link failed:{}", compFile.getName());
        }
        return false;
    }

    /**
     * Zip counterpart of the tar checks. ZipFile reads the central directory, checkZipDir extracts
     * the entries, and the symbolic link scan runs only after extraction has succeeded, reopening
     * the archive.
     */
    public static String checkZipCompressedFileByCompress(File compFile, File dir, CompressedFileCheckList compressedFileCheckList,
                                           boolean checkSubFileByWhiteList, String[] subFileTypeList) {
        try (ZipFile zf = new ZipFile(compFile)) {
            // maxSize max amount of bytes allowed after extraction
            long maxSize = compressedFileCheckList.getMaxSize();

            // maxCount max amount of entries(subfile/zip)
            long maxCount = compressedFileCheckList.getMaxCount();

            if (!dir.mkdir()) {
                logger.error("mkdir failed: {}", dir.getCanonicalPath());
                return UsFileUtils.FILE_IO_ERROR;
            }
            // check whether file size and count is valid or not
            int readBufSize =
                    Integer.parseInt(SystemConfigUtil.getStringValueByName("us.file.extract_buffer_size", "512"));
            byte[] bytes = new byte[readBufSize];

            // checkZipDir updates the check list itself on success. If the later link check fails,
            // FILE_TYPE_ERROR is returned after the budget has already been consumed.
            String result = checkZipDir(zf, maxSize, maxCount, readBufSize, dir, compressedFileCheckList,
                    checkSubFileByWhiteList, subFileTypeList, bytes);
            if (UsFileUtils.FILE_SIZE_ERROR.equals(result) || UsFileUtils.FILE_IO_ERROR.equals(result)
                    || UsFileUtils.FILE_TYPE_ERROR.equals(result)) {
                return result;
            }
            // 当开关打开时，判断解压出来的结果中是否包含符号链接文件，有则为异常文件
            if ("on".equals(SystemConfigUtil.getStringValueByName("is.check.symbolic.link.file", "on")) && isZipContainSymLink(compFile)) {
                return UsFileUtils.FILE_TYPE_ERROR;
            }
            return UsFileUtils.FILE_CHECK_OK;
        } catch (Throwable exception) {
            logger.error("checkZipCompressedFile failed:{}", UsFileUtils.getFileName(compFile), exception);
            return UsFileUtils.FILE_IO_ERROR;
        }

    }

    /**
     * Iterates entries in central directory order. Each entry's stream is opened before the count
     * check so the finally block can always close it. Limits and the running total work as in the
     * tar loop.
     */
    private static String checkZipDir(ZipFile zipFile, long maxSize, long maxCount, int readBufSize,
                                      File dir, CompressedFileCheckList compressedFileCheckList, boolean checkSubFileByWhiteList,
                                      String[] subFileTypeList, byte[] bytes) throws IOException {

        FileOutputStream fos = null;
        BufferedOutputStream dest = null;
        long entries = 0;
        long total = 0;

        for (final Enumeration<ZipArchiveEntry> zipEntries = zipFile.getEntries(); zipEntries.hasMoreElements();) {
            final ZipArchiveEntry ze = zipEntries.nextElement();
            final InputStream zis = zipFile.getInputStream(ze);
            try {
                entries++;
                if (entries > maxCount) {
                    logger.error("entries count check failed: {}", entries);
                    return UsFileUtils.FILE_SIZE_ERROR;
                }

                // Question marks become underscores before both sanitizing and the type check, so
                // an entry named a?b.txt is written and checked as a_b.txt.
                String entryName = ze.getName().replace("?", "_");
                String name = UsFileUtils.sanitizeFileName(entryName, dir.getCanonicalPath());

                // if path in zip is dir
                if (ze.isDirectory()) {
                    // Directory entries are created and skipped; they count toward maxCount but
                    // never reach the type or size checks.
                    if (!UsFileUtils.makeDirIfNotExist(name)) {
                        logger.error("mkdir failed: {}", name);
                        return UsFileUtils.FILE_IO_ERROR;
                    }
                    continue;
                }

                if (!UsFileUtils.checkFileTypeForZip(entryName, checkSubFileByWhiteList, subFileTypeList)) {
                    logger.error("checkFileType failed: {}", entryName);
                    return UsFileUtils.FILE_TYPE_ERROR;
                }

                UsFileUtils.makeParentDirIfNotExist(name);

                // path in zip is file
                fos = new FileOutputStream(name);
                dest = new BufferedOutputStream(fos, readBufSize);
                // The running total spans all entries, so one large entry late in the archive can
                // fail the whole check even if each entry alone fits.
                total = readCompressFileWithSizeLimit(total, maxSize, bytes, readBufSize, dest, zis);
                if (total > maxSize) {
                    logger.error("total size check failed: {}", total);
                    return UsFileUtils.FILE_SIZE_ERROR;
                }
            }
            finally {
                closeInputStream(zis, fos, dest);
            }
        }

        // As with tar, the budget is reduced only when every entry has passed.
        compressedFileCheckList.setMaxCount(compressedFileCheckList.getMaxCount() - entries);
        compressedFileCheckList.setMaxSize(compressedFileCheckList.getMaxSize() - total);
        return UsFileUtils.FILE_CHECK_OK;

    }

    /**
     * Closes the output pair in the same order as the tar helper, then closes the entry's input
     * stream.
     */
    private static void closeInputStream(InputStream zis, FileOutputStream fos, BufferedOutputStream dest)
            throws IOException {
        if (dest != null) {
            dest.flush();
            dest.close();
        }

        if (fos != null) {
            fos.close();
        }

        if (zis != null) {
            zis.close();
        }
    }

}
