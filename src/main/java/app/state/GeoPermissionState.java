/*
 * A session token parked in MainActivity.pendingGeo while fine location is asked for; the grant
 * (code 10) saves it and starts the location service.
 */
package app.state;

public final class GeoPermissionState {
    public final String value;

    public GeoPermissionState(String token) {
        this.value = token;
    }
}
