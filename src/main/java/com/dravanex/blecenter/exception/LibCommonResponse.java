package com.dravanex.blecenter.exception;

/**
 * Answers that any call may give.
 */
public enum LibCommonResponse implements LibResponse {
    SUCCESS,
    PARAMETER_INVALID;

    @Override
    public boolean isSuccess() {
        // PARAMETER_INVALID, and any constant added later, counts as failure.
        return this == SUCCESS;
    }
}
