/* Stand-in for the httpclientandroidlib library (not served by any registry here): only the members the app calls, doing real HTTP over HttpURLConnection. */
package ch.boye.httpclientandroidlib;

public class StatusLine {
    private final int statusCode;

    public StatusLine(int statusCode) {
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
