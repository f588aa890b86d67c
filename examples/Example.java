/*
 * Walks a caller through every operator job in order, each step feeding the next: generate a
 * keystore, write it to a temporary file and load it back, verify the right and a wrong password,
 * sign a message, then change the password and verify the new one. Results come back through
 * callbacks, and `main` reads them right after each call, so it relies on each callback having run
 * before the call returns.
 */
import com.velvitro.sdk.EthereumKit.EthereumCreator;
import com.velvitro.sdk.EthereumKit.EthereumKeystore;
import com.velvitro.sdk.EthereumKit.EthereumOperator;

import java.io.File;
import java.nio.file.Files;

/**
 * Goes through every job once as a caller would.
 * Usage: Example PASSWORD CONTRACT_ADDRESS MESSAGE
 */
public class Example {
    public static void main(String[] args) throws Exception {
        // Fewer than three arguments ends here with an ArrayIndexOutOfBoundsException.
        String password = args[0];
        String contractAddr = args[1];
        String message = args[2];
        EthereumOperator operator = EthereumCreator.createOperator();
        // A lambda can only capture effectively final locals, so this one-slot array is how the
        // callbacks hand a keystore back to `main`.
        EthereumKeystore[] result = new EthereumKeystore[1];

        operator.generateKeystore(password, (keystore, error) -> {
            System.out.println("generate: " + (error == null ? keystore.getAddress() : error.getMessage()));
            result[0] = keystore;
        });
        // Without a generated keystore none of the later steps can run, so the program exits with
        // status 1.
        if (result[0] == null) {
            System.exit(1);
        }

        // Round-tripping through a file exercises `loadFromUri`, and every later step uses the
        // loaded copy rather than the generated one.
        File file = File.createTempFile("keystore", ".json");
        file.deleteOnExit();
        Files.writeString(file.toPath(), result[0].getKeystoreString());
        EthereumKeystore loaded = EthereumKeystore.loadFromUri(file.toURI());
        System.out.println("load: " + loaded.getAddress() + " from " + file);

        operator.verifyPwd(password, loaded, (isValid, error) -> System.out.println("verify password: " + isValid));
        // Appending "-wrong" always yields a different password, so this line is expected to print
        // false.
        operator.verifyPwd(password + "-wrong", loaded, (isValid, error) -> System.out.println("verify wrong password: " + isValid));
        operator.signMessage(contractAddr, loaded, password, message, (signature, error) -> System.out.println("sign: " + (error == null ? signature : error.getMessage())));

        String newPassword = password + "-new";
        // The callback overwrites `result[0]`, so the check below tests whatever `changePwd`
        // handed back.
        operator.changePwd(loaded, password, newPassword, (keystore, error) -> {
            System.out.println("change password: " + (error == null ? keystore.getAddress() : error.getMessage()));
            result[0] = keystore;
        });
        if (result[0] != null) {
            operator.verifyPwd(newPassword, result[0], (isValid, error) -> System.out.println("verify new password: " + isValid));
        }
    }
}
