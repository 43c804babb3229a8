/* Stand-in for the httpclientandroidlib library (not served by any registry here): only the members the app calls, doing real HTTP over HttpURLConnection. */
package ch.boye.httpclientandroidlib;

public class HttpResponse {
    private final StatusLine statusLine;
    private final HttpEntity entity;

    public HttpResponse(StatusLine statusLine, HttpEntity entity) {
        this.statusLine = statusLine;
        this.entity = entity;
    }

    public StatusLine getStatusLine() {
        return statusLine;
    }

    public HttpEntity getEntity() {
        return entity;
    }
}
