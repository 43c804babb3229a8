/* Stand-in for the httpclientandroidlib library (not served by any registry here): only the members the app calls, doing real HTTP over HttpURLConnection. */
package ch.boye.httpclientandroidlib.impl.client;

import ch.boye.httpclientandroidlib.HttpEntity;
import ch.boye.httpclientandroidlib.HttpResponse;
import ch.boye.httpclientandroidlib.StatusLine;
import ch.boye.httpclientandroidlib.client.ClientProtocolException;
import ch.boye.httpclientandroidlib.client.HttpClient;
import ch.boye.httpclientandroidlib.client.methods.HttpGet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

/** Asks for gzip or deflate and hands on the decoded body. */
public class ContentEncodingHttpClient implements HttpClient {

    /**
     * Unlike the library, which hands back a streamed entity from the open connection, this stub
     * reads the whole body into memory and disconnects before returning.
     */
    public HttpResponse execute(HttpGet request) throws IOException {
        HttpURLConnection conn;
        try {
            conn = (HttpURLConnection) new URL(request.getURI()).openConnection();
        } catch (IllegalArgumentException e) {
            throw new ClientProtocolException(e.getMessage());
        }
        conn.setRequestProperty("Accept-Encoding", "gzip, deflate");
        try {
            int status = conn.getResponseCode();
            InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (in != null) {
                String encoding = conn.getContentEncoding();
                if ("gzip".equalsIgnoreCase(encoding)) {
                    in = new GZIPInputStream(in);
                } else if ("deflate".equalsIgnoreCase(encoding)) {
                    in = new InflaterInputStream(in);
                }
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    body.write(buffer, 0, n);
                }
                in.close();
            }
            return new HttpResponse(new StatusLine(status), new HttpEntity(body.toByteArray()));
        } finally {
            conn.disconnect();
        }
    }
}
