/*
 * Checks the home containers: which fragment each bottom button shows in the user's
 * ContenedorActivity, the menu's store and logout options, and the adviser's Contenedor2Activity
 * layout. Logout is followed across two container instances: the first starts an intent carrying
 * the extra salir, and a second instance built from that intent clears the user's preferences and
 * opens login in a new task.
 */
package com.example.mistikamejorada.Usuarios;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.FragmentManager;

import com.example.mistikamejorada.Asesores.Contenedor2Activity;
import com.example.mistikamejorada.LoginActivity;
import com.example.mistikamejorada.PruebaBase;
import com.example.mistikamejorada.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Map;

import servidor.ServidorReemplazo;

public class ContenedorTest extends PruebaBase {

    private ContenedorActivity contenedor;

    /**
     * Idles the looper so pending fragment transactions commit, then returns the class of the
     * fragment in R.id.contenedor; this throws if no fragment is there.
     */
    private Class<?> fragmentoMostrado() {
        shadowOf(Looper.getMainLooper()).idle();
        return contenedor.getSupportFragmentManager().findFragmentById(R.id.contenedor).getClass();
    }

    /** Opens the menu and taps its option at that row. */
    private void opcionDelMenu(int fila) {
        // Each call builds a new container and stores it in the field, so later asserts read the
        // latest instance.
        contenedor = Robolectric.buildActivity(ContenedorActivity.class).setup().get();
        contenedor.findViewById(R.id.bttMenu).performClick();
        // Called for its idle, so the menu's option list exists before a row is taken from it.
        fragmentoMostrado();
        fila(contenedor.findViewById(R.id.rcvOpciones), fila).performClick();
    }

    @Test
    public void inicioDelUsuarioMuestraCadaFragmento() {
        contenedor = Robolectric.buildActivity(ContenedorActivity.class).setup().get();
        // The specialists fragment is the one shown at start.
        assertEquals(EspecialistasFragment.class, fragmentoMostrado());
        contenedor.findViewById(R.id.bttChats).performClick();
        assertEquals(ChatsFragment.class, fragmentoMostrado());
        contenedor.findViewById(R.id.bttLineas).performClick();
        assertEquals(LineasBienestarFragment.class, fragmentoMostrado());
        contenedor.findViewById(R.id.bttMenu).performClick();
        assertEquals(MenuFragment.class, fragmentoMostrado());
        contenedor.findViewById(R.id.bttEspecialistas).performClick();
        assertEquals(EspecialistasFragment.class, fragmentoMostrado());
    }

    @Test
    public void cerrarSesionBorraElTokenYElUsuario() throws Exception {
        // Registers a token for ana so the logout can be seen removing it.
        ServidorReemplazo.responder("tokenInsertarActualizar.php", Map.of("id", "ana", "token", "t-ana"));
        // Row 1 is logout, confirmed with the positive button.
        opcionDelMenu(1);
        pulsar(DialogInterface.BUTTON_POSITIVE);
        Intent salir = shadowOf(contenedor).getNextStartedActivity();
        assertEquals("Salir", salir.getStringExtra("salir"));
        esperar(() -> ServidorReemplazo.token("ana") == null);

        // The salir intent relaunches the container, and that second instance carries out the
        // logout.
        ContenedorActivity cierre = Robolectric.buildActivity(ContenedorActivity.class, salir).setup().get();
        assertTrue(app.getSharedPreferences("Datos Usuario", Context.MODE_PRIVATE).getAll().isEmpty());
        Intent login = shadowOf(cierre).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // Masks the flags so only these two are compared and any others are ignored.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
                login.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        assertTrue(cierre.isFinishing());
    }

    @Test
    public void tiendaAbreLaPaginaDeLaTienda() {
        // Row 0 opens the store page as a VIEW intent.
        opcionDelMenu(0);
        Intent tienda = shadowOf(contenedor).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tienda.getAction());
        assertEquals("http://tienda.example/tienda.php", tienda.getDataString());
    }

    @Test
    public void inicioDelAsesorMuestraChatsYMenu() {
        Contenedor2Activity asesor = Robolectric.buildActivity(Contenedor2Activity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        FragmentManager fragmentos = asesor.getSupportFragmentManager();
        assertTrue(fragmentos.findFragmentById(R.id.contenedorChats) instanceof ChatsFragment);
        assertTrue(fragmentos.findFragmentById(R.id.contenedorMenu) instanceof MenuFragment);
        // The adviser layout holds separate chat and menu containers and has no single contenedor
        // view.
        assertNull(asesor.findViewById(R.id.contenedor));
    }
}
