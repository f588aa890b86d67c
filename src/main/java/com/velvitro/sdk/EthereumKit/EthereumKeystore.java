/*
 * Holds a keystore's JSON text and the 0x-prefixed address read from it. Text from a file URI or
 * from a caller's string goes through parseFromJsonStr. That method parses it into a generic map
 * with Gson, checks for address, crypto, id and version keys regardless of case, and builds an
 * instance through the private two-argument constructor. The public constructor reuses that parse
 * and copies its fields, throwing instead of returning null when validation fails.
 */
package com.velvitro.sdk.EthereumKit;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.net.URI;
import java.util.Map;

/**
 * Ethereum keystore.
 */
public class EthereumKeystore {
    /**
     * Linear scan comparing upper-cased keys, so "Address" matches "ADDRESS".
     */
    private static boolean containsKeyIgnoreCase(String key, Map<String, Object> dict) {
        for (String keyName : dict.keySet()) {
            if (keyName.toUpperCase().equals(key.toUpperCase())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the value of the first key, in iteration order, that matches case-insensitively; it
     * returns null if none matches or if the stored value is itself null.
     */
    private static Object getValueIgnoreKeyCase(String key, Map<String, Object> dict) {
        for (String keyName : dict.keySet()) {
            if (keyName.toUpperCase().equals(key.toUpperCase())) {
                return dict.get(keyName);
            }
        }
        return null;
    }

    /**
     * Only the presence of keys is checked, not the types or contents of their values.
     */
    private static boolean isValidEthereumKeystore(Map<String, Object> map) {
        if (containsKeyIgnoreCase("address", map) && containsKeyIgnoreCase("CRYPTO", map) && containsKeyIgnoreCase("id", map) && containsKeyIgnoreCase("VERSION", map)) {
            return true;
        }

        return false;
    }

    private static String readStringFromUri(URI uri) throws IOException {
        StringBuilder stringBuilder = new StringBuilder();
        // new File(URI) accepts only absolute file: URIs and throws IllegalArgumentException
        // otherwise.
        File file = new File(uri);
        FileInputStream inputStream = new FileInputStream(file);
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        String line = reader.readLine();
        // Lines are appended without separators, which leaves JSON meaning unchanged because line
        // breaks are only whitespace between tokens.
        while (line != null) {
            stringBuilder.append(line);
            line = reader.readLine();
        }
        reader.close();
        return stringBuilder.toString();
    }

    /**
     * Returns null rather than throwing when the file holds JSON that fails the keystore checks.
     */
    public static EthereumKeystore loadFromUri(URI uri) throws IOException {
        String jsonStr = readStringFromUri(uri);
        return parseFromJsonStr(jsonStr);
    }

    private static EthereumKeystore parseFromJsonStr(String keystoreJSON) throws JsonSyntaxException {
        Gson gson = new Gson();
        Type mapType = new TypeToken<Map<String, Object>>(){}.getType();
        // Empty input yields null from Gson, and malformed JSON throws JsonSyntaxException.
        Map<String, Object> keystore = gson.fromJson(keystoreJSON, mapType);
        if (keystore != null && isValidEthereumKeystore(keystore)) {
            Object value = getValueIgnoreKeyCase("ADDRESS", keystore);
            String address = value != null ? value.toString() : null;
            if (address != null) {
                // Prepends 0x to the address as stored, so a stored value "ab12" becomes "0xab12".
                return new EthereumKeystore("0x" + address, keystoreJSON);
            }
            else {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Both constructors either assign these fields or throw.
     */
    private String address ="";
    private String keystoreStr = "";

    public String getAddress() {
        return address;
    }

    public String getKeystoreString() {
        return keystoreStr;
    }

    /**
     * Create keystore from its JSON string.
     *
     * @param keystoreJSON  the raw json string of the keystore.
     */
    public EthereumKeystore(String keystoreJSON) throws Exception {
        // Builds a temporary instance through the shared parser and copies its two fields, because
        // a constructor cannot return the parsed instance itself.
        EthereumKeystore keystore = parseFromJsonStr(keystoreJSON);
        if ( keystore != null) {
            address = keystore.getAddress();
            keystoreStr = keystore.getKeystoreString();
        } else {
            throw new Exception("Failed to create keystore, the keystoreJSON may not valid: $keystoreJSON");
        }
    }

    private EthereumKeystore(String address, String keystoreJSON) {
        this.address = address;
        this.keystoreStr = keystoreJSON;
    }
}
