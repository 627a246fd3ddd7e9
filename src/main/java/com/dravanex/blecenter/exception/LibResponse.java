package com.dravanex.blecenter.exception;

/**
 * The answer of a library call; the app checks isSuccess before going on.
 */
public interface LibResponse {

    /**
     * True only where the call went through.
     */
    boolean isSuccess();
}
