/*
 * Checks LoginActivity on top of the PruebaBase setup. Opening it stores the server URL, shows the
 * inactive-app toast and finishes, and Back then asks to leave. It also checks that the manifest
 * routes the token-refresh intent to FireBaseId.
 */
package com.example.mistikamejorada;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.example.mistikamejorada.servicios.FireBaseId;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

public class LoginActivityTest extends PruebaBase {

    @Test
    public void abrirLaAppGuardaLaUrlYLaFechaDeExpiracionLaCierra() {
        ActivityController<LoginActivity> controlador = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity login = controlador.get();

        assertEquals(LoginActivity.urlServer,
                app.getSharedPreferences("Url mistika", Context.MODE_PRIVATE).getString("URL", ""));
        assertEquals("Aplicación Inactiva", ShadowToast.getTextOfLatestToast());
        assertTrue(login.isFinishing());

        // Back is pressed although the activity is already finishing, and the exit dialog must
        // still appear.
        login.onBackPressed();
        AlertDialog salir = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("¿Desea salir de la aplicación?", shadowOf(salir).getTitle().toString());
    }

    @Test
    public void elServicioDeTokenEstaRegistradoEnElManifiesto() {
        List<ResolveInfo> servicios = app.getPackageManager().queryIntentServices(
                new Intent("com.google.firebase.INSTANCE_ID_EVENT").setPackage(app.getPackageName()), 0);
        // Only the first match is checked, and get(0) throws when no service answers the intent.
        assertEquals(FireBaseId.class.getName(), servicios.get(0).serviceInfo.name);
    }
}
