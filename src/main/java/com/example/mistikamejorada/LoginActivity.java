/*
 * Drives the login screen: on creation it stores the server base URL, restores saved credentials
 * and closes the activity once today reaches the fixed expiry date. Otherwise a stored user with
 * the remember flag is logged in automatically, and the login button checks the fields, saves
 * preferences, uploads the push token and posts the credentials. The reply's success and validar
 * codes choose the user container, the advisor container or an error dialog. The fields nombre and
 * contrasena are shared state read by every request, so they must be set before validarLogin or
 * SubirToken runs.
 */
package com.example.mistikamejorada;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.example.mistikamejorada.Asesores.Contenedor2Activity;
import com.example.mistikamejorada.Usuarios.ContenedorActivity;
import com.example.mistikamejorada.Usuarios.RecuperarContrasenaCorreoActivity;
import com.example.mistikamejorada.Usuarios.RegistroActivity;
import com.google.firebase.iid.FirebaseInstanceId;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

    private EditText edtNombre, edtContrasena;

    private Switch swtSesionIniciada;

    private TextView txvRegistrar;

    private Button bttInicio;

    private ProgressDialog progressDialog;

    private SharedPreferences prefs;

    private SharedPreferences prefUrl;

    private RequestQueue mRequest;

    private VolleyRP volley;

    private AsyncHttpClient cliente;

    /**
     * Shared by the request methods; recordar holds "s" when the saved preferences ask for
     * automatic login.
     */
    private String nombre = "", contrasena = "", token = "", recordar="";

    /**
     * Both formatters use day precision, so today's date is formatted and parsed back to midnight
     * and the expiry comparison ignores the time of day.
     */
    private final SimpleDateFormat sdfWatchTime = new SimpleDateFormat("yyyy-MM-dd");
    private String strFecha;


    private SimpleDateFormat formatoDelTexto = new SimpleDateFormat("yyyy-MM-dd");
    private Date fechaExp=null, date1 = null;
    /**
     * Expiry date in yyyy-MM-dd form; from this day on the activity closes itself instead of
     * showing the login form.
     */
    private String fechaExpe = "2021-06-30";

    /**
     * Endpoint paths such as app/ingresarUsuario.php are appended to this base, and it is also
     * written to the "Url mistika" preferences under "URL".
     */
    public static final String urlServer = "http://servidor.example/app1/";

    private TextView txvOlvideContrasena;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        volley = VolleyRP.getInstance(this);

        mRequest = volley.getRequestQueue();

        cliente = new AsyncHttpClient();

        progressDialog = new ProgressDialog(this);

        // Two preference files: "Datos Usuario" holds the login data, "Url mistika" only the
        // server URL.
        prefs = getSharedPreferences("Datos Usuario", MODE_PRIVATE);
        prefUrl = getSharedPreferences("Url mistika", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefUrl.edit();
        editor.putString("URL", urlServer);
        editor.apply();
        editor.commit();

        // Views must be bound before setCredenciales fills them and before the listeners below are
        // attached.
        cargarControles();

        // Example: at 15:00 on 2021-06-30, strFecha is "2021-06-30", date1 parses to midnight of
        // that day and equals fechaExp, so the comparison below gives 0.
        strFecha = sdfWatchTime.format(new Date());

        try {
            fechaExp = formatoDelTexto.parse(fechaExpe);
            date1 = formatoDelTexto.parse(strFecha);

        } catch (ParseException ex) {
            ex.printStackTrace();
        }

        setCredenciales();


        int compa = date1.compareTo(fechaExp);

        Log.e("Vistaaaaaaaaa     ", date1 + "    " + fechaExp) ;

        // A result of 0 or more means today is the expiry day or later; the activity finishes and
        // no listeners are attached.
        if ( compa > 0 || compa == 0){

            Toast.makeText(getApplicationContext(), "Aplicación Inactiva", Toast.LENGTH_LONG).show();

            LoginActivity.this.finish();

        }else{

            // A stored user name saves the preferences again and tries an automatic login, which
            // only sends a request when recordar is "s".
            if (!getUsuario().equals("")) {

                guardarPreferencias(nombre, contrasena);

                IniciarAutomaticamente();
            }

            txvOlvideContrasena.setPaintFlags(txvOlvideContrasena.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

            txvOlvideContrasena.setText("¿Olvidó su contraseña?");


            bttInicio.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // Values are read at click time, so edits after setCredenciales filled the
                    // fields are used.
                    nombre = edtNombre.getText().toString();
                    contrasena = edtContrasena.getText().toString();

                    // Checks run in order and only the first failing one shows an error; a
                    // 16-character name or a 3-character password is rejected, a 4-character
                    // password passes.
                    if (TextUtils.isEmpty(nombre)) {

                        edtNombre.setError("Vacio");

                    } else if (nombre.length() > 15) {

                        edtNombre.setError("Supero el limite de caracteres permitidos");

                    } else if (TextUtils.isEmpty(contrasena)) {

                        edtContrasena.setError("Vacio");

                    } else if (contrasena.length() < 4) {

                        edtContrasena.setError("La contraseña debe ser mayor a 4 caracteres");

                    } else {


                        progressDialog.setTitle("Iniciando...");
                        progressDialog.setMessage("Espere mientras se valida sus datos...");
                        progressDialog.setCanceledOnTouchOutside(true);
                        progressDialog.show();

                        // Saved before any request so the remember switch state and name persist
                        // even if the login fails.
                        guardarPreferencias(nombre, contrasena);

                        // The token upload is independent; its outcome does not affect the login
                        // result.
                        Token();

                        validarLogin();
                    }
                }
            });


            txvRegistrar.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    intentRegistro();

                }

            });


            txvOlvideContrasena.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {


                    IntentRecuperaContra();
                }

            });



        }
    }


    /**
     * Posts the current nombre and contrasena as form parameters and hands a status 200 body to
     * respuestaIngresarUsuario, which closes the progress dialog; onFailure closes it on network
     * errors.
     */
    private void validarLogin() {

        // Los datos van en el cuerpo de la petición, no en la url
        RequestParams parametros = new RequestParams();
        parametros.put("idAlias", nombre);
        parametros.put("contrasena", contrasena);

        Log.e("", urlServer + "app/ingresarUsuario.php");


        cliente.post(urlServer + "app/ingresarUsuario.php", parametros, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                // Only status 200 is parsed; any other status shows the connection toast.
                if (statusCode == 200) {

                    // The bytes are decoded with the platform default charset.
                    String responseStr = new String(responseBody);

                    respuestaIngresarUsuario(responseStr);

                } else {

                    Toast.makeText(LoginActivity.this, "Revisar Conexión a internet", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                progressDialog.dismiss();
                Toast.makeText(LoginActivity.this, "Revisar Conexión a internet", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Expects JSON with string fields success and validar: success "2" leads to the Usuarios
     * container and "1" to the Asesores container, but each only when validar is "1"; any other
     * success value means wrong credentials. Invalid JSON or a missing field falls into the catch.
     */
    private void respuestaIngresarUsuario(String respuesta) {

        try {
            JSONObject ja = new JSONObject(respuesta);
            String success = ja.getString("success"), validar = ja.getString("validar");
            // Dismissed once both fields were read, before any branch opens a dialog or another
            // screen.
            progressDialog.dismiss();

            if (success.equals("2")) {
                if (validar.equals("1")) {
                    intentMenuUsuarios();
                }else
                {
                    new AlertDialog.Builder(this)
                            .setMessage("Validar su registro en su correo para poder acceder a nuestra aplicación")
                            .setNegativeButton("Ok", null)
                            .create()
                            .show();

                }
            }else if (success.equals("1")) {
                if (validar.equals("1")) {
                    IntentMenuAsesor();
                }else
                {
                    Toast.makeText(this,"Usuario Desactivado", Toast.LENGTH_SHORT).show();

                }

            }else {
                new AlertDialog.Builder(this)
                        .setMessage("Usuario y/o contraseña incorrecta")
                        .setNegativeButton("Reintentar", null)
                        .create()
                        .show();
            }
        }catch (Exception e) {
            e.printStackTrace();
            progressDialog.dismiss();
            Toast.makeText(this, "Error de conexión", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Binds the layout views used by the validation, preferences and listeners.
     */
    private void cargarControles() {
        edtNombre = findViewById(R.id.edtNombreL);
        edtContrasena = findViewById(R.id.edtContrasenaL);
        swtSesionIniciada = findViewById(R.id.swtIniciarSesionL);
        bttInicio = findViewById(R.id.bttInicioL);
        txvRegistrar = findViewById(R.id.txvRegistroL);
        txvOlvideContrasena = findViewById(R.id.txvRecuperarContrasenaL);
    }


    /**
     * The name is always stored under "emisor"; turning the switch off removes the password and
     * flag, so the next start will not log in automatically.
     */
    private void guardarPreferencias(String nombreLogin, String passwordLogin) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("emisor", nombreLogin);
        // La contraseña solo se guarda para el inicio automático
        if (swtSesionIniciada.isChecked()) {
            editor.putString("contrasena", passwordLogin);
            editor.putString("recordar", "s");
        } else {
            editor.remove("contrasena");
            editor.remove("recordar");
        }
        editor.apply();
        editor.commit();
    }


    /**
     * Reads the current Firebase token; when it is null only a toast is shown and nothing is
     * uploaded.
     */
    private void Token() {


        token  = FirebaseInstanceId.getInstance().getToken();

        if (token != null){

        SubirToken(token);

        }else
        {
            Toast.makeText(this,"Token nulo",Toast.LENGTH_SHORT).show();

        }


    }

    /**
     * Sends a JSON body with the user name as id and the token through VolleyRP.addToQueue on the
     * queue from onCreate; the response and errors are ignored.
     */
    private void SubirToken(String token) {

        HashMap<String, String> hasMapToken = new HashMap<>();
        hasMapToken.put("id",nombre);
        hasMapToken.put("token",token);


        JsonObjectRequest solicitud = new JsonObjectRequest(Request.Method.POST, urlServer+"app/tokenInsertarActualizar.php", new JSONObject(hasMapToken),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject datos) {
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                }
        );
        VolleyRP.addToQueue(solicitud, mRequest, LoginActivity.this , volley);

    }


    /**
     * The user name travels as extra "emisor", and finish removes the login screen from the back
     * stack.
     */
    private void intentMenuUsuarios() {
        Intent enviarMenuUsuarios = new Intent(this, ContenedorActivity.class);
        enviarMenuUsuarios.putExtra("emisor", nombre);
        startActivity(enviarMenuUsuarios);
        finish();
    }

    /**
     * Unlike intentMenuUsuarios, this passes no extras and leaves the login activity on the back
     * stack.
     */
    private void IntentMenuAsesor() {
        Intent enviarMenuUsuarios = new Intent(this, Contenedor2Activity.class);
        startActivity(enviarMenuUsuarios);
    }

    private void IntentRecuperaContra() {
        Intent enviarIngresarCorreo = new Intent(this, RecuperarContrasenaCorreoActivity.class);
        startActivity(enviarIngresarCorreo);


    }

    /**
     * Passes whatever is typed, possibly empty, as extras "nombre" and "contrasena".
     */
    private void intentRegistro() {
        nombre = edtNombre.getText().toString();
        contrasena = edtContrasena.getText().toString();
        Intent enviarRegistro = new Intent(this, RegistroActivity.class);
        enviarRegistro.putExtra("nombre", nombre);
        enviarRegistro.putExtra("contrasena", contrasena);
        startActivity(enviarRegistro);
    }

    //recuperamos las preferencias

    private void setCredenciales() {

        // The switch mirrors the saved flag, and the fields are filled only when both a name and a
        // password are stored, which happens only while remember was on.
        nombre = getUsuario();
        contrasena = getContra();
        recordar = getRecordar();
        swtSesionIniciada.setChecked(recordar.equals("s"));


        if (!TextUtils.isEmpty(nombre) && !TextUtils.isEmpty(contrasena)) {
            edtNombre.setText(nombre);
            edtContrasena.setText(contrasena);
        }

    }




    /**
     * Each getter returns an empty string when the key is absent.
     */
    private String getUsuario() {
        return prefs.getString("emisor", "");
    }

    private String getContra() {
        return prefs.getString("contrasena", "");
    }

    private String getRecordar() {
        return prefs.getString("recordar", "");
    }


    /**
     * Repeats the expiry check with a fresh date before sending the stored credentials, so no
     * automatic login happens on or after fechaExpe.
     */
    private void IniciarAutomaticamente() {
        if (recordar.equals("s")) {

            strFecha = sdfWatchTime.format(new Date());
            try {
                fechaExp = formatoDelTexto.parse(fechaExpe);
                date1 = formatoDelTexto.parse(strFecha);

            } catch (ParseException ex) {
                ex.printStackTrace();
            }
            int comparacion = date1.compareTo(fechaExp);

            if ( comparacion > 0 || comparacion == 0) {

                Toast.makeText(getApplicationContext(), "Aplicación Inactiva", Toast.LENGTH_LONG).show();

                LoginActivity.this.finish();

            }else{
                validarLogin();
            }
        }
    }

    /**
     * The dialog is not cancelable, so only its two buttons close it.
     */
    @Override
    public void onBackPressed() {
        //Creamos un nuevo AlertDialog Builder con el Activity actual
        AlertDialog.Builder mensaje = new AlertDialog.Builder(LoginActivity.this);

        //Le ponemos el mensaje a mostrar en pantalla
        mensaje.setTitle("¿Desea salir de la aplicación?");
        mensaje.setCancelable(false);

        //Ponemos el botón de Aceptar y cerramos la aplicación al clickar
        mensaje.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Only this activity is finished.
                LoginActivity.this.finish();
            }
        });

        //Ponemos el botón de cancelar, que lo que hace es no hacer nada y quitar el Dialog y no cerramos la app
        mensaje.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });


        //Mostramos el AlertDialog
        mensaje.show();
    }

}
