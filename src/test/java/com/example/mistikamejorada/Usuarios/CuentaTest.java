/*
 * Covers account screens: registration through RegistroActivity, and password recovery from
 * RecuperarContrasenaCorreoActivity into ActualizarContrasenaActivity. Each helper fills the
 * fields, presses the action button and returns the screen, so tests can read field errors,
 * dialogs or toasts. Stored results are checked with ServidorReemplazo.responder on
 * ingresarUsuario.php, whose success and validar fields tell how a login with the given
 * credentials is answered.
 */
package com.example.mistikamejorada.Usuarios;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import com.example.mistikamejorada.LoginActivity;
import com.example.mistikamejorada.PruebaBase;
import com.example.mistikamejorada.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import servidor.ServidorReemplazo;

public class CuentaTest extends PruebaBase {

    /**
     * Name and password arrive as extras and only the mail is typed; the form is submitted right
     * away, so callers read the outcome.
     */
    private RegistroActivity registro(String nombre, String correo) {
        Intent intent = new Intent(app, RegistroActivity.class).putExtra("nombre", nombre).putExtra("contrasena", "nuevo123");
        RegistroActivity registro = Robolectric.buildActivity(RegistroActivity.class, intent).setup().get();
        ((EditText) registro.findViewById(R.id.edtCorreoR)).setText(correo);
        registro.findViewById(R.id.bttRegistrarR).performClick();
        return registro;
    }

    @Test
    public void registrarGuardaElUsuarioYNoLoRepite() throws Exception {
        final RegistroActivity registro = registro("nuevo", "nuevo@correo.example");
        esperar(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialogo = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Validar su registro en su correo para poder acceder a nuestra aplicación",
                shadowOf(dialogo).getMessage().toString());
        // Closing the dialog finishes the screen; a login with the new credentials then answers
        // success 2 with validar 0.
        pulsar(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(registro.isFinishing());
        assertEquals("{\"success\":\"2\",\"validar\":\"0\"}", ServidorReemplazo.responder("ingresarUsuario.php",
                Map.of("idAlias", "nuevo", "contrasena", "nuevo123")));

        // The same name with a different mail is rejected as an existing user.
        registro("nuevo", "otro@correo.example");
        esperar(() -> "El usuario ya existe".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void registrarConUnCampoVacioLoRechaza() {
        RegistroActivity registro = registro("nuevo2", "");
        // An empty mail sets a field error and no dialog appears, so no request was answered.
        assertEquals("Vacio", ((EditText) registro.findViewById(R.id.edtCorreoR)).getError().toString());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    /**
     * Walks both screens: the mail screen's started intent builds the update screen, where both
     * passwords are typed and submitted.
     */
    private ActualizarContrasenaActivity actualizar(String correo, String contrasena1, String contrasena2) {
        RecuperarContrasenaCorreoActivity recuperar = Robolectric.buildActivity(RecuperarContrasenaCorreoActivity.class).setup().get();
        ((EditText) recuperar.findViewById(R.id.edtCorreoRC)).setText(correo);
        recuperar.findViewById(R.id.bttSiguienteRC).performClick();
        Intent siguiente = shadowOf(recuperar).getNextStartedActivity();
        ActualizarContrasenaActivity actualizar = Robolectric.buildActivity(ActualizarContrasenaActivity.class, siguiente).setup().get();
        ((EditText) actualizar.findViewById(R.id.edtContrasena1AC)).setText(contrasena1);
        ((EditText) actualizar.findViewById(R.id.edtContrasena2AC)).setText(contrasena2);
        actualizar.findViewById(R.id.bttActualizarAC).performClick();
        return actualizar;
    }

    /**
     * Reads the message of the latest alert dialog, where the update screen reports its checks.
     */
    private static String mensajeDelDialogo() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void recuperarLaContrasenaGuardaLaNueva() throws Exception {
        ActualizarContrasenaActivity actualizar = actualizar("sol@correo.example", "nueva99", "nueva99");
        esperar(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Su contraseña se ha actualizado exitosamente!!!", mensajeDelDialogo());
        pulsar(DialogInterface.BUTTON_POSITIVE);
        assertEquals(LoginActivity.class.getName(), shadowOf(actualizar).getNextStartedActivity().getComponent().getClassName());
        // The new password then logs in with success 1 and validar 1.
        assertEquals("{\"success\":\"1\",\"validar\":\"1\"}", ServidorReemplazo.responder("ingresarUsuario.php",
                Map.of("idAlias", "sol", "contrasena", "nueva99")));
    }

    @Test
    public void recuperarLaContrasenaRechazaLoQueNoSirve() throws Exception {
        RecuperarContrasenaCorreoActivity recuperar = Robolectric.buildActivity(RecuperarContrasenaCorreoActivity.class).setup().get();
        // An empty mail sets a field error and starts no next screen.
        recuperar.findViewById(R.id.bttSiguienteRC).performClick();
        assertEquals("Vacio", ((EditText) recuperar.findViewById(R.id.edtCorreoRC)).getError().toString());
        assertNull(shadowOf(recuperar).getNextStartedActivity());

        // The checks are tested in order: empty, mismatch, then length, where "abc" has 3
        // characters against a minimum of 4.
        actualizar("ana@correo.example", "", "");
        assertEquals("Ingrese una contraseña!!!", mensajeDelDialogo());
        actualizar("ana@correo.example", "abcd", "abce");
        assertEquals("Las contraseñas no coinciden!!!", mensajeDelDialogo());
        actualizar("ana@correo.example", "abc", "abc");
        assertEquals("La contraseña debe contener al menos 4 caracteres!!!", mensajeDelDialogo());

        // An unknown mail passes the local checks but the server step ends in the connection
        // toast; the back button then closes the screen.
        ActualizarContrasenaActivity actualizar = actualizar("nadie@correo.example", "abcd", "abcd");
        esperar(() -> "Error de conexión".equals(ShadowToast.getTextOfLatestToast()));
        actualizar.findViewById(R.id.bttAtras3AC).performClick();
        assertTrue(actualizar.isFinishing());
    }
}
