/*
 * Static factory that hands callers the client behind the EthereumOperator interface.
 */
package com.velvitro.sdk.EthereumKit;

public class EthereumCreator {
    private EthereumCreator() {
    }

    public static EthereumOperator createOperator() {
        return new EthereumClient();
    }
}
