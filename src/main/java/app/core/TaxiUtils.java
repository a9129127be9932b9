/*
 * Shared helpers for notification channels and notifications, the allow-list check for web URLs,
 * starting the location service and encrypted storage of the session token. Notifications are
 * built through createBuilder, which picks the channel-aware builder on API 26 and up, and both
 * notification builders attach createContentIntent so tapping opens MainActivity. The token is
 * encrypted with an AES/GCM key that getOrCreateKey keeps in the Android keystore under a fixed
 * alias, creating it on first use. Values go to the "taxi_nativo" shared preferences, which the
 * dialog listeners also write.
 */
package app.core;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import com.ixlera.conductor.R;
import com.ixlera.conductor.nativo.MainActivity;
import com.ixlera.conductor.nativo.UbicacionService;

import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import java.io.File;
import java.net.URI;
import java.nio.charset.Charset;
import java.security.Key;
import java.security.KeyStore;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

public abstract class TaxiUtils {

    /**
     * Vibration timings in milliseconds, alternating off and on: no initial delay, then three 600
     * ms pulses separated by 250 ms gaps.
     */
    public static final long[] vibrationPattern = {0, 600, 250, 600, 250, 600};

    public static final PendingIntent createContentIntent(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Every call uses request code 0, so the system hands back the same PendingIntent each
        // time, updated in place and immutable.
        PendingIntent activity = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return activity;
    }

    public static final Notification buildNotification(Context context, String title, String text) {
        // Notifications go to the "avisos" channel. BigTextStyle lets long text expand, and
        // auto-cancel removes the notification once it is tapped.
        Notification.Builder builder = createBuilder(context, "avisos");
        builder.setSmallIcon(R.drawable.ic_stat_taxi);
        builder.setContentTitle(title);
        builder.setContentText(text);
        builder.setStyle(new Notification.BigTextStyle().bigText(text));
        builder.setAutoCancel(true);
        builder.setContentIntent(createContentIntent(context));
        Notification notification = builder.build();
        return notification;
    }

    public static final Notification.Builder createBuilder(Context context, String channelId) {
        if (Build.VERSION.SDK_INT >= 26) {
            // Channels exist only from API 26; older versions use the constructor without a
            // channel.
            return NotificationHelper.createChannelBuilder(context, channelId);
        }
        return new Notification.Builder(context);
    }

    public static final void createNotificationChannels(ContextWrapper contextWrapper) {
        if (Build.VERSION.SDK_INT < 26) {
            return;
        }
        // Registering an id that already exists keeps the user's settings for that channel, so
        // this method can run on every start.
        NotificationManager notificationManager = contextWrapper.getSystemService(NotificationManager.class);
        NotificationHelper.initChannels();
        NotificationChannel serviceChannel = NotificationHelper.createServiceChannel();
        NotificationHelper.setConnectionDescription(serviceChannel);
        NotificationHelper.disableBadge(serviceChannel);
        notificationManager.createNotificationChannel(serviceChannel);
        // A system default sound URI and the audio attributes are built once and attached only to
        // the race channel.
        Uri defaultUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_INSTANT)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();
        NotificationHelper.initChannels();
        NotificationChannel raceChannel = NotificationHelper.createRaceChannel();
        NotificationHelper.setRaceDescription(raceChannel);
        NotificationHelper.enableVibration(raceChannel);
        raceChannel.setVibrationPattern(vibrationPattern);
        raceChannel.setSound(defaultUri, audioAttributes);
        NotificationHelper.setLockscreenPublic(raceChannel);
        notificationManager.createNotificationChannel(raceChannel);
        NotificationHelper.initChannels();
        NotificationChannel noticesChannel = NotificationHelper.createNoticesChannel();
        NotificationHelper.setSessionDescription(noticesChannel);
        notificationManager.createNotificationChannel(noticesChannel);
    }

    // Only plain https URLs on the service host (default port, no user info) are trusted
    public static final boolean isAllowedUrl(String url) {
        // Null, blank or unparseable strings return false. For example, a URL on the right host is
        // still rejected if it uses plain http, port 8443 or a user-info part.
        if (url != null && !StringsKt.isBlank(url)) {
            try {
                URI uri = new URI(url);
                if ("https".equals(uri.getScheme()) && "taxi-conductor.example".equals(uri.getHost())
                        && (uri.getPort() == -1 || uri.getPort() == 443) && uri.getUserInfo() == null) {
                    return true;
                }
            } catch (Exception unused) {
            }
        }
        return false;
    }

    public static final void saveToken(Context context, String token, String base) {
        String encoded;
        // The base URL goes into the same editor as the token, so a single apply saves both.
        SharedPreferences.Editor editor = context.getApplicationContext().getSharedPreferences("taxi_nativo", Context.MODE_PRIVATE).edit().putString("base", base);
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The cipher creates the IV during init, and it is read back because decryption needs
            // the same IV.
            cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey());
            byte[] iv = cipher.getIV();
            Charset charset = Charsets.UTF_8;
            byte[] bytes = token.getBytes(charset);
            byte[] encrypted = cipher.doFinal(bytes);
            // Stored value is the IV followed by the ciphertext
            byte[] combined = Arrays.copyOf(iv, encrypted.length + iv.length);
            System.arraycopy(encrypted, 0, combined, iv.length, encrypted.length);
            encoded = Base64.encodeToString(combined, Base64.NO_WRAP);
        } catch (Exception unused) {
            // Any failure, including keystore errors rethrown by getOrCreateKey, lands here and
            // selects the plain-text branch below.
            encoded = null;
        }
        // Only one of "token_c" and "token" is kept; the other key is removed so an older value
        // under it is not read later.
        if (encoded != null) {
            editor.putString("token_c", encoded).remove("token");
        } else {
            editor.putString("token", token).remove("token_c");
        }
        editor.apply();
    }

    public static final void startLocationService(Context context) {
        // The action string tells UbicacionService what to do with this intent.
        Intent intentAction = new Intent(context, UbicacionService.class).setAction("com.example.conductor.nativo.INICIAR");
        // From API 26, a service that must keep running in the background is started with
        // startForegroundService.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationHelper.startService(context, intentAction);
        } else {
            context.startService(intentAction);
        }
    }

    public static final SecretKey getOrCreateKey() {
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            // load(null) must run before the AndroidKeyStore can be queried.
            keyStore.load(null);
            Key key = keyStore.getKey("taxi_token_v1", null);
            // A missing alias, or an entry that is not a secret key, leads to generating a new key
            // under the same alias.
            SecretKey secretKey = key instanceof SecretKey ? (SecretKey) key : null;
            if (secretKey != null) {
                return secretKey;
            }
            KeyGenerator keyGenerator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
            // The spec limits the key to GCM with no padding at 256 bits, matching the cipher
            // transformation in saveToken.
            keyGenerator.init(new KeyGenParameterSpec.Builder("taxi_token_v1",
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT).setBlockModes("GCM").setEncryptionPaddings("NoPadding").setKeySize(256).build());
            SecretKey generatedKey = keyGenerator.generateKey();
            return generatedKey;
        } catch (Throwable throwable) {
            // Checked keystore exceptions leave through rethrow without a throws clause, so
            // callers must catch Exception, as saveToken does.
            throw rethrow(throwable);
        }
    }

    public static final void notifySafely(Context context, int id, Notification notification) {
        try {
            NotificationManager systemService = context.getSystemService(NotificationManager.class);
            // notify can throw SecurityException, for example when the app lacks permission to
            // post notifications; the notification is then dropped without an error.
            systemService.notify(id, notification);
        } catch (SecurityException unused) {
        }
    }

    public static final Notification buildOngoingNotification(UbicacionService ubicacionService, String title) {
        // Request code 1 keeps this service PendingIntent apart from the content intent; it sends
        // the DESCONECTAR action to UbicacionService from the notification's button.
        PendingIntent service = PendingIntent.getService(ubicacionService, 1, new Intent(ubicacionService, UbicacionService.class).setAction("com.example.conductor.nativo.DESCONECTAR"),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder = createBuilder(ubicacionService, "servicio");
        builder.setSmallIcon(R.drawable.ic_stat_taxi);
        builder.setContentTitle(title);
        builder.setContentText("Toque para abrir la app");
        // Ongoing stops the user from swiping the notification away, and only-alert-once keeps
        // later updates from alerting again.
        builder.setOngoing(true);
        builder.setOnlyAlertOnce(true);
        builder.setContentIntent(createContentIntent(ubicacionService));
        Notification.Builder actionBuilder = builder.addAction(new Notification.Action.Builder(0, "Desconectar", service).build());
        if (Build.VERSION.SDK_INT >= 31) {
            ForegroundBehaviorHelper.setForegroundBehavior(actionBuilder);
        }
        Notification notification = actionBuilder.build();
        return notification;
    }

    public static final Uri buildFileUri(MainActivity mainActivity, File file) {
        // Only the file name goes into the path; the file's directory is not encoded in the URI.
        Uri uri = new Uri.Builder().scheme("content").authority(mainActivity.getPackageName() + ".archivos").appendPath(file.getName()).build();
        return uri;
    }

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original throwable propagates unchanged. The
        // RuntimeException return type only lets callers write throw rethrow(...).
        throw (T) thrown;
    }
}
