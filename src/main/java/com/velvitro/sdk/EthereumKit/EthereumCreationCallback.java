package com.velvitro.sdk.EthereumKit;

/**
 * Represents the callback when keystore creation completes
 */
@FunctionalInterface
public interface EthereumCreationCallback {
    /**
     * The callback to be invoked when keystore creation completes.
     * @param keystore the new keystore, if failed, return null
     * @param error the error, if succeed, return null
     */
    void onCallback(EthereumKeystore keystore, Error error);
}
