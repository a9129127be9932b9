/*
 * Handles clicks on the background location prompt. Action 0 opens the app settings, and any other
 * action stores a refusal flag. Both then move on to the battery prompt, passing along the flag
 * given at construction, so the two prompts are shown one after the other.
 */
package app.core;

import android.content.Context;
import android.content.DialogInterface;

import com.ixlera.conductor.nativo.MainActivity;

public final class BackgroundClickListener implements DialogInterface.OnClickListener {

    public final int action;

    public final MainActivity activity;

    public final boolean batteryPromptFlag;

    public BackgroundClickListener(MainActivity mainActivity, boolean z, int i) {
        this.action = i;
        this.activity = mainActivity;
        this.batteryPromptFlag = z;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (this.action) {
            case 0: {
                MainActivity mainActivity = this.activity;
                mainActivity.abrirAjustesApp();
                mainActivity.showBatteryPrompt(this.batteryPromptFlag);
                return;
            }
            default: {
                MainActivity mainActivity2 = this.activity;
                // "bg_rechazado" records the refusal in the shared "taxi_nativo" preferences,
                // where the prompt logic can read it on later runs.
                mainActivity2.getApplicationContext().getSharedPreferences("taxi_nativo", Context.MODE_PRIVATE).edit().putBoolean("bg_rechazado", true).apply();
                mainActivity2.showBatteryPrompt(this.batteryPromptFlag);
                return;
            }
        }
    }
}
