/*
 * A single dialog click handler whose behaviour is fixed by the action code given at construction.
 * Code 0 opens the battery optimisation settings, 1 records that the battery prompt should not be
 * shown again, and any other code asks for background location.
 */
package app.core;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.ixlera.conductor.nativo.MainActivity;

public final class PermissionClickListener implements DialogInterface.OnClickListener {

    public final int action;

    public final MainActivity activity;

    public PermissionClickListener(MainActivity mainActivity, int i) {
        this.action = i;
        this.activity = mainActivity;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (this.action) {
            case 0: {
                MainActivity mainActivity = this.activity;
                try {
                    // Some devices have no activity for this settings action, so startActivity
                    // throws and the app's own settings page is opened instead.
                    mainActivity.startActivity(new Intent("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS"));
                    return;
                } catch (Exception unused) {
                    mainActivity.abrirAjustesApp();
                    return;
                }
            }
            case 1: {
                // The flag is stored in the shared "taxi_nativo" preferences, which other
                // listeners also write; apply saves it asynchronously.
                this.activity.getApplicationContext().getSharedPreferences("taxi_nativo", Context.MODE_PRIVATE).edit().putBoolean("bateria_no_mostrar", true).apply();
                return;
            }
            default: {
                String[] strArr = {"android.permission.ACCESS_BACKGROUND_LOCATION"};
                // Request code 11 lets MainActivity match the permission result to this request.
                this.activity.requestPermissions(strArr, 11);
                return;
            }
        }
    }
}
