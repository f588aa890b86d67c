/*
 * Wraps web3j wallet operations behind the operator interface, and each public method reports its
 * outcome through a callback instead of a return value. Decryption goes through decryptWallet,
 * which parses the keystore JSON with web3j's mapper and unlocks it with the password. signMessage
 * then packs the contract address with the message, hashes the result and signs it with the
 * Ethereum message prefix. Keystores produced here are serialized with Gson and checked again by
 * the EthereumKeystore constructor.
 */
package com.velvitro.sdk.EthereumKit;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;

import javax.xml.bind.DatatypeConverter;

import org.bouncycastle.util.encoders.Hex;
import org.web3j.crypto.CipherException;
import org.web3j.crypto.ECKeyPair;
import org.web3j.crypto.Hash;
import org.web3j.crypto.Keys;
import org.web3j.crypto.Sign;
import org.web3j.crypto.Wallet;
import org.web3j.crypto.WalletFile;
import org.web3j.protocol.ObjectMapperFactory;

class EthereumClient implements EthereumOperator {
    @Override
    public void signMessage(String contractAddr, EthereumKeystore keystore, String password, String signOriginal, EthereumSignCallback completion) {
        try {
            ECKeyPair keyPair = decryptWallet(keystore.getKeystoreString(), password);

            // The signed bytes are the raw address bytes followed by the message bytes, and their
            // Keccak-256 hash is what gets signed, so a verifier must rebuild the same packing and
            // hash.
            byte[] signOriginalBytes = toSolidityByteArray(contractAddr, signOriginal);
            byte[] sha3 = Hash.sha3(signOriginalBytes);

            // signPrefixedMessage prepends the Ethereum signed-message prefix with length 32,
            // because its input is the 32-byte hash rather than the original text, and then hashes
            // again before signing.
            Sign.SignatureData signatureData = Sign.signPrefixedMessage(sha3, keyPair);
            byte[] signatureBytes = getSignature(signatureData);
            String hexStr = Hex.toHexString(signatureBytes);
            completion.onCallback("0x" + hexStr, null);
        } catch (JsonProcessingException e) {
            completion.onCallback(null, new Error("Failed to parse keystore file, possible a malformed keystore file provided?", e.getCause()));
        } catch (CipherException e) {
            // Wallet.decrypt raises CipherException when the MAC computed from the derived key
            // does not match, which is how a wrong password shows up.
            completion.onCallback(null, new Error("Failed to verify password", e.getCause()));
        }
    }

    @Override
    public void verifyPwd(String pwd, EthereumKeystore keystore, EthereumVerificationCallback completion) {
        try {
            ECKeyPair keyPair = decryptWallet(keystore.getKeystoreString(), pwd);
            // A wrong password normally arrives as the CipherException below, so this branch only
            // covers a null key pair.
            if (keyPair != null) {
                completion.onCallback(true, null);
            } else {
                completion.onCallback(false, new Error("Failed to verify password"));
            }
        } catch (JsonProcessingException e) {
            e.printStackTrace();
            completion.onCallback(false, new Error("malformed keystore file", e.getCause()));
        } catch (CipherException e) {
            e.printStackTrace();
            completion.onCallback(false, new Error("Failed to verify password", e.getCause()));
        }
    }

    @Override
    public void generateKeystore(String pwd, EthereumCreationCallback completion) {
        try {
            // Each call makes a fresh random secp256k1 key pair and encrypts it under pwd with
            // web3j's standard scrypt parameters.
            ECKeyPair keyPair = Keys.createEcKeyPair();
            WalletFile wallet = Wallet.createStandard(pwd, keyPair);

            Gson gson = new Gson();
            String jsonStr = gson.toJson(wallet);
            // The constructor parses the Gson output again and throws if required fields are
            // absent; that exception, like any from key generation, goes to the catch below.
            EthereumKeystore keystore = new EthereumKeystore(jsonStr);
            completion.onCallback(keystore, null);
        } catch (Exception e) {
            e.printStackTrace();
            completion.onCallback(null, new Error(e.getMessage(), e.getCause()));
        }
    }

    @Override
    public void changePwd(EthereumKeystore keystore, String oldPwd, String newPwd, EthereumCreationCallback completion) {
        try {
            ECKeyPair keyPair = decryptWallet(keystore.getKeystoreString(), oldPwd);
            // Encrypting the same key pair again keeps the address, but createStandard draws a new
            // salt, IV and id, so the caller gets a new keystore object and the input one is left
            // as it was.
            WalletFile wallet = Wallet.createStandard(newPwd, keyPair);
            Gson gson = new Gson();
            String jsonStr = gson.toJson(wallet);
            EthereumKeystore newKeystore = new EthereumKeystore(jsonStr);
            completion.onCallback(newKeystore, null);
        } catch (JsonProcessingException e) {
            completion.onCallback(null, new Error("Failed to parse keystore file, possible a malformed keystore file provided?", e.getCause()));
        } catch (CipherException e) {
            completion.onCallback(null, new Error("Failed to verify password", e.getCause()));
        } catch (Exception e) {
            e.printStackTrace();
            completion.onCallback(null, new Error("Failed to change password", e.getCause()));
        }
    }

    private ECKeyPair decryptWallet(String keystore, String password) throws JsonMappingException, JsonProcessingException, CipherException {
        ObjectMapper objectMapper = ObjectMapperFactory.getObjectMapper();
        // Field names in the JSON must match web3j's WalletFile mapping, and this is the mapper
        // web3j configures for its own types.
        WalletFile walletFile = objectMapper.readValue(keystore, WalletFile.class);

        return Wallet.decrypt(password, walletFile);
    }

    /**
     * Packs a hex address and a text message into one array, address first. Example: "0xAB12" with
     * "hi" gives length 4/2 + 2 = 4 and bytes AB 12 68 69.
     */
    private byte[] toSolidityByteArray(String contractAddr, String signOriginal) {
        String address = contractAddr;
        // Only a leading 0x or 0X is stripped; parseHexBinary throws IllegalArgumentException for
        // odd-length or non-hex input, and that exception passes out of signMessage to its caller.
        if ( contractAddr.startsWith("0x") || contractAddr.startsWith("0X"))  {
            address = contractAddr.substring(2);
        }

        byte[] byteArray = new byte[address.length() / 2 + signOriginal.getBytes().length];
        byte[] addressBytes = DatatypeConverter.parseHexBinary(address);
        // getBytes uses the platform default charset, so non-ASCII messages can encode differently
        // across platforms.
        byte[] signOriginalBytes = signOriginal.getBytes();

        int index = 0;
        for (byte b: addressBytes) {
            byteArray[index++] = b;
        }
        for (byte b: signOriginalBytes) {
            byteArray[index++] = b;
        }
        return byteArray;
    }

    /**
     * Concatenates r, s and v in that order; with 32-byte r and s and a 1-byte v this yields 65
     * bytes, which become 130 hex digits after "0x".
     */
    private byte[] getSignature(Sign.SignatureData signatureData) {
        byte[] sigBytes = new byte[signatureData.getR().length + signatureData.getS().length + signatureData.getV().length];

        for (int index = 0; index < signatureData.getR().length; index++) {
            sigBytes[index] = signatureData.getR()[index];
        }
        for (int index = 0; index < signatureData.getS().length; index++) {
            sigBytes[signatureData.getR().length + index] = signatureData.getS()[index];
        }
        for (int index = 0; index < signatureData.getV().length; index++) {
            sigBytes[signatureData.getR().length + signatureData.getS().length + index] = signatureData.getV()[index];
        }
        return sigBytes;
    }
}
