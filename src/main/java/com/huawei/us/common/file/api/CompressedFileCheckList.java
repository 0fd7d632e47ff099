package com.huawei.us.common.file.api;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

/**
 * The size and entry-count budget that every archive of one check draws on, nested ones included.
 */
@Getter
@Setter
@AllArgsConstructor
public class CompressedFileCheckList {

    /**
     * Bytes that may still be extracted.
     */
    private long maxSize;

    /**
     * Entries that may still be extracted.
     */
    private long maxCount;
}
