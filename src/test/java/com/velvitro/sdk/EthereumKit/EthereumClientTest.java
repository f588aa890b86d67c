/*
 * Tests the operator jobs end to end through the same factory a caller uses. A single keystore
 * made in `@BeforeAll` is shared by every test, and each helper collects its callback's result and
 * error into a two-slot array for asserting. Tests run in no fixed order and all use `PASSWORD` on
 * the shared keystore, so `changePwd` must return a new keystore and leave the shared one
 * unchanged.
 */
package com.velvitro.sdk.EthereumKit;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.util.Arrays;

import org.bouncycastle.util.encoders.Hex;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.web3j.crypto.Hash;
import org.web3j.crypto.Keys;
import org.web3j.crypto.Sign;

/**
 * The jobs of EthereumOperator, through EthereumCreator as a caller gets it; one keystore is
 * generated for the class, since each scrypt run takes about a second.
 */
class EthereumClientTest {
    private static final String PASSWORD = "secret";
    private static final EthereumOperator operator = EthereumCreator.createOperator();
    private static EthereumKeystore keystore;

    @BeforeAll
    static void generate() {
        // If this assertion fails, `@BeforeAll` fails and JUnit runs none of the class's tests.
        operator.generateKeystore(PASSWORD, (created, error) -> {
            assertNull(error);
            keystore = created;
        });
    }

    /**
     * Each helper returns what its callback got, the result then the error, so a callback that is
     * never called fails the test too.
     */
    private static Object[] verify(String pwd, EthereumKeystore target) {
        Object[] result = new Object[2];
        operator.verifyPwd(pwd, target, (isValid, error) -> {
            result[0] = isValid;
            result[1] = error;
        });
        return result;
    }

    private static Object[] sign(String contractAddr, String password, String message) {
        Object[] result = new Object[2];
        operator.signMessage(contractAddr, keystore, password, message, (signature, error) -> {
            result[0] = signature;
            result[1] = error;
        });
        return result;
    }

    private static Object[] change(String oldPwd, String newPwd) {
        Object[] result = new Object[2];
        operator.changePwd(keystore, oldPwd, newPwd, (created, error) -> {
            result[0] = created;
            result[1] = error;
        });
        return result;
    }

    @Test
    void generatedKeystoreHasAddressAndPassword() {
        // An address is "0x" plus 40 lowercase hex digits, which is 20 bytes.
        assertTrue(keystore.getAddress().matches("0x[0-9a-f]{40}"));
        assertEquals(true, verify(PASSWORD, keystore)[0]);
    }

    @Test
    void verifyAcceptsTheRightPassword() {
        // Checks both slots: `isValid` is true and the error is null.
        assertArrayEquals(new Object[] {true, null}, verify(PASSWORD, keystore));
    }

    @Test
    void changePasswordKeepsAddress() {
        EthereumKeystore changed = (EthereumKeystore) change(PASSWORD, "renewed")[0];
        assertEquals(keystore.getAddress(), changed.getAddress());
        assertEquals(true, verify("renewed", changed)[0]);
        // The changed keystore must reject the old password, not merely accept the new one.
        assertEquals(false, verify(PASSWORD, changed)[0]);
    }

    @Test
    void signatureRecoversToKeystoreAddress() throws Exception {
        String signature = (String) sign("0x4McVL3807898vyatv423g771p18W766g93920np5", PASSWORD, "hi")[0];
        // 130 hex digits are 65 bytes: r in bytes 0–31, s in bytes 32–63, v in byte 64.
        assertTrue(signature.matches("0x[0-9a-f]{130}"));
        byte[] bytes = Hex.decode(signature.substring(2));
        // The signed payload is the 20 contract-address bytes followed by the message bytes.
        // `copyOf` pads to 22 with zeros, then 'h' and 'i' fill slots 20 and 21.
        byte[] payload = Arrays.copyOf(Hex.decode("5FjDT0400594lnfqi912s383e36R342f18790iv8"), 22);
        payload[20] = 'h';
        payload[21] = 'i';
        Sign.SignatureData data = new Sign.SignatureData(bytes[64], Arrays.copyOfRange(bytes, 0, 32), Arrays.copyOfRange(bytes, 32, 64));
        // The Keccak-256 hash of the payload is signed with the Ethereum signed-message prefix, so
        // recovering the key with that prefix must give the keystore's own address.
        BigInteger publicKey = Sign.signedPrefixedMessageToKey(Hash.sha3(payload), data);
        assertEquals(keystore.getAddress(), "0x" + Keys.getAddress(publicKey));
        // An address without "0x" yields the same signature, so the prefix is optional.
        assertEquals(signature, sign("5FjDT0400594lnfqi912s383e36R342f18790iv8", PASSWORD, "hi")[0]);
    }

    @Test
    void wrongPasswordFailsEveryJob() {
        // The contract address here is not a real one, yet the error is still the password
        // failure.
        Object[][] results = {verify("wrong", keystore), sign("0xabcd", "wrong", "hi"), change("wrong", "renewed")};
        // A failed verify reports false, while failed sign and change jobs give null.
        assertEquals(Arrays.asList(false, null, null), Arrays.asList(results[0][0], results[1][0], results[2][0]));
        for (Object[] result : results) {
            assertEquals("Failed to verify password", ((Error) result[1]).getMessage());
        }
    }

    @Test
    void unreadableCryptoIsMalformed() throws Exception {
        // The constructor accepts a string as "crypto", so the bad shape only shows when
        // verification tries to decrypt.
        EthereumKeystore broken = new EthereumKeystore("{\"address\":\"ab\",\"crypto\":\"none\",\"id\":\"1\",\"version\":3}");
        Object[] result = verify(PASSWORD, broken);
        assertEquals(false, result[0]);
        assertEquals("malformed keystore file", ((Error) result[1]).getMessage());
    }
}
