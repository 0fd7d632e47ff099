/*
 * Carries the attributes of an uploaded file for checking: name, declared and real extension,
 * sizes, charset, and sub-file options for archives. The constructor is package-private, so code
 * elsewhere builds instances through the Lombok builder(). Setters allow fields to change after
 * building.
 */
package com.huawei.us.common.file.api;

import java.nio.charset.Charset;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

/**
 * 文件参数
 *
 */
@Getter
@Setter
public class FileParameter {

    /**
     * 上传的文件名。必填
     */
    private String fileName;

    /**
     * 文件的扩展名。必填。
     * 注意：文件的扩展名要根据业务需求，设置为准确的值。一旦业务类型较多，建议使用此类 builder方法，减少参数错误的可能
     */
    private String fileType;

    /**
     * 文件的真实扩展名。可选。
     */
    private String realFileType;

    /**
     * 文件大小。必填，上传文件的总大小
     */
    private long size;

    /**
     * 压缩文件大小。可选。只有上传的文件，期望压缩前大小和压缩后大小做比较时，才需要传递此参数
     */
    private long compressedSize;

    /**
     * 上传文件期望的编码。可选。对于文本相关类型的文件，在进行校验时，如果指定字符集，则走指定字符集安全检查，否则走自动识别的字符集安全检查
     */
    private Charset charset;

    /**
     * 是否使用白名单。可选。当传递为true时，校验压缩文件时，要求所有子文件都必须符合白名单；为false时不做此要求，但仍然过滤关键风险文件。
     */
    private Boolean checkSubFileByWhiteList;

    /**
     * 压缩文件中，期望可以上传的文件扩展名。可选。设置过滤子文件名包含的子文件类型，格式为{"xls", "xlsx"}
     */
    private String[] subFileType;

    /**
     * The generated builder leaves unset long fields at 0 and object fields at null. The
     * subFileType array is assigned by reference.
     */
    @Builder
    FileParameter(String fileName, String fileType, String realFileType, long size, long compressedSize,
                  Charset charset, Boolean checkSubFileByWhiteList, String[] subFileType) {
        this.fileName = fileName;
        this.fileType = fileType;
        this.realFileType = realFileType;
        this.size = size;
        this.compressedSize = compressedSize;
        this.charset = charset;
        this.checkSubFileByWhiteList = checkSubFileByWhiteList;
        this.subFileType = subFileType;
    }
}
