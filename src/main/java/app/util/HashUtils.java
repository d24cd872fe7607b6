package app.util;

import java.security.MessageDigest;

import org.json.JSONObject;

public abstract class HashUtils {

    /**
     * Exactly one of error or hash ends up set. toString gives JSON, and org.json omits the keys
     * whose value is null.
     */
    public static class HashResult {
        private String error = null;
        private String hash = null;
        private String algorithm = null;
        private String format = null;
        public HashResult(String a, String f) {
            algorithm = a;
            format = f;
        }
        public final String getHash() { return hash; }
        public final void setError(String e) { error = e; }
        public final void setHash(String h) { hash = h; }
        @Override
        public String toString() {
            String ret = null;
            JSONObject json = new JSONObject();
            try {
                json.put("error", error);
                json.put("hash", hash);
                json.put("algorithm", algorithm);
                json.put("format", format);
                ret = json.toString();
            } catch (Throwable ex) {
                TraceLog.recordExceptionDetail("hs/HashUtils", "JSON error: " + ex, ex, false);
                ret = "{}";
            }
            return ret;
        }
    }

    private static String hex(byte[] array) {
        StringBuilder sb = new StringBuilder();
        for (byte b : array) {
            // Adding 0x100 forces three hex digits, and substring drops the first, which keeps a
            // leading zero. Byte 0x0a gives "10a", which becomes "0a".
            sb.append(Integer.toString((b & 0xff) + 0x100, 16).substring(1));
        }
        return sb.toString();
    }

    private static boolean isNullOrEmpty(String s) {
        if (s == null) { return true; }
        if (s.isEmpty()) { return true; }
        return false;
    }

    public static HashResult computeHash(final String message, final String algorithm, final String format) {
        HashResult ret = new HashResult(algorithm, format);

        // The checks run in this order, and the first one that fails returns with the hash still
        // null.
        if (isNullOrEmpty(message)) {
            ret.setError("Input string is null or empty");
            return ret;
        }
        if (isNullOrEmpty(algorithm)) {
            ret.setError("Algorithm is empty");
            return ret;
        }
        if (isNullOrEmpty(format)) {
            ret.setError("Format is empty");
            return ret;
        }

        // The format is checked only after digesting, so a bad algorithm is reported even when the
        // format is also bad.
        try {
            MessageDigest algo = MessageDigest.getInstance(algorithm);
            algo.update(message.getBytes("UTF-8"));
            byte[] rawHash = algo.digest();
            if ("hex".equals(format)) {
                ret.setHash(hex(rawHash));
            } else if ("base64".equals(format)) {
                ret.setHash(android.util.Base64.encodeToString(rawHash, android.util.Base64.NO_WRAP));
            }
            else {
                String err = "Invalid hash format specified: " + format;
                ret.setError(err);
                TraceLog.recordError("hs/HashUtils", err);
            }
        } catch (Throwable ex) {
            String err = "Invalid hash algorithm specified: " + algorithm;
            ret.setError(err);
            TraceLog.recordExceptionDetail("hs/HashUtils", err, ex, false);
        }
        return ret;
    }

    public static String computeHashJson(final String message, final String algorithm, final String format) {
        return computeHash(message, algorithm, format).toString();
    }

    /**
     * Returns null on any error. The reason is only visible through computeHash or
     * computeHashJson.
     */
    public static String computeHashValue(final String message, final String algorithm, final String format) {
        return computeHash(message, algorithm, format).getHash();
    }

}
