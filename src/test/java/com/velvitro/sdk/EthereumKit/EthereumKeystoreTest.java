/*
 * Covers keystore parsing only: loading from a string and from a file URI, and which JSON shapes
 * the constructor accepts or rejects.
 */
package com.velvitro.sdk.EthereumKit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Loading keystores; no decryption happens here, so the crypto values are placeholders.
 */
class EthereumKeystoreTest {
    /**
     * The "crypto" object can stay empty because these tests only read the address and the raw
     * text.
     */
    private static final String JSON = "{\"address\":\"6073e94444f00ffc549820a3aac942886f249a76\",\"crypto\":{},\"id\":\"1\",\"version\":3}";

    @Test
    void loadsFromStringAndFileAlike(@TempDir Path dir) throws Exception {
        File file = dir.resolve("keystore.json").toFile();
        Files.writeString(file.toPath(), JSON);
        EthereumKeystore fromFile = EthereumKeystore.loadFromUri(file.toURI());
        // The stored address has no prefix, and `getAddress` adds "0x".
        assertEquals("0x6073e94444f00ffc549820a3aac942886f249a76", new EthereumKeystore(JSON).getAddress());
        assertEquals("0x6073e94444f00ffc549820a3aac942886f249a76", fromFile.getAddress());
        // The file's text comes back unchanged from `getKeystoreString`.
        assertEquals(JSON, fromFile.getKeystoreString());
    }

    @Test
    void keysMatchInAnyCaseAndAllFourAreNeeded() throws Exception {
        // Key names match in any case, so "Address", "Crypto", "ID" and "VERSION" are all
        // accepted.
        assertEquals("0xab", new EthereumKeystore("{\"Address\":\"ab\",\"Crypto\":{},\"ID\":\"1\",\"VERSION\":3}").getAddress());
        // This JSON has no "version" key.
        assertThrows(Exception.class, () -> new EthereumKeystore("{\"address\":\"ab\",\"crypto\":{},\"id\":\"1\"}"));
        assertThrows(Exception.class, () -> new EthereumKeystore(""));
        Exception nullAddress = assertThrows(Exception.class, () -> new EthereumKeystore("{\"address\":null,\"crypto\":{},\"id\":\"1\",\"version\":3}"));
        // The class must be exactly `Exception`, not a subclass.
        assertEquals(Exception.class, nullAddress.getClass());
    }
}
