/*
 * Drives the user's chat flows end to end against ServidorReemplazo. cita registers an appointment
 * and optionally sets its payment, chats opens ContenedorActivity on the chats tab, and
 * ingresarCodigo answers the code dialog. The tests cover each payment outcome of a code, a stored
 * paid code, listing chats and marking them read, downloading a conversation, sending a message, a
 * finished appointment, push notifications and viewing a message image. Responses arrive on other
 * threads, so each step polls with esperar instead of idling the looper once.
 */
package com.example.mistikamejorada.Usuarios;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.example.mistikamejorada.PruebaBase;
import com.example.mistikamejorada.R;
import com.example.mistikamejorada.servicios.FireBaseServiceMensajes;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;

import servidor.ServidorReemplazo;

public class ChatsTest extends PruebaBase {

    /**
     * Registers appointment codigo for ana with adviser luz on REIKI through ServidorReemplazo.
     * When pago is not null it is stored as that code's payment state; null leaves the code
     * without one, which the app treats as unpaid.
     */
    private static void cita(String codigo, String pago) {
        ServidorReemplazo.responder("registrarCita.php", Map.of("codigo", codigo, "idAlias", "ana", "idAsesor", "luz",
                "tema", "REIKI", "fechaCita", "2000-01-01", "horaCita", "09:00 - 10:00", "fechaCitaRealizada", "hoy"));
        if (pago != null) {
            ServidorReemplazo.fijarPago(codigo, pago);
        }
    }

    /**
     * The activity shows the specialists tab first, so the chats button is tapped and the looper
     * idled to commit the fragment and let it start its requests.
     */
    private ContenedorActivity chats() {
        ContenedorActivity contenedor = Robolectric.buildActivity(ContenedorActivity.class).setup().get();
        contenedor.findViewById(R.id.bttChats).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return contenedor;
    }

    /**
     * Expects the chats tab to open with the code dialog. It types the code into the dialog's
     * EditText and taps the positive button.
     */
    private ContenedorActivity ingresarCodigo(String codigo) {
        ContenedorActivity contenedor = chats();
        AlertDialog dialogo = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Ingrese el código de cita", shadowOf(dialogo).getMessage().toString());
        ((EditText) shadowOf(dialogo).getView()).setText(codigo);
        pulsar(DialogInterface.BUTTON_POSITIVE);
        return contenedor;
    }

    @Test
    public void ingresarUnCodigoRespondeSegunSuPago() throws Exception {
        // Four codes in one test: no payment, payment "2", unknown and PAGADO. Each outcome is
        // read from the latest toast, so the expected text must differ from one step to the next.
        cita("pend01", null);
        ingresarCodigo("pend01");
        esperar(() -> "Realiza tu pago para poder acceder a tu chat".equals(ShadowToast.getTextOfLatestToast()));
        cita("usado1", "2");
        ingresarCodigo("usado1");
        esperar(() -> "Este código ya se ha utilizado".equals(ShadowToast.getTextOfLatestToast()));
        ingresarCodigo("noexiste");
        esperar(() -> "Este código no existe".equals(ShadowToast.getTextOfLatestToast()));

        cita("pagad1", "PAGADO");
        ContenedorActivity contenedor = ingresarCodigo("pagad1");
        // The chat starts only after the server answers, so the test polls for a started activity
        // that names a component.
        esperar(() -> shadowOf(contenedor).peekNextStartedActivity().getComponent() != null);
        Intent chat = shadowOf(contenedor).getNextStartedActivity();
        assertEquals(MensajesActivity.class.getName(), chat.getComponent().getClassName());
        // Comparing two maps checks all four extras at once. A missing extra makes Map.of throw on
        // its null value, which also fails the test.
        assertEquals(Map.of("emisor", "ana", "receptor", "luz", "tema", "REIKI", "codigo", "pagad1"),
                Map.of("emisor", chat.getStringExtra("emisor"), "receptor", chat.getStringExtra("receptor"),
                        "tema", chat.getStringExtra("tema"), "codigo", chat.getStringExtra("codigo")));
    }

    @Test
    public void unCodigoPagadoGuardadoAbreSuChatYSeConserva() throws Exception {
        cita("guard1", "PAGADO");
        // Storing the code under CodigoAcceso/codigoConsulta before opening the tab makes the tab
        // open that chat without asking for a code.
        app.getSharedPreferences("CodigoAcceso", Context.MODE_PRIVATE).edit().putString("codigoConsulta", "guard1").commit();
        ContenedorActivity contenedor = chats();
        esperar(() -> shadowOf(contenedor).peekNextStartedActivity() != null
                && shadowOf(contenedor).peekNextStartedActivity().getComponent() != null);
        assertEquals("guard1", shadowOf(contenedor).getNextStartedActivity().getStringExtra("codigo"));
        // The stored code must still be there after the chat opens.
        assertEquals("guard1", app.getSharedPreferences("CodigoAcceso", Context.MODE_PRIVATE).getString("codigoConsulta", ""));
    }

    private RecyclerView listaDeChats(ContenedorActivity contenedor) throws Exception {
        RecyclerView lista = contenedor.findViewById(R.id.chatsRecyclerView);
        // Polls until the adapter reports exactly one chat; any other count keeps waiting until
        // esperar gives up.
        esperar(() -> lista.getAdapter().getItemCount() == 1);
        return lista;
    }

    @Test
    public void misChatsSeListanYAlTocarSeMarcanLeidos() throws Exception {
        ContenedorActivity contenedor = chats();
        RecyclerView lista = listaDeChats(contenedor);
        // fila lays out the list first, since row views do not exist before a layout pass.
        assertEquals("luz", ((TextView) fila(lista, 0).findViewById(R.id.txvNombreChat)).getText().toString());
        assertEquals("Bienvenida, te envío una imagen",
                ((TextView) fila(lista, 0).findViewById(R.id.txvUltimoMensajeChat)).getText().toString());
        fila(lista, 0).findViewById(R.id.cardViewChats).performClick();
        Intent chat = shadowOf(contenedor).getNextStartedActivity();
        assertEquals(MensajesActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("ana", chat.getStringExtra("emisor"));
        // Marking the chat read happens on the server, so the test polls ana's chat list until
        // contestado reads "1".
        esperar(() -> ServidorReemplazo.responder("obtenerChatUsuario.php", Map.of("idReceptor", "ana"))
                .contains("\"contestado\":\"1\""));
    }

    @Test
    public void descargarUnaConversacionEscribeSuArchivo() throws Exception {
        RecyclerView lista = listaDeChats(chats());
        // A long press opens an options dialog, and item 0 is the download.
        fila(lista, 0).findViewById(R.id.cardViewChats).performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        File carpeta = Environment.getExternalStorageDirectory();
        esperar(() -> {
            // Only .txt files in external storage count, and the wait needs exactly one,
            // containing luz's line.
            File[] archivos = carpeta.listFiles((d, nombre) -> nombre.endsWith(".txt"));
            return archivos != null && archivos.length == 1
                    && Files.readString(archivos[0].toPath()).contains(".- luz: Bienvenida, te envío una imagen\n");
        });
        String conversacion = Files.readString(carpeta.listFiles((d, nombre) -> nombre.endsWith(".txt"))[0].toPath());
        // Each line reads time, " .- ", sender, ": ", text; the first line is ana's opening
        // message.
        assertTrue(conversacion.startsWith("2026-12-01 10:00:00 .- ana: Hola, quisiera una sesión\n"));
    }

    /**
     * Opens MensajesActivity directly with the four extras; codigo may be null for a chat with no
     * appointment code.
     */
    private MensajesActivity mensajes(String emisor, String receptor, String tema, String codigo) {
        Intent intent = new Intent(app, MensajesActivity.class).putExtra("emisor", emisor).putExtra("receptor", receptor)
                .putExtra("tema", tema).putExtra("codigo", codigo);
        return Robolectric.buildActivity(MensajesActivity.class, intent).setup().get();
    }

    /**
     * Waits for at least cuantos rows, so messages already on the server count toward the total.
     */
    private static RecyclerView conMensajes(MensajesActivity chat, int cuantos) throws Exception {
        RecyclerView lista = chat.findViewById(R.id.rvMensajes);
        esperar(() -> lista.getAdapter().getItemCount() >= cuantos);
        return lista;
    }

    @Test
    public void chatearConCodigoPagadoEnviaYSinPagoSeTermina() throws Exception {
        cita("chat01", "PAGADO");
        MensajesActivity chat = mensajes("ana", "luz", "REIKI", "chat01");
        conMensajes(chat, 2);
        EditText texto = chat.findViewById(R.id.edtMensaje);
        // Typed in pieces: the apostrophe, & and * are dropped as they arrive, so "H" + "'" + "ola
        // l&u*z" ends as "Hola luz".
        texto.append("H");
        texto.append("'");
        texto.append("ola l&u*z");
        assertEquals("Hola luz", texto.getText().toString());
        // The send button may start disabled, so the test waits for it before clicking.
        esperar(() -> chat.findViewById(R.id.bttEnviar).isEnabled());
        chat.findViewById(R.id.bttEnviar).performClick();
        RecyclerView lista = conMensajes(chat, 3);
        // Row 2 is the new message, and a sent message is aligned to the parent's right edge.
        RelativeLayout.LayoutParams lado = (RelativeLayout.LayoutParams) fila(lista, 2).findViewById(R.id.cvMensaje).getLayoutParams();
        assertEquals(RelativeLayout.TRUE, lado.getRules()[RelativeLayout.ALIGN_PARENT_RIGHT]);
        // The server must now hold "Hola luz" in the ana, luz, REIKI conversation.
        esperar(() -> ServidorReemplazo.responder("obtenerMensaje.php",
                Map.of("idEmisor", "ana", "idReceptor", "luz", "tema", "REIKI")).contains("\"mensaje\":\"Hola luz\""));

        // An unpaid code must end the chat with a "Cita terminada" dialog and a disabled send
        // button.
        cita("chat02", null);
        MensajesActivity terminado = mensajes("ana", "luz", "REIKI", "chat02");
        esperar(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Cita terminada", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertFalse(terminado.findViewById(R.id.bttEnviar).isEnabled());
    }

    /**
     * Builds a push the way the messaging service receives it, with every field as a data string;
     * hora joins the time and the date with a comma.
     */
    private static RemoteMessage push(String receptor) {
        Bundle datos = new Bundle();
        datos.putString("receptor", receptor);
        datos.putString("emisor", "sol");
        datos.putString("tema", "TAROTISTA");
        datos.putString("mensaje", "Tu cita está lista");
        datos.putString("hora", "10:30,2026-12-17");
        datos.putString("cabezera", "Nuevo mensaje");
        datos.putString("cuerpo", "sol");
        return new RemoteMessage(datos);
    }

    @Test
    public void recibirUnMensajeLoNotificaYLoMuestraEnElChatAbierto() throws Exception {
        // With beto as the stored user, only pushes addressed to beto should notify.
        app.getSharedPreferences("Datos Usuario", Context.MODE_PRIVATE).edit().putString("emisor", "beto").commit();
        // Seeds one message from sol, so the chat opens with a first row to wait for.
        ServidorReemplazo.responder("enviarMensaje.php", Map.of("emisor", "sol", "receptor", "beto",
                "tema", "TAROTISTA", "mensaje", "Primer mensaje", "urlApp", ""));
        MensajesActivity chat = mensajes("beto", "sol", "TAROTISTA", null);
        conMensajes(chat, 1);
        NotificationManager notificaciones = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        FireBaseServiceMensajes servicio = Robolectric.setupService(FireBaseServiceMensajes.class);

        // A push for another receptor must post no notification.
        servicio.onMessageReceived(push("otro"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(notificaciones).getAllNotifications().isEmpty());

        servicio.onMessageReceived(push("beto"));
        assertEquals(1, shadowOf(notificaciones).getAllNotifications().size());
        // The notification's content intent must reopen the chat with sol as receptor.
        Intent abre = shadowOf(shadowOf(notificaciones).getAllNotifications().get(0).contentIntent).getSavedIntent();
        assertEquals(MensajesActivity.class.getName(), abre.getComponent().getClassName());
        assertEquals("sol", abre.getStringExtra("receptor"));
        // The new message shows without the main thread being held up for it.
        RecyclerView lista = chat.findViewById(R.id.rvMensajes);
        // mayorEspera keeps the longest single idle step, in nanoseconds, for the check below.
        long mayorEspera = 0;
        // Up to 200 rounds, each a 100 ms looper idle and a 50 ms sleep, wait for the second row.
        for (int i = 0; i < 200 && lista.getAdapter().getItemCount() < 2; i++) {
            long antes = System.nanoTime();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            mayorEspera = Math.max(mayorEspera, System.nanoTime() - antes);
            Thread.sleep(50);
        }
        // 1_000_000_000 ns is one second: no idle step may have held the main thread that long.
        assertTrue(mayorEspera < 1_000_000_000L);
        assertEquals("Tu cita está lista",
                ((TextView) fila(lista, 1).findViewById(R.id.mensajeMensaje)).getText().toString());
    }

    @Test
    public void verLaImagenDeUnMensajeLaCargaDelServidor() throws Exception {
        MensajesActivity chat = mensajes("ana", "luz", "REIKI", null);
        RecyclerView lista = conMensajes(chat, 2);
        // Row 0 has no image, so its image view must be hidden.
        assertEquals(View.GONE, fila(lista, 0).findViewById(R.id.mensajeFotoAsesor).getVisibility());
        fila(lista, 1).findViewById(R.id.mensajeFotoAsesor).performClick();
        Intent ver = shadowOf(chat).getNextStartedActivity();
        assertEquals("http://chat-server.example/mistika.space1/app/foto_asesor.png", ver.getStringExtra("urlImagenServer"));
        // Starts the image screen with the very intent the tap produced, so the URL under test is
        // the one that gets loaded.
        mostrarImagen imagen = Robolectric.buildActivity(mostrarImagen.class, ver).setup().get();
        ImageView vista = imagen.findViewById(R.id.imgMostrar);
        esperar(() -> vista.getDrawable() != null);
        // The loaded drawable must be 64 pixels wide, and no toast may have appeared along the
        // way.
        assertEquals(64, vista.getDrawable().getIntrinsicWidth());
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}
