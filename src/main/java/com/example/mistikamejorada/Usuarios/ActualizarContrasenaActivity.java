/*
 * Lets a user set a new password. On a button tap the two fields are checked locally, and a value
 * that passes is POSTed with the user's email to the server; the JSON reply decides whether to go
 * back to the login screen. The email comes from the launching Intent's "correoUsuario" extra, and
 * the server base comes from the "URL" entry of the "Url mistika" preferences, both read in
 * onCreate before any request can be sent. The click handler stores the accepted value in
 * contrasenaNueva, verificarContraseñaNueva sends it, and respuestaNuevaContraseña parses the
 * answer and, on success, shows a dialog whose Ok leads to intentLogin.
 */
package com.example.mistikamejorada.Usuarios;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.example.mistikamejorada.LoginActivity;
import com.example.mistikamejorada.R;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

public class ActualizarContrasenaActivity extends AppCompatActivity {

    private EditText edtContrasena1, edtContrasena2;
    private Button bttAtras, bttActualizar;

    //Objetos
    private AsyncHttpClient cliente;

    //local
    private String contrasena1 = "", contrasena2 = "", contrasenaNueva = "";
    /**
     * Filled in onCreate from preferences; with the empty default the request URL is only the
     * relative path.
     */
    private String urlServer = "";

    private String correoUsuario = "";
    private SharedPreferences prefsUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_actualizar_contrasena);

        Intent i = getIntent();
        // Null when the launching Intent carries no such extra.
        correoUsuario = i.getStringExtra("correoUsuario");
        cliente = new AsyncHttpClient();

        //Obtener los valores por medio de su ID
        edtContrasena1 = findViewById(R.id.edtContrasena1AC);
        edtContrasena2 = findViewById(R.id.edtContrasena2AC);
        bttAtras = findViewById(R.id.bttAtras3AC);
        bttActualizar = findViewById(R.id.bttActualizarAC);

        prefsUrl = getSharedPreferences("Url mistika", Context.MODE_PRIVATE);
        urlServer = prefsUrl.getString("URL", "");

        bttAtras.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        bttActualizar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both fields are re-read on every tap, so the stored strings always match the
                // latest entry.
                contrasena1 = edtContrasena1.getText().toString();
                contrasena2 = edtContrasena2.getText().toString();

                // Checks run in order: both empty, then equal, then at least 4 characters. One
                // empty field makes the two differ, so it gets the mismatch message. For example,
                // "abc" twice passes equality but fails the length check, while "abcd" twice is
                // sent.
                if (contrasena1.equals("") && contrasena2.equals("")) {
                    AlertDialog.Builder builder = new AlertDialog.Builder
                            (ActualizarContrasenaActivity.this);
                    builder.setMessage("Ingrese una contraseña!!!")
                            .setNegativeButton("Reintentar", null).create()
                            .show();

                } else if (contrasena1.equals(contrasena2)) {

                    if (contrasena1.length() >= 4 && contrasena2.length() >= 4) {
                        // Kept in a field because verificarContraseñaNueva takes no arguments and
                        // reads it from there.
                        contrasenaNueva = contrasena1;
                        verificarContraseñaNueva();
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder
                                (ActualizarContrasenaActivity.this);
                        builder.setMessage("La contraseña debe contener al menos 4 caracteres!!!")
                                .setNegativeButton("Reintentar", null).create()
                                .show();
                    }
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder
                            (ActualizarContrasenaActivity.this);
                    builder.setMessage("Las contraseñas no coinciden!!!")
                            .setNegativeButton("Reintentar", null).create()
                            .show();
                }
            }
        });

    }

    private void verificarContraseñaNueva() {
        // La ñ del nombre se codifica porque la url de un POST se envía tal cual
        String url = urlServer + "app/" + Uri.encode("actualizarContraseña.php");
        // Los parametros van codificados en el cuerpo de la petición, no en la url
        RequestParams parametros = new RequestParams();
        parametros.put("correo", correoUsuario);
        parametros.put("contrasena", contrasenaNueva);

        // AsyncHttpClient sends the POST off the main thread and by default posts these callbacks
        // back to the thread that made the handler, here the UI thread, so they may show toasts
        // and dialogs directly.
        cliente.post(url, parametros, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // onSuccess is reached for any 2xx code, so this else catches 2xx replies other
                // than 200.
                if (statusCode == 200) {
                    // The body bytes are decoded with the platform default charset.
                    respuestaNuevaContraseña(new String(responseBody));
                } else {
                    Toast.makeText(ActualizarContrasenaActivity.this,
                            "Revisar Conexión a internet", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Toast.makeText(ActualizarContrasenaActivity.this,
                        "Revisar Conexión a internet", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Expects a JSON object with a boolean "success". A missing key, a non-boolean value or a
     * non-JSON body throws into the catch, which shows the same toast as a false success.
     */
    private void respuestaNuevaContraseña(String respuesta) {
        try {
            JSONObject jsonObject = new JSONObject(respuesta);
            Boolean success = jsonObject.getBoolean("success");

            if (success) {
                // Only the Ok button moves on to login; closing the dialog any other way leaves
                // the user on this screen.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage("Su contraseña se ha actualizado exitosamente!!!");
                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        intentLogin();
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
            } else {
                Toast.makeText(this, "Error de conexión", Toast.LENGTH_SHORT).show();
            }

        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "Error de conexión", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * finish removes this screen, so Back from the login screen does not return here.
     */
    private void intentLogin() {
        Intent enviarLogin = new Intent(this, LoginActivity.class);
        startActivity(enviarLogin);
        finish();
    }

}
