package com.velvitro.sdk.EthereumKit;

/**
 * Represents the callback when signing completes
 */
@FunctionalInterface
public interface EthereumSignCallback {
    /**
     * The callback to be invoked when signing completes.
     * @param signature the hex-encoded signature with "0x" prefix, if failed, return null
     * @param error the error, if succeed, return null
     */
    void onCallback(String signature, Error error);
}
