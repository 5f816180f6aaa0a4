package app.network.db;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public final class JavaUtils {

    private JavaUtils() {
    }

    /**
     * Request text made readable for the monitor: percent-escapes (form bodies, query values) are
     * decoded as UTF-8, so "name=%E5%BC%A0" is stored as "name=张". Text that is not validly
     * escaped is returned unchanged.
     */
    public static String decodeString(String originStr) {
        if (originStr == null) {
            return "";
        }
        try {
            return URLDecoder.decode(originStr, "UTF-8");
        } catch (IllegalArgumentException | UnsupportedEncodingException e) {
            return originStr;
        }
    }
}
