package com.example.mistikamejorada;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.PicassoProvider;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.Callable;

import servidor.ServidorReemplazo;

/**
 * What every job test starts from: the server replacement running, and the preferences that
 * LoginActivity writes ("Url mistika"/URL, "Datos Usuario"/emisor) in place.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PruebaBase {

    protected Application app;

    @BeforeClass
    public static void iniciarServidor() throws Exception {
        ServidorReemplazo.iniciar();
    }

    @Before
    public void preferencias() {
        app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(PicassoProvider.class, "com.example.mistikamejorada.com.squareup.picasso");
        app.getSharedPreferences("Url mistika", Context.MODE_PRIVATE).edit().putString("URL", LoginActivity.urlServer).commit();
        app.getSharedPreferences("Datos Usuario", Context.MODE_PRIVATE).edit().putString("emisor", "ana").commit();
    }

    /** Taps a button of the latest dialog and lets the main looper run what it posts. */
    protected static void pulsar(int boton) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(boton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The row view at that position, once the list is laid out. */
    protected static View fila(RecyclerView lista, int posicion) {
        lista.measure(0, 0);
        lista.layout(0, 0, 480, 2000);
        return lista.getChildAt(posicion);
    }

    /** Runs the main looper until the condition holds, while the app's requests come back. */
    protected static void esperar(Callable<Boolean> condicion) throws Exception {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condicion.call()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("la condición no se cumplió a tiempo");
    }
}
