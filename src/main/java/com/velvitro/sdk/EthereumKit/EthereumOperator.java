/*
 * Keystore operations whose results arrive through callbacks; the client implementation invokes
 * the callback before each method returns normally.
 */
package com.velvitro.sdk.EthereumKit;

public interface EthereumOperator {
    void signMessage(String contractAddr, EthereumKeystore keystore, String password, String signOriginal, EthereumSignCallback completion);
    void verifyPwd(String pwd, EthereumKeystore keystore, EthereumVerificationCallback completion);
    void generateKeystore(String pwd, EthereumCreationCallback completion);
    void changePwd(EthereumKeystore keystore, String oldPwd, String newPwd, EthereumCreationCallback completion);
}
