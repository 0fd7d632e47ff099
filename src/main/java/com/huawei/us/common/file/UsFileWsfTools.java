package com.huawei.us.common.file;

import com.huawei.security.checkengine.RuleEngineManager;
import com.huawei.security.checkengine.bean.CheckResult;
import com.huawei.security.checkengine.exception.RuleLoadingException;
import com.huawei.security.checkengine.util.CheckTypeEnum;
import com.huawei.us.common.resource.SystemConfigUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** 
 *  调用WSF校验文件
 */
public class UsFileWsfTools {
    private static final Logger logger = LoggerFactory.getLogger(UsFileWsfTools.class);
 
    private static final String WSF_FILE_TYPE_ERROR = "type";
    private static final String WSF_FILE_SIZE_ERROR = "size";

    /**
     * While null, every check builds its limits from the file size in getProperties.
     */
    private static Properties properties = null;

    /**
     * A previous object other than input is cleared in place, so a caller still holding it sees it
     * emptied. A null input leaves the per-call defaults in effect.
     */
    public static void setProperties(Properties input) {
        if(properties != null && properties != input) {
            properties.clear();
        }
        
        if(input == null) {
            properties = null;
        }
        
        properties = input;
    }

    static {
        // This runs once at class load and changes a JVM-wide system property.
        System.setProperty("wsf.empty.folder.check.skipping", "true");
        logger.info("[US-FILE] Set wsf property 'wsf.empty.folder.check.skipping' to true.");
    }

    /**
     * this method is used for wsf,
     * if you want to use wsf to check file ,please import huawei-secure-checkengine
     *
     * @param file wsf check file
     * @param fileTypeStr file type string
     * @param size 文件大小
     * @return '0'(访问 WSF检查成功)，'2'(文件类型检查失败)，'3' (文件大小检查失败)，'9' (内部异常，访问WSF检查合法性失败)
     * @throws FileNotFoundException 未获取到文件
     * @throws RuleLoadingException 加载wsf规则失败
     */
    static String checkFileByWsf(File file, String fileTypeStr, long size) throws FileNotFoundException,
        RuleLoadingException {
        // 文件大小不超过22字节，即zip压缩数据结构的最小尺寸，并且为zip压缩时，不校验文件
        if (file.length() <= 22 && "zip".equalsIgnoreCase(fileTypeStr)) {
            // The file's real length is tested here, not the size argument.
            return UsFileUtils.FILE_CHECK_OK;
        }

        InputStream inputStream = null;
        try {
            CheckTypeEnum cte = CheckTypeEnum.getEnumFromString(fileTypeStr);
            // WSF不支持的文件类型中，不校验
            if (cte.equals(CheckTypeEnum.OTHERTYPE)) {
                return UsFileUtils.FILE_CHECK_OK;
            }

            // 被检查的文件类型，以数组存储
            CheckTypeEnum[] checkTypeArray = new CheckTypeEnum[] {cte};

            inputStream = new FileInputStream(file);
            CheckResult checkResult = RuleEngineManager
                .fileContentCheck(inputStream, checkTypeArray, true, getProperties(size));

            // 文件相关校验都通过
            if (checkResult.isValidateResule()) {
                return UsFileUtils.FILE_CHECK_OK;
            }

            String errorMsg = checkResult.getErrorMessage();
            logger.error("wsf checkFile failed: {}", errorMsg);
            // 返回类型检查失败
            if (StringUtils.contains(errorMsg, WSF_FILE_TYPE_ERROR)) {
                return UsFileUtils.FILE_TYPE_ERROR;
            }

            // 返回大小错误
            if (StringUtils.contains(errorMsg, WSF_FILE_SIZE_ERROR)) {
                return UsFileUtils.FILE_SIZE_ERROR;
            }

            return UsFileUtils.FILE_IO_ERROR;
        } catch (NoClassDefFoundError e) {
            logger.warn("if you want to use wsf to check file ,please import huawei-secure-checkengine", e);
            return UsFileUtils.FILE_CHECK_OK;
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e) {
                logger.error("Filed to close outputStream! ");
            }
        }
    }

    /**
     * 根据文件大小等因素算出合适的参数
     * 
     * @param fs 文件大小
     * @return wsf参数
     */
    private static Properties getProperties(long fs) {
        if(null == properties) {
            Properties propertiesOnce = new Properties();
             // 压缩文件解压后最大文件大小限制 M,+1避免文件小于1M时限制为0
            long size = fs/1048576L + 1;
            propertiesOnce.setProperty("zipBombThresholdTotalSize", String.valueOf(size));
            // 压缩包中文件数量限制
            int count = Integer.parseInt(SystemConfigUtil.getStringValueByName("us.file.file_number_limit", "10240"));
            propertiesOnce.setProperty("zipBombThresholdFileCount", String.valueOf(count));
            return propertiesOnce;
        }else {
            // Configured properties are returned as they are, and the file size is ignored.
            return properties;
        }
    }
}
