/* Stand-in for the httpclientandroidlib library (not served by any registry here): only the members the app calls, doing real HTTP over HttpURLConnection. */
package ch.boye.httpclientandroidlib.client;

import java.io.IOException;

public class ClientProtocolException extends IOException {
    public ClientProtocolException(String message) {
        super(message);
    }
}
