/*
 * Registers a new user. onCreate prefills the name and password from intent extras and reads the
 * server URL. The button checks the three fields in order, then registrarUsuario posts them as
 * form parameters. respuestaRegistro reads the JSON success flag and shows either a dialog whose
 * Ok closes the screen or a toast saying the user exists.
 */
package com.example.mistikamejorada.Usuarios;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.example.mistikamejorada.R;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

public class RegistroActivity extends AppCompatActivity {

    private EditText edtNombre, edtCorreo, edtContrasena;
    private Button bttRegistrar;
    private AsyncHttpClient cliente;
    private String urlServer = "";
    private SharedPreferences prefsUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registro);

        cliente = new AsyncHttpClient();
        prefsUrl = getSharedPreferences("Url mistika", Context.MODE_PRIVATE);
        // Read once at creation, so a URL stored later is not seen until the activity is created
        // again.
        urlServer = prefsUrl.getString("URL", "");

        edtNombre = findViewById(R.id.edtNombreR);
        edtCorreo = findViewById(R.id.edtCorreoR);
        edtContrasena = findViewById(R.id.edtContrasenaR);
        bttRegistrar = findViewById(R.id.bttRegistrarR);

        // A missing extra gives null, which TextView shows as an empty field.
        edtNombre.setText(getIntent().getStringExtra("nombre"));
        edtContrasena.setText(getIntent().getStringExtra("contrasena"));

        bttRegistrar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks stop at the first empty field, so only one error shows at a time. Text is
                // not trimmed here, so a field of spaces passes.
                if (TextUtils.isEmpty(edtNombre.getText().toString())) {
                    edtNombre.setError("Vacio");
                } else if (TextUtils.isEmpty(edtCorreo.getText().toString())) {
                    edtCorreo.setError("Vacio");
                } else if (TextUtils.isEmpty(edtContrasena.getText().toString())) {
                    edtContrasena.setError("Vacio");
                } else {
                    registrarUsuario();
                }
            }
        });
    }

    private void registrarUsuario() {
        RequestParams parametros = new RequestParams();
        parametros.put("idAlias", edtNombre.getText().toString());
        parametros.put("correo", edtCorreo.getText().toString());
        parametros.put("contrasena", edtContrasena.getText().toString());

        cliente.post(urlServer + "app/registrarUsuario.php", parametros, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // Any success code other than 200 gets the same connection toast as a network
                // failure.
                if (statusCode == 200) {
                    respuestaRegistro(new String(responseBody));
                } else {
                    Toast.makeText(RegistroActivity.this, "Revisar Conexión a internet", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Toast.makeText(RegistroActivity.this, "Revisar Conexión a internet", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void respuestaRegistro(String respuesta) {
        try {
            // A body that is not JSON, or that lacks success, is caught below and shows nothing to
            // the user.
            if (new JSONObject(respuesta).getBoolean("success")) {
                // Ok is the dialog's only button and calls finish, returning to the previous
                // screen. Dismissing the dialog with Back leaves this screen open.
                new AlertDialog.Builder(this)
                        .setMessage("Validar su registro en su correo para poder acceder a nuestra aplicación")
                        .setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                finish();
                            }
                        })
                        .create()
                        .show();
            } else {
                Toast.makeText(this, "El usuario ya existe", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            // Only the stack trace is printed; the user sees no message.
            e.printStackTrace();
        }
    }
}
