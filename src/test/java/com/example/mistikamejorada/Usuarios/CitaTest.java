/*
 * Drives the appointment flow under Robolectric: from the home container's tiles and line buttons
 * to a list screen, then into AgendarCitaActivity to pick a date, an hour and a reminder, pay, and
 * later cancel by code. Server state is read back through ServidorReemplazo.responder, using the
 * same script names the screen calls. The local alarma table is read through AdminSQLiteOpenHelper
 * to check the stored reminder. Helpers build the booking screen with emisor "ana", tap list rows,
 * and cut a screen off the server by rewriting its urlServer field. The alarm test seeds reminder
 * rows directly and fires the next scheduled AlarmManager operation to see which reminder becomes
 * a notification.
 */
package com.example.mistikamejorada.Usuarios;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.example.mistikamejorada.PruebaBase;
import com.example.mistikamejorada.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import servidor.ServidorReemplazo;

public class CitaTest extends PruebaBase {

    /**
     * Builds the row's view from the adapter and passes the row index as both position and id, so
     * the list's item click listener runs as it would on a real tap; the row must be below the
     * adapter's count.
     */
    private static void tocarFila(ListView lista, int fila) {
        lista.performItemClick(lista.getAdapter().getView(fila, null, lista), fila, fila);
    }

    /**
     * Reads each adapter item through toString, so lists are compared by their shown text; callers
     * wait for the adapter first because getAdapter() returns null until the screen sets it.
     */
    private static List<String> filas(ListView lista) {
        List<String> filas = new ArrayList<>();
        for (int i = 0; i < lista.getAdapter().getCount(); i++) {
            filas.add(lista.getAdapter().getItem(i).toString());
        }
        return filas;
    }

    /** From the list screen that the tap opened to the booking screen that its row opens. */
    private Intent elegirEnLaLista(Class<? extends android.app.Activity> pantalla, Intent abrir, int fila,
                                   List<String> esperadas) throws Exception {
        // The tap must have opened the expected screen, and that same intent is used to build it
        // so its extras reach the list.
        assertEquals(pantalla.getName(), abrir.getComponent().getClassName());
        android.app.Activity lista = Robolectric.buildActivity(pantalla, abrir).setup().get();
        ListView filasLista = lista.findViewById(R.id.lsvLista);
        // The rows are set after setup, so the adapter is awaited before its contents are
        // compared.
        esperar(() -> filasLista.getAdapter() != null);
        assertEquals(esperadas, filas(filasLista));
        tocarFila(filasLista, fila);
        Intent agendar = shadowOf(lista).getNextStartedActivity();
        assertEquals(AgendarCitaActivity.class.getName(), agendar.getComponent().getClassName());
        // The sender "ana" must be carried from the container through the list screen into the
        // booking intent.
        assertEquals("ana", agendar.getStringExtra("emisor"));
        return agendar;
    }

    @Test
    public void elegirUnEspecialistaAbreLaCitaConEl() throws Exception {
        ContenedorActivity contenedor = Robolectric.buildActivity(ContenedorActivity.class).setup().get();
        // Idling the main looper runs work posted during setup before the tile is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        contenedor.findViewById(R.id.civReiki).performClick();
        Intent agendar = elegirEnLaLista(MaestrosEspecialistasActivity.class,
                shadowOf(contenedor).getNextStartedActivity(), 1, List.of("luz", "mar"));
        assertEquals("mar", agendar.getStringExtra("receptor"));
        assertEquals("REIKI", agendar.getStringExtra("tema"));
    }

    @Test
    public void elegirUnaLineaAbreLaCitaConElAsesorDelSubtema() throws Exception {
        ContenedorActivity contenedor = Robolectric.buildActivity(ContenedorActivity.class).setup().get();
        contenedor.findViewById(R.id.bttLineas).performClick();
        // The Lines button swaps the fragment; idling commits that transaction so imbBoda exists
        // before it is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        contenedor.findViewById(R.id.imbBoda).performClick();
        Intent agendar = elegirEnLaLista(SubtemaLineaActivity.class,
                shadowOf(contenedor).getNextStartedActivity(), 0, List.of("Ritual de boda"));
        // The receiver is the subtopic's adviser "mar", not the row text, while the topic takes
        // the row text "Ritual de boda".
        assertEquals("mar", agendar.getStringExtra("receptor"));
        assertEquals("Ritual de boda", agendar.getStringExtra("tema"));
    }

    private AgendarCitaActivity agendar(String receptor, String tema) {
        // Opens the booking screen directly, skipping the list screens, with the same three extras
        // they pass to it.
        Intent intent = new Intent(app, AgendarCitaActivity.class)
                .putExtra("emisor", "ana").putExtra("receptor", receptor).putExtra("tema", tema);
        return Robolectric.buildActivity(AgendarCitaActivity.class, intent).setup().get();
    }

    private static void pasarUnSegundo() {
        // Advances the main looper's clock by one second, so work posted with a delay of up to a
        // second runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static String texto(AgendarCitaActivity cita, int id) {
        return ((TextView) cita.findViewById(id)).getText().toString();
    }

    /** The server can't be reached from this screen any more, as with no network. */
    private static void sinRed(AgendarCitaActivity cita) {
        // Rewrites the private field by reflection; it is called after the screen has loaded what
        // it needs, so only the next request fails.
        ReflectionHelpers.setField(cita, "urlServer", "http://sin-red.example/app1/");
    }

    private static final String SIN_CONEXION = "Error de conexión, intentelo más tarde";

    /**
     * Counts the rows of the alarma table, opening a helper on the same database name and version
     * that the app uses.
     */
    private static int alarmasGuardadas(Context app) {
        SQLiteDatabase bd = new AdminSQLiteOpenHelper(app, vars.bd, null, vars.version).getReadableDatabase();
        Cursor filas = bd.rawQuery("select count(*) from alarma", null);
        filas.moveToFirst();
        int cuantas = filas.getInt(0);
        filas.close();
        return cuantas;
    }

    @Test
    public void agendarUnaCitaLaGuardaConSuCodigoYSuAlarma() throws Exception {
        // The "&" in the topic checks that the topic reaches the server unchanged, as the JSON
        // asserted below shows.
        AgendarCitaActivity cita = agendar("luz", "Pareja & familia");
        cita.findViewById(R.id.bttAgregarCita).performClick();
        pasarUnSegundo();
        assertEquals(View.VISIBLE, cita.findViewById(R.id.lnlMostrarFecha).getVisibility());
        ListView fechas = cita.findViewById(R.id.lsvFecha);
        esperar(() -> fechas.getAdapter() != null);
        String dia = LocalDate.now().plusDays(2).toString();
        // The list must show exactly these two days in this order; both are computed from today,
        // so the test holds on any run date.
        assertEquals(List.of(dia, LocalDate.now().plusDays(5).toString()), filas(fechas));

        // With no date chosen, Next only shows a toast and stays on the date step.
        cita.findViewById(R.id.bttSiguiente).performClick();
        assertEquals("Seleccionar una fecha", ShadowToast.getTextOfLatestToast());

        // Another date tapped first: its booked hour (12:00 on day 5) must not hide the chosen date's.
        tocarFila(fechas, 1);
        // The real-time pause lets the hours request for row 1 come back before the looper is
        // idled, so its result is applied before row 0 is chosen.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        tocarFila(fechas, 0);
        long antes = System.nanoTime();
        cita.findViewById(R.id.bttSiguiente).performClick();
        // Next must return within one second, so loading the hours does not block the calling
        // thread.
        assertTrue(System.nanoTime() - antes < 1_000_000_000L);
        ListView horas = cita.findViewById(R.id.lsvHora);
        esperar(() -> horas.getAdapter() != null);
        // Row 0's slots include 12:00 - 13:00 even though day 5 has that hour booked.
        assertEquals(List.of("09:00 - 10:00", "12:00 - 13:00"), filas(horas));

        // With no hour chosen, the second Next only shows a toast.
        cita.findViewById(R.id.bttSiguiente2).performClick();
        assertEquals("Seleccionar horario!!!", ShadowToast.getTextOfLatestToast());

        tocarFila(horas, 0);
        cita.findViewById(R.id.bttAlerta).performClick();
        TimePickerDialog reloj = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // The reminder is set to 9:05; the positive button commits it, and idling runs the
        // dialog's listener.
        reloj.updateTime(9, 5);
        reloj.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        cita.findViewById(R.id.bttSiguiente2).performClick();
        assertEquals(View.VISIBLE, cita.findViewById(R.id.lnlMostrarDatosCita).getVisibility());
        assertEquals("luz", texto(cita, R.id.txvNombreAsesor));

        // Paying posts a notification whose text is the six-character booking code, which is then
        // used to query the server.
        cita.findViewById(R.id.bttPagar).performClick();
        NotificationManager notificaciones = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        esperar(() -> !shadowOf(notificaciones).getAllNotifications().isEmpty());
        String codigo = shadowOf(notificaciones).getAllNotifications().get(0).extras
                .getCharSequence(Notification.EXTRA_TEXT).toString();
        assertEquals(6, codigo.length());
        // The code must map to a valid appointment with adviser "luz" and the unchanged topic.
        esperar(() -> ServidorReemplazo.responder("obtenerDatosCita.php", Map.of("codigo", codigo))
                .contains("\"validar\":\"1\",\"idAsesor\":\"luz\",\"tema\":\"Pareja & familia\""));
        // The booked slot must now be in luz's booked hours for that day.
        assertTrue(ServidorReemplazo.responder("obtenerHorarioAgendado.php", Map.of("idAsesor", "luz", "fechaCita", dia))
                .contains("09:00 - 10:00"));

        SQLiteDatabase bd = new AdminSQLiteOpenHelper(app, vars.bd, null, vars.version).getReadableDatabase();
        Cursor alarma = bd.rawQuery("select encabezado, mensaje, fecha, hora from alarma", null);
        assertTrue(alarma.moveToFirst());
        // The alarm row stores the date as M-d-yyyy and the hour as H:m without padding: month 3,
        // day 7 gives "3-7-" plus the year, and 9:05 gives "9:5".
        String fecha = new SimpleDateFormat("M-d-yyyy").format(new SimpleDateFormat("yyyy-MM-dd").parse(dia));
        // encabezado holds the sender and mensaje holds the adviser.
        assertEquals(List.of("ana", "luz", fecha, "9:5"),
                List.of(alarma.getString(0), alarma.getString(1), alarma.getString(2), alarma.getString(3)));
        alarma.close();

        // Waits until the latest dialog is no longer the time picker, that is, the confirmation
        // alert, then presses its positive button.
        esperar(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof TimePickerDialog));
        pulsar(DialogInterface.BUTTON_POSITIVE);
        // getNextStartedActivity returns started intents in start order: first a VIEW intent, then
        // the container.
        assertEquals(Intent.ACTION_VIEW, shadowOf(cita).getNextStartedActivity().getAction());
        assertEquals(ContenedorActivity.class.getName(), shadowOf(cita).getNextStartedActivity().getComponent().getClassName());
        assertTrue(cita.isFinishing());
    }

    @Test
    public void agendarSinConexionNoDejaAvisoNiAlarma() throws Exception {
        // This test skips the reminder and cuts the network only after the dates and hours have
        // loaded.
        AgendarCitaActivity cita = agendar("luz", "REIKI");
        ListView fechas = cita.findViewById(R.id.lsvFecha);
        esperar(() -> fechas.getAdapter() != null);
        tocarFila(fechas, 0);
        cita.findViewById(R.id.bttSiguiente).performClick();
        ListView horas = cita.findViewById(R.id.lsvHora);
        esperar(() -> horas.getAdapter() != null);
        tocarFila(horas, 0);
        cita.findViewById(R.id.bttSiguiente2).performClick();
        // Only the pay request meets the unreachable server.
        sinRed(cita);
        cita.findViewById(R.id.bttPagar).performClick();
        esperar(() -> SIN_CONEXION.equals(ShadowToast.getTextOfLatestToast()));
        NotificationManager notificaciones = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // A failed payment posts no code notification and writes no alarma row.
        assertTrue(shadowOf(notificaciones).getAllNotifications().isEmpty());
        assertEquals(0, alarmasGuardadas(app));
    }

    @Test
    public void cancelarUnaCitaLaAnulaEnElServidor() throws Exception {
        AgendarCitaActivity cita = agendar("sol", "TAROTISTA");
        cita.findViewById(R.id.bttCancelarCita).performClick();
        pasarUnSegundo();
        assertEquals(View.VISIBLE, cita.findViewById(R.id.lnlCancelarCita).getVisibility());
        EditText codigo = cita.findViewById(R.id.edtCodigo);
        EditText motivo = cita.findViewById(R.id.edtMotivo);

        // With an empty code, Buscar and Anular show different toasts.
        cita.findViewById(R.id.bttBuscar).performClick();
        assertEquals("Ingresar código", ShadowToast.getTextOfLatestToast());
        cita.findViewById(R.id.bttAnularCita).performClick();
        assertEquals("Agrega un código", ShadowToast.getTextOfLatestToast());

        // An unknown code fails the lookup; cancelling it with a reason still gets "Este código no
        // existe".
        codigo.setText("nadie");
        cita.findViewById(R.id.bttBuscar).performClick();
        esperar(() -> "Código no válido".equals(ShadowToast.getTextOfLatestToast()));
        motivo.setText("No puedo asistir");
        cita.findViewById(R.id.bttAnularCita).performClick();
        assertEquals("Este código no existe", ShadowToast.getTextOfLatestToast());

        // A found code fills in the adviser and the hour, but an empty reason stops the cancel.
        codigo.setText("p7x3q9");
        motivo.setText("");
        cita.findViewById(R.id.bttBuscar).performClick();
        esperar(() -> texto(cita, R.id.txvNombreAsesorCancelar).equals("sol"));
        assertEquals("12:00 - 13:00", texto(cita, R.id.txvHoraCitaCancelar));
        cita.findViewById(R.id.bttAnularCita).performClick();
        assertEquals("Ingresar un motivo", ShadowToast.getTextOfLatestToast());

        // An unknown code looked up after a found one leaves nothing of the earlier appointment.
        codigo.setText("nadie");
        cita.findViewById(R.id.bttBuscar).performClick();
        esperar(() -> texto(cita, R.id.txvNombreAsesorCancelar).isEmpty());
        codigo.setText("p7x3q9");
        cita.findViewById(R.id.bttBuscar).performClick();
        esperar(() -> texto(cita, R.id.txvNombreAsesorCancelar).equals("sol"));

        motivo.setText("No puedo asistir");
        cita.findViewById(R.id.bttAnularCita).performClick();
        // The screen finishes as soon as the cancel is sent; the success toast comes after the
        // server replies.
        assertTrue(cita.isFinishing());
        esperar(() -> "Cita Eliminada Exitosamente!!!".equals(ShadowToast.getTextOfLatestToast()));
        // The server then reports the code as invalid, and the 12:00 slot three days ahead is free
        // again.
        assertEquals("[{\"validar\":\"0\"}]", ServidorReemplazo.responder("obtenerDatosCita.php", Map.of("codigo", "p7x3q9")));
        assertFalse(ServidorReemplazo.responder("obtenerHorarioAgendado.php",
                Map.of("idAsesor", "sol", "fechaCita", LocalDate.now().plusDays(3).toString())).contains("12:00 - 13:00"));

        // A second stored code is found while the network works; the cancel then fails with the
        // connection toast.
        AgendarCitaActivity otra = agendar("luz", "REIKI");
        otra.findViewById(R.id.bttCancelarCita).performClick();
        pasarUnSegundo();
        ((EditText) otra.findViewById(R.id.edtCodigo)).setText("k4m2p7");
        otra.findViewById(R.id.bttBuscar).performClick();
        esperar(() -> texto(otra, R.id.txvNombreAsesorCancelar).equals("luz"));
        sinRed(otra);
        ((EditText) otra.findViewById(R.id.edtMotivo)).setText("No puedo asistir");
        otra.findViewById(R.id.bttAnularCita).performClick();
        esperar(() -> SIN_CONEXION.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void laAlarmaAvisaDeLaCitaDeEsteMinuto() throws Exception {
        // A booking screen is opened first; the alarm fired below is whichever is scheduled next
        // by then.
        agendar("luz", "REIKI");
        Calendar ahora = Calendar.getInstance();
        SQLiteDatabase bd = new AdminSQLiteOpenHelper(app, vars.bd, null, vars.version).getWritableDatabase();
        // One row is due this minute and one two minutes later, both in the app's unpadded
        // M-d-yyyy and H:m format, so only the first should fire.
        for (int minutos : new int[]{0, 2}) {
            Calendar momento = (Calendar) ahora.clone();
            momento.add(Calendar.MINUTE, minutos);
            ContentValues fila = new ContentValues();
            fila.put("encabezado", "Cita a los " + minutos);
            fila.put("mensaje", "luz");
            fila.put("fecha", new SimpleDateFormat("M-d-yyyy").format(momento.getTime()));
            fila.put("hora", momento.get(Calendar.HOUR_OF_DAY) + ":" + momento.get(Calendar.MINUTE));
            bd.insert("alarma", null, fila);
        }

        // The booking's code, posted as AgendarCitaActivity posts it (id mNotifications, 1), must outlive the reminder.
        NotificationManager notificaciones = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        notificaciones.notify(1, new Notification.Builder(app, "Mi canal 01").setContentText("k4m2p7").build());

        AlarmManager alarmas = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Sends the PendingIntent of the next scheduled alarm, then idles the looper so its
        // receiver's work runs.
        shadowOf(alarmas).getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();

        List<Notification> avisos = shadowOf(notificaciones).getAllNotifications();
        // Two notifications are expected: the code kept under id 1 and the reminder due now; the
        // row two minutes ahead posts nothing.
        assertEquals(2, avisos.size());
        assertEquals("k4m2p7", shadowOf(notificaciones).getNotification(1).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The reminder's title is the row's encabezado.
        assertTrue(avisos.stream().anyMatch(aviso -> "Cita a los 0".equals(String.valueOf(aviso.extras.getCharSequence(Notification.EXTRA_TITLE)))));
    }
}
