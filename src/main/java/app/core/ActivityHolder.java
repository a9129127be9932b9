/*
 * Holds one MainActivity reference in a final field set once at construction.
 */
package app.core;

import com.ixlera.conductor.nativo.MainActivity;

public final class ActivityHolder {

    public final MainActivity activity;

    public ActivityHolder(MainActivity mainActivity) {
        this.activity = mainActivity;
    }
}
