/* Stand-in for the httpclientandroidlib library (not served by any registry here): only the members the app calls, doing real HTTP over HttpURLConnection. */
package ch.boye.httpclientandroidlib;

public interface HttpStatus {
    int SC_OK = 200;
    int SC_REQUEST_TIMEOUT = 408;
}
