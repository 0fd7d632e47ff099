/*
 * Checks and extracts a 7z archive into a temporary directory, and returns a UsFileUtils status
 * string. It stops on too many entries, too many total bytes or an entry type that is not allowed.
 * The public method opens the archive and turns any throwable into an IO error. The private
 * overload reads the remaining limits from the shared CompressedFileCheckList, reads a
 * configurable buffer size, creates the directory and passes the work to checkCompressDir. That
 * loop streams each entry into a file under the temp directory, and when it completes it subtracts
 * the entries and bytes used from the list, so later checks share the same budget.
 */
package com.huawei.us.common.file;

import com.huawei.us.common.file.api.CompressedFileCheckList;
import com.huawei.us.common.resource.SystemConfigUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class UsFileForSevenZ {

    private static final Logger logger = LoggerFactory.getLogger(UsFileForSevenZ.class);

    static String checkSevenZCompressedFile(File compressFile, File usFileTempDir, CompressedFileCheckList cfcl, Charset charset, boolean checkSubFileByWhiteList, String[] subFileTypeList) {
        // The SevenZFile closes through try-with-resources whatever the inner check returns or
        // throws.
        try (SevenZFile sevenZFile = new SevenZFile(compressFile)) {
            return checkSevenZCompressedFile(usFileTempDir, cfcl, checkSubFileByWhiteList, subFileTypeList,
                    sevenZFile);
        } catch (Throwable e) {
            logger.error("checkTarCompressedFile failed:{}", UsFileUtils.getFileName(compressFile), e);
            return UsFileUtils.FILE_IO_ERROR;
        }
    }

    private static String checkSevenZCompressedFile(File usFileTempDir, CompressedFileCheckList cfcl, boolean checkSubFileByWhiteList, String[] subFileTypeList, SevenZFile sevenZFile) throws IOException {
        long maxSumSize = cfcl.getMaxSize();
        long maxCount = cfcl.getMaxCount();
        // The buffer size comes from us.file.extract_buffer_size and defaults to 512 bytes; a
        // non-numeric value throws NumberFormatException, which the caller reports as an IO error.
        int bufferSize = Integer.parseInt(SystemConfigUtil.getStringValueByName("us.file.extract_buffer_size", "512"));
        // mkdir returns false if the directory already exists or its parent is missing, so no
        // entry is read in that case.
        boolean isSuccess = usFileTempDir.mkdir();
        if (!isSuccess) {
            logger.error("mkdir failed: {}", usFileTempDir.getCanonicalPath());
            return UsFileUtils.FILE_IO_ERROR;
        }
        ArchiveEntry entry = null;
        byte[] buf = new byte[bufferSize];
        String result;
        FileOutputStream fileOutputStream = null;
        BufferedOutputStream dest = null;

        result = checkCompressDir(usFileTempDir, entry, maxSumSize, maxCount, bufferSize, fileOutputStream, dest, cfcl, checkSubFileByWhiteList, subFileTypeList, sevenZFile, buf);

        // Only the three failure codes pass through; any other value is reported as success.
        return (UsFileUtils.FILE_SIZE_ERROR.equals(result) || UsFileUtils.FILE_IO_ERROR.equals(result)
                || UsFileUtils.FILE_TYPE_ERROR.equals(result)) ? result : UsFileUtils.FILE_CHECK_OK;
    }

    private static String checkCompressDir(File usFileTempDir, ArchiveEntry entry, long maxSumSize, long maxCount,
                                           int bufferSize, FileOutputStream fileOutputStream, BufferedOutputStream dest,
                                           CompressedFileCheckList compressedFileCheckList,
                                           boolean checkSubFileByWhiteList, String[] subFileTypeList,
                                           SevenZFile sevenZFile, byte[] buf) throws IOException {
        int len;
        long totalSize = 0;
        // Both totals cover every entry in this archive, so the size limit bounds the sum of all
        // extracted files, not each file.
        long totalEntryArchive = 0;
        while ((entry = sevenZFile.getNextEntry()) != null) {
            try {
                // 个数超过预定值
                totalEntryArchive++;
                // With maxCount 2, the third entry returns a size error; the first two have
                // already been written.
                if (totalEntryArchive > maxCount) {
                    logger.error("entries count check failed: {}", totalEntryArchive);
                    return UsFileUtils.FILE_SIZE_ERROR;
                }
                String filePath = UsFileUtils.sanitizeFileName(entry.getName(), usFileTempDir.getCanonicalPath());

                // Directory entries count toward the entry limit but add no bytes and skip the
                // type check.
                if (entry.isDirectory()) {
                    boolean isSuccess = UsFileUtils.makeDirIfNotExist(filePath);
                    if (!isSuccess) {
                        logger.error("mkdir failed: {}", filePath);
                        return UsFileUtils.FILE_IO_ERROR;
                    }
                    continue;
                }
                // 判断文件类型是否允许
                boolean isAllowType = UsFileUtils.checkFileTypeForZip(entry.getName(), checkSubFileByWhiteList, subFileTypeList);
                if (!isAllowType) {
                    logger.error("checkFileType failed: {}", entry.getName());
                    return UsFileUtils.FILE_TYPE_ERROR;
                }
                // Parent directories are created so a nested entry path can be opened for writing.
                UsFileUtils.makeParentDirIfNotExist(filePath);
                fileOutputStream = new FileOutputStream(filePath);
                dest = new BufferedOutputStream(fileOutputStream, bufferSize);
                // The limit is tested before each read. With a limit of 1000 and a 512-byte
                // buffer, two reads bring the total to 1024 and the next test ends the loop, so up
                // to one buffer beyond the limit may be written.
                while (totalSize <= maxSumSize && (len = sevenZFile.read(buf, 0, bufferSize)) != -1) {
                    dest.write(buf, 0, len);
                    totalSize += len;
                }
                // A total above the limit means the entry was cut short, so it is reported as a
                // size error rather than success.
                if (totalSize > maxSumSize) {
                    logger.error("total size check failed: {}", totalSize);
                    return UsFileUtils.FILE_SIZE_ERROR;
                }
            } finally {
                // Runs for every entry, including continue, early returns and thrown exceptions,
                // so the file handles are closed on each path.
                closeInputStream(fileOutputStream, dest);
            }
        }
        // Reached only when getNextEntry returns null, so any failed check leaves the shared list
        // unchanged.
        compressedFileCheckList.setMaxCount(compressedFileCheckList.getMaxCount() - totalEntryArchive);
        compressedFileCheckList.setMaxSize(compressedFileCheckList.getMaxSize() - totalSize);
        return UsFileUtils.FILE_CHECK_OK;
    }

    /**
     * The buffered stream is flushed before closing so buffered bytes reach the file. The file
     * stream is closed even when that fails.
     */
    private static void closeInputStream(FileOutputStream fileOutputStream, BufferedOutputStream dest) throws IOException {
        try {
            if (dest != null) {
                dest.flush();
                dest.close();
            }
        } finally {
            if (fileOutputStream != null) {
                fileOutputStream.close();
            }
        }
    }

}
