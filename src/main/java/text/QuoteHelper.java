/*
 * Makes a URL safe inside a quoted HTML attribute: each occurrence of the quote is replaced by its
 * percent-encoding, so it can no longer end the attribute while the URL still leads to the same
 * place.
 */
package text;

import java.nio.charset.StandardCharsets;

public final class QuoteHelper {

    public static String sanitize(String value, String quote) {
        StringBuilder encoded = new StringBuilder();
        for (byte b : quote.getBytes(StandardCharsets.UTF_8)) {
            encoded.append(String.format("%%%02X", b & 0xff));
        }
        return value.replace(quote, encoded);
    }
}
