/*
 * Defines an unchecked exception that carries only a message, so callers need no throws clause.
 */
package com.huawei.us.common.file.exception;

/**
 * csv公式注入异常
 */
public class CsvInjectionException extends RuntimeException {
    /**
     * Fixed serial version, so serialized instances stay compatible across recompiles.
     */
    private static final long serialVersionUID = -5737874876429529095L;

    /**
     * 公式注入异常
     *
     * @param message 异常信息
     */
    public CsvInjectionException(String message) {
        super(message);
    }
}
