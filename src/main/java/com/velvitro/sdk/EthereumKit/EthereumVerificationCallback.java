package com.velvitro.sdk.EthereumKit;

/**
 * Represents the callback when password verification completes
 */
@FunctionalInterface
public interface EthereumVerificationCallback {
    /**
     * The callback to be invoked when password verification completes.
     * @param isValid the verification result, true for valid, false for invalid
     * @param error the error, if succeed, return null
     */
    void onCallback(boolean isValid, Error error);
}
