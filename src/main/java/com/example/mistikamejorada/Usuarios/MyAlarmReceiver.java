package com.example.mistikamejorada.Usuarios;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.example.mistikamejorada.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Fired by the repeating alarm of AgendarCitaActivity. Posts a reminder for each alarma row whose
 * date and time are now, written as AgendarCitaActivity stores them: fecha "M-d-yyyy" and hora
 * "H:m", unpadded.
 */
public class MyAlarmReceiver extends BroadcastReceiver {

    private String chaneldId = "Mi canal 01";

    @Override
    public void onReceive(Context context, Intent intent) {
        Calendar ahora = Calendar.getInstance();
        String fecha = new SimpleDateFormat("M-d-yyyy").format(ahora.getTime());
        String hora = ahora.get(Calendar.HOUR_OF_DAY) + ":" + ahora.get(Calendar.MINUTE);

        AdminSQLiteOpenHelper admin = new AdminSQLiteOpenHelper(context, vars.bd, null, vars.version);
        SQLiteDatabase bd = admin.getReadableDatabase();
        Cursor fila = bd.rawQuery("select id, encabezado, mensaje from alarma where fecha = ? and hora = ?",
                new String[]{fecha, hora});

        NotificationManager mNotification = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel(chaneldId, "Recordatorios", NotificationManager.IMPORTANCE_HIGH);
            mChannel.setDescription("Recordatorio de citas");
            mNotification.createNotificationChannel(mChannel);
        }
        while (fila.moveToNext()) {
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, chaneldId)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(fila.getString(1))
                    .setContentText(fila.getString(2))
                    .setAutoCancel(true);
            // Under a tag of its own, so a reminder never replaces the booking's code notification.
            mNotification.notify("recordatorio", fila.getInt(0), mBuilder.build());
        }
        fila.close();
        bd.close();
    }
}
