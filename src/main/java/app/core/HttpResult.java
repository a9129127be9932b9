/*
 * Status code and body of one HTTP exchange, produced by UbicacionService.request and read by
 * ActivityTask.
 */
package app.core;

public final class HttpResult {
    public final int status;
    public final String body;

    public HttpResult(int status, String body) {
        this.status = status;
        this.body = body;
    }
}
