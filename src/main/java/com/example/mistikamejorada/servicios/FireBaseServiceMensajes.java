/*
 * Receives Firebase data messages, shows a notification and rebroadcasts the payload inside the
 * app when the message is addressed to the current user. onMessageReceived reads the payload
 * fields and compares the "receptor" field against the user id saved in the "Datos Usuario"
 * preferences under "emisor". When they match, showNotification posts a notification that opens
 * MensajesActivity, and Mensaje sends the same data as a local broadcast for any screen already
 * listening. Messages for other users are dropped without feedback.
 */
package com.example.mistikamejorada.servicios;

import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.example.mistikamejorada.R;
import com.example.mistikamejorada.Usuarios.MensajesActivity;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class FireBaseServiceMensajes extends FirebaseMessagingService {
    private NotificationCompat.Builder mBuilder;
    /**
     * Id of the notification channel registered on Android 8.0+ and used by the builder there.
     */
    private String chaneldId = "Mi canal 01";
    private String grupoId = "grupo_id_101";
    CharSequence grupoName = "Channel Name";
    private SharedPreferences prefs;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        String mensaje = remoteMessage.getData().get("mensaje");
        String hora = remoteMessage.getData().get("hora");
        String cabezera = remoteMessage.getData().get("cabezera");
        String cuerpo = remoteMessage.getData().get("cuerpo");
        String receptor = remoteMessage.getData().get("receptor");
        String emisorPHP = remoteMessage.getData().get("emisor");
        String tema = remoteMessage.getData().get("tema");
        // Boolean.valueOf(String) is true only for "true" in any case, so a missing or other value
        // gives false.
        Boolean Error = Boolean.valueOf(remoteMessage.getData().get("ErrorEnvio"));
        String url = remoteMessage.getData().get("urlApp");

        prefs = getSharedPreferences("Datos Usuario", Context.MODE_PRIVATE);
        String emisor = prefs.getString("emisor", "");

        // A null or different receptor fails equals, so nothing is shown or broadcast.
        if (emisor.equals(receptor)) {
            // The stored user id goes in the emisor parameter and the payload's sender in the
            // receptor parameter, so MensajesActivity gets them under those extra keys.
            showNotification(cabezera, cuerpo, mensaje, hora, emisor, tema, emisorPHP, url);
            Mensaje(mensaje, hora, emisorPHP, tema, Error, url);
        }

    }

    /**
     * Only receivers registered with LocalBroadcastManager for action "MENSAJE" get this; note the
     * sender travels under "emisor_PHP" here.
     */
    private void Mensaje(String mensaje, String hora, String emisorPHP, String tema, Boolean Error, String url) {
        Intent i = new Intent("MENSAJE");
        i.putExtra("mensaje", mensaje);
        i.putExtra("hora", hora);
        i.putExtra("emisor_PHP", emisorPHP);
        i.putExtra("tema", tema);
        i.putExtra("Error", Error);
        i.putExtra("url", url);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(i);
    }

    public void showNotification(String cabezera, String cuerpo, String mensaje, String hora, String emisor, String tema, String receptor, String url) {
        Intent i = new Intent(this, MensajesActivity.class);
        i.putExtra("mensaje", mensaje);
        i.putExtra("hora", hora);
        i.putExtra("emisor", emisor);
        i.putExtra("tema", tema);
        i.putExtra("receptor", receptor);
        i.putExtra("url", url);
        // FLAG_ONE_SHOT lets the pending intent be sent only once.
        PendingIntent intentHija = PendingIntent.getActivity(this, 0, i, PendingIntent.FLAG_ONE_SHOT);

        NotificationManager mNotification = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Pre-8.0 builder with no channel; on 8.0+ it is replaced below.
        mBuilder = new NotificationCompat.Builder(getApplicationContext(), (String) null);

        // Notification channels and groups exist only from Android 8.0, so sound and importance
        // are set on the channel there and on the builder otherwise.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "Ofertas";
            Uri sount = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            AudioAttributes attributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build();
            String description = "Comunicacion de ofertas a usuarios";
            int importance = NotificationManager.IMPORTANCE_HIGH;

            // Creating an existing channel again updates only its name and description;
            // importance, sound and vibration keep their first values.
            final NotificationChannel mChannel = new NotificationChannel(chaneldId, name, importance);
            mChannel.setDescription(description);
            mChannel.enableLights(true);
            // Pattern means wait 100 ms, then vibrate 100 ms.
            mChannel.setVibrationPattern(new long[]{100, 100});
            mChannel.setSound(sount, attributes);
            mNotification.createNotificationChannelGroup(new NotificationChannelGroup(grupoId, grupoName));
            mNotification.createNotificationChannel(mChannel);

            mBuilder = new NotificationCompat.Builder(getApplicationContext(), chaneldId)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(cabezera + "\n")
                    .setContentText(mensaje)
                    .setAutoCancel(true);

        } else {
            Uri sount = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            mBuilder.setAutoCancel(true);
            mBuilder.setContentTitle(cabezera);
            mBuilder.setContentText(cuerpo + "\n" + tema);
            mBuilder.setSound(sount);
            mBuilder.setSmallIcon(R.mipmap.ic_launcher);
            mBuilder.setTicker(cuerpo);
        }

        mBuilder.setContentIntent(intentHija);
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The fixed id 1 makes each new message replace the previous notification instead of
        // stacking.
        notificationManager.notify(1, mBuilder.build());
    }
}
