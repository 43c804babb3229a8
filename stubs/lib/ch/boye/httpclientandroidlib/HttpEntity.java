/* Stand-in for the httpclientandroidlib library (not served by any registry here): only the members the app calls, doing real HTTP over HttpURLConnection. */
package ch.boye.httpclientandroidlib;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** A response body held in memory, so it can be read more than once. */
public class HttpEntity {
    private final byte[] body;

    public HttpEntity(byte[] body) {
        this.body = body;
    }

    public InputStream getContent() {
        return new ByteArrayInputStream(body);
    }

    public void writeTo(OutputStream out) throws IOException {
        out.write(body);
    }
}
