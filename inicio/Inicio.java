import android.content.Context;

import com.example.mistikamejorada.LoginActivity;
import com.squareup.picasso.PicassoProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import servidor.ServidorReemplazo;

/**
 * The start: the host's part and no more. With the server replacement running, it launches the
 * launcher, LoginActivity, under Robolectric and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Inicio {

    @Test
    public void iniciar() throws Exception {
        ServidorReemplazo.iniciar();
        Robolectric.setupContentProvider(PicassoProvider.class, "com.example.mistikamejorada.com.squareup.picasso");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        System.out.println("URL guardada: " + RuntimeEnvironment.getApplication()
                .getSharedPreferences("Url mistika", Context.MODE_PRIVATE).getString("URL", ""));
        System.out.println("Aviso: " + ShadowToast.getTextOfLatestToast());
        System.out.println("Pantalla cerrada: " + login.isFinishing());
    }
}
