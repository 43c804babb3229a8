/* Stand-in for the httpclientandroidlib library (not served by any registry here): only the members the app calls, doing real HTTP over HttpURLConnection. */
package ch.boye.httpclientandroidlib.client.methods;

public class HttpGet {
    private final String uri;

    public HttpGet(String uri) {
        this.uri = uri;
    }

    public String getURI() {
        return uri;
    }
}
