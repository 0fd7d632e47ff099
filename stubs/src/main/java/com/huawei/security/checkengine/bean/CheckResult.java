package com.huawei.security.checkengine.bean;

/**
 * Stand-in for the check engine: the outcome of one content check.
 */
public class CheckResult {
    private final boolean validateResule;

    private final String errorMessage;

    public CheckResult(boolean validateResule, String errorMessage) {
        this.validateResule = validateResule;
        this.errorMessage = errorMessage;
    }

    public boolean isValidateResule() {
        return validateResule;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
