package com.huawei.security.checkengine;

import com.huawei.security.checkengine.bean.CheckResult;
import com.huawei.security.checkengine.exception.RuleLoadingException;
import com.huawei.security.checkengine.util.CheckTypeEnum;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Properties;
import java.util.zip.ZipInputStream;

/**
 * Stand-in for the maker's check engine, which no registry serves. It checks zip streams only:
 * the entry count against zipBombThresholdFileCount and the unpacked bytes against
 * zipBombThresholdTotalSize (MB). Failures name "size" or "type" in their message.
 */
public class RuleEngineManager {

    public static CheckResult fileContentCheck(InputStream inputStream, CheckTypeEnum[] checkTypes,
            boolean closeStream, Properties properties) throws RuleLoadingException {
        if (!Arrays.asList(checkTypes).contains(CheckTypeEnum.ZIP)) {
            return new CheckResult(true, null);
        }
        long maxCount;
        long maxBytes;
        try {
            maxCount = Long.parseLong(properties.getProperty("zipBombThresholdFileCount", "10240"));
            maxBytes = Long.parseLong(properties.getProperty("zipBombThresholdTotalSize", "1024")) * 1048576L;
        } catch (NumberFormatException e) {
            throw new RuleLoadingException("invalid zip bomb threshold", e);
        }
        ZipInputStream zis = new ZipInputStream(inputStream);
        try {
            long count = 0;
            long total = 0;
            byte[] buf = new byte[8192];
            while (zis.getNextEntry() != null) {
                if (++count > maxCount) {
                    return new CheckResult(false, "zip file count exceeds the size limit");
                }
                int len;
                while ((len = zis.read(buf)) != -1) {
                    total += len;
                    if (total > maxBytes) {
                        return new CheckResult(false, "zip unpacked size exceeds the size limit");
                    }
                }
            }
            return count > 0 ? new CheckResult(true, null) : new CheckResult(false, "not a zip file type");
        } catch (IOException e) {
            return new CheckResult(false, "unreadable zip file type: " + e.getMessage());
        } finally {
            if (closeStream) {
                try {
                    zis.close();
                } catch (IOException e) {
                    // nothing left to release
                }
            }
        }
    }
}
