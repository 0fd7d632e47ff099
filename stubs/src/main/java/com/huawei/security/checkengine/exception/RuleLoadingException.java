package com.huawei.security.checkengine.exception;

/**
 * Stand-in for the check engine: thrown when the check's rules or limits cannot be loaded.
 */
public class RuleLoadingException extends Exception {
    private static final long serialVersionUID = 1L;

    public RuleLoadingException(String message, Throwable cause) {
        super(message, cause);
    }
}
