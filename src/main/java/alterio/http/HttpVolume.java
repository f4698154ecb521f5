/*
 * Builds the three signing headers for each account-server request: a random nonce, the current
 * Unix time in seconds, and a SHA-1 hex signature over nonce, timestamp and the configured key.
 * HttpHelperByUser calls getHttpParameter once per request and sends the values as nonce,
 * signature and timestamp headers.
 */
package alterio.http;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

/**
 * Signing values for requests to the account server and for firmware downloads the server hands
 * out: a fresh nonce, the signature and the timestamp. The signature is the SHA-1 hex of
 * nonce + timestamp + key, the key being the setting {@link #SIGN_KEY_SETTING} (empty by default).
 */
public class HttpVolume {
    /**
     * Read on every call, so a changed key signs the next request.
     */
    public static final String SIGN_KEY_SETTING = "bms.account.signKey";

    /** Returns {nonce, signature, timestamp}. */
    public static String[] getHttpParameter() {
        // A random UUID without its four dashes gives 32 hex characters.
        String nonce = UUID.randomUUID().toString().replace("-", "");
        // Whole seconds, not milliseconds.
        String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
        // Order is nonce, then timestamp, then key, with no separators.
        String signature = sha1(nonce + timestamp + System.getProperty(SIGN_KEY_SETTING, ""));
        return new String[]{nonce, signature, timestamp};
    }

    private static String sha1(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            // A 20-byte digest gives 40 lowercase hex characters; masking with 0xff keeps negative
            // bytes to two digits.
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException | java.io.UnsupportedEncodingException e) {
            // SHA-1 and UTF-8 are required on every Java platform, so this is not expected in
            // practice; it is rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }
}
