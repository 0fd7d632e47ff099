/*
 * Checks and extracts a RAR archive into a temporary directory, and reports the result as one of
 * the UsFileUtils status strings. The checks are an entry-count limit, a total-size limit and a
 * file-type check on each entry. The entry method reads the remaining limits from the shared
 * CompressedFileCheckList. checkCompressedFile walks the headers after checkUnRar confirms there
 * are entries and creates the directory, and the two deal methods map exceptions to status codes.
 * Only on success are the used count and size subtracted from the list, so later archives checked
 * with it share one budget.
 */
package com.huawei.us.common.file;

import com.github.junrar.Archive;
import com.github.junrar.exception.RarException;
import com.github.junrar.exception.UnsupportedRarV5Exception;
import com.github.junrar.rarfile.FileHeader;
import com.huawei.us.common.file.api.CompressedFileCheckList;
import com.huawei.us.common.file.api.RarCheckOutputstream;
import com.huawei.us.common.file.api.RarOversizeException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class UsFileForRar {

    private static final Logger logger = LoggerFactory.getLogger(UsFileForRar.class);

    /**
     * The limits are read from the list here, so they are whatever budget earlier checks on the
     * same list have left.
     */
    static String checkRarCompressedFile(File rarCompressFile, File usFileTempDir, CompressedFileCheckList compressedFileCheckList, Charset charset,
                                         boolean checkSubFileByWhiteList,
                                         String[] subFileTypeList) {
        long maxSumSize = compressedFileCheckList.getMaxSize();
        long maxCount = compressedFileCheckList.getMaxCount();
        return checkCompressedFile(rarCompressFile, usFileTempDir, compressedFileCheckList, checkSubFileByWhiteList, subFileTypeList, maxSumSize, maxCount);
    }

    private static String checkCompressedFile(File rarCompressFile, File usFileTempDir, CompressedFileCheckList compressedFileCheckList,
                                              boolean checkSubFileByWhiteList, String[] subFileTypeList,
                                              long maxSumSize, long maxCount) {
        long totalSize = 0;
        long entryCount = 0;
        // Both resources close through try-with-resources; the output stream gets the size limit,
        // and an overflow that arrives as a RarException caused by RarOversizeException becomes a
        // size error in dealRarException.
        try (RarCheckOutputstream fos = new RarCheckOutputstream(maxSumSize);
             Archive archive = new Archive(Files.newInputStream(rarCompressFile.toPath()))
        ) {
            // This must run before extraction because it creates the temp directory; mkdir fails
            // if the directory already exists, which ends the check with an IO error.
            String result = checkUnRar(archive, usFileTempDir);
            if (!UsFileUtils.FILE_CHECK_OK.equals(result)) {
                return result;
            }
            for (FileHeader entry : archive.getFileHeaders()) {
                entryCount++;
                // The count is tested before the entry is handled, so with maxCount 3 the fourth
                // entry returns a size error after three entries were already written.
                if (entryCount > maxCount) {
                    logger.error("[US-FILE] Too many sub files in compressed package.");
                    return UsFileUtils.FILE_SIZE_ERROR;
                }
                // The sanitized path, resolved against the canonical temp directory, is where this
                // entry is created or written.
                String entryName = UsFileUtils.sanitizeFileName(entry.getFileName(), usFileTempDir.getCanonicalPath());
                // Directory entries count toward the entry limit but skip the type check and
                // extraction.
                if (entry.isDirectory()) {
                    boolean succeed = UsFileUtils.makeDirIfNotExist(entryName);
                    if (!succeed) {
                        logger.error("[US-FILE] Mkdir failed: {}", entryName);
                        return UsFileUtils.FILE_IO_ERROR;
                    }
                    continue;
                }
                boolean succeed = UsFileUtils.makeParentDirIfNotExist(entryName);
                if (!succeed) {
                    logger.error("[US-FILE] Mkdir failed: {}", entryName);
                    return UsFileUtils.FILE_IO_ERROR;
                }
                // The type check uses the raw entry name rather than the sanitized path, and runs
                // after parent directories have already been created.
                if (!UsFileUtils.checkFileTypeForZip(entry.getFileName(), checkSubFileByWhiteList, subFileTypeList)) {
                    logger.error("[US-FILE] Check file type failed: {}", entry.getFileName());
                    return UsFileUtils.FILE_TYPE_ERROR;
                }
                // One stream serves every entry; setFile retargets it before extractFile writes
                // the entry's bytes.
                fos.setFile(entryName);
                archive.extractFile(entry, fos);
                // Assigned, not added: the value the shared stream reports after the last entry is
                // what gets subtracted from the size budget.
                totalSize = fos.getSize();
            }
        } catch (UnsupportedRarV5Exception e) {
            logger.error("[US-FILE] Unsupported type rar V5: {}", UsFileUtils.getFileName(rarCompressFile));
            return UsFileUtils.FILE_TYPE_NOT_SUPPORTED_RAR5_ERROR;
        } catch (RarException e) {
            return dealRarException(e, rarCompressFile);
        } catch (Throwable e) {
            return dealThrowable(e, rarCompressFile);
        }
        // Reached only after every header passed; with maxCount 10 and 4 entries the list's count
        // becomes 6 for the next archive.
        compressedFileCheckList.setMaxCount(compressedFileCheckList.getMaxCount() - entryCount);
        compressedFileCheckList.setMaxSize(compressedFileCheckList.getMaxSize() - totalSize);
        return UsFileUtils.FILE_CHECK_OK;
    }

    /**
     * An archive with no headers is an IO error; mkdir creates no missing parents and returns
     * false if the directory exists.
     */
    private static String checkUnRar(Archive archive, File usFileTempDir) throws IOException {
        List<FileHeader> fileHeaders = archive.getFileHeaders();
        if (fileHeaders.isEmpty()) {
            logger.error("[US-FILE] Reading rar file content failed, the rar file is empty.");
            return UsFileUtils.FILE_IO_ERROR;
        }
        boolean success = usFileTempDir.mkdir();
        if (!success) {
            logger.error("[US-FILE] Mkdir failed: {}", usFileTempDir.getCanonicalPath());
            return UsFileUtils.FILE_IO_ERROR;
        }
        return UsFileUtils.FILE_CHECK_OK;
    }

    private static String dealRarException(RarException e, File rarCompressFile) {
        Throwable cause = e.getCause();
        // The class is compared by identity, so only RarOversizeException itself counts as a size
        // error.
        if (cause != null && cause.getClass() == RarOversizeException.class) {
            logger.error(cause.getMessage());
            return UsFileUtils.FILE_SIZE_ERROR;
        } else {
            logger.error("[US-FILE] Check rar compressed file failed: {}", UsFileUtils.getFileName(rarCompressFile), e);
            return UsFileUtils.FILE_IO_ERROR;
        }
    }

    private static String dealThrowable(Throwable e, File rarCompressFile) {
        logger.error("[US-FILE] Check rar compressed file failed: {}", UsFileUtils.getFileName(rarCompressFile), e);
        return UsFileUtils.FILE_IO_ERROR;
    }

}
