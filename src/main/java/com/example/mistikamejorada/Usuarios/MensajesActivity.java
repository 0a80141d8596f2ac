/*
 * Runs one chat conversation about a topic between an emitter and a receiver, whose ids, topic and
 * appointment code arrive as intent extras. On creation it reads the server base URL from
 * preferences, loads the stored history, queries the user and, when a code is present, asks
 * whether the appointment is paid, which enables or disables sending. Sending posts the text with
 * Volley, appends it locally as an outgoing bubble and checks payment again. While the activity is
 * resumed, local broadcasts for the current topic trigger a fetch of the latest image path and add
 * an incoming bubble one second later. The message list is shared by the adapter and by every path
 * that adds bubbles.
 */
package com.example.mistikamejorada.Usuarios;

import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.example.mistikamejorada.MensajesDeTexto.MensajeDeTexto;
import com.example.mistikamejorada.MensajesDeTexto.MensajesAdapter;
import com.example.mistikamejorada.R;
import com.example.mistikamejorada.VolleyRP;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MensajesActivity extends AppCompatActivity{
    private Button bttEnviar;
    private EditText edtMensaje;
    private RequestQueue request;
    /**
     * Trimmed text of the latest send; MandaMensaje reads it, so it has to be assigned before that
     * call.
     */
    private String mensajeEnviar="";
    private String receptor = "";
    private String tema="";
    private String emisor = "";
    private String urlServer ="";
    private String succes="";
    /**
     * Image path taken from the latest-message query and shown in the next incoming bubble.
     */
    private String urlImagenBroadcast="";

    /**
     * Backing list of the adapter; bubbles are only appended at the end, with type 1 for our own
     * messages and type 2 for the other party's.
     */
    private List<MensajeDeTexto> mensajeDeTextos;
    private RecyclerView recyclerView;
    private MensajesAdapter adapter;
    private VolleyRP volley;
    private SharedPreferences prefUrl;
    private TextView txvReceptor;
    private TextView txvTema;
    private String numMensaje = "";
    private BroadcastReceiver bR;
    /**
     * Intent action the receiver listens for between onResume and onPause; a local broadcast must
     * use this action to reach the chat.
     */
    public static final String MENSAJE ="MENSAJE";
    /**
     * Parts of the broadcast "hora" extra split on commas; only the first part is shown as the
     * message time.
     */
    private String [] horaParametros;

    //Controlar cita
    private AsyncHttpClient cliente;
    /**
     * Appointment code from the intent; when it is null the send button stays disabled and payment
     * is never queried.
     */
    private String codigo="";

    //Notificacion
    private NotificationCompat.Builder mBuilder;
    private String chaneldId = "Mi_canal_01";
    private String timeLeftFormatted="";
    private String mensajeBroadcast="";
    /**
     * Set to 1 after the history has been listed once, so a later call to listarMensajes adds
     * nothing.
     */
    private int traerMensajes = 0;//bloquear
    private int tipoMensaje = 0;
    /**
     * Parsed with Boolean.valueOf, so it is true only for the text "true" in any case and false
     * for null or anything else.
     */
    private boolean ErrorBroadcast=false;
    int mNotifications = 1;
    //Caracteres que no se permiten escribir en el mensaje
    private String charactersForbiden = "'+&*";
    /**
     * Drops forbidden characters from typed or pasted text; for example inserting "a+b" keeps
     * "ab". Returning null when nothing was dropped tells the EditText to accept the source
     * unchanged.
     */
    private InputFilter inputfilter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            StringBuilder permitido = new StringBuilder();
            for (int i = start; i < end; i++) {
                if (charactersForbiden.indexOf(source.charAt(i)) < 0) {
                    permitido.append(source.charAt(i));
                }
            }
            // The lengths match only when no character was removed.
            return permitido.length() == end - start ? null : permitido.toString();
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mensajes);
        // Base URL shared with the other screens; empty if never saved, which would leave every
        // request URL relative.
        prefUrl = getSharedPreferences("Url mistika", Context.MODE_PRIVATE);
        urlServer = prefUrl.getString("URL", "");

        //Obtener parametro de enviar mensaje
        emisor = getIntent().getStringExtra("emisor");
        receptor = getIntent().getStringExtra("receptor");
        tema = getIntent().getStringExtra("tema");
        codigo = getIntent().getStringExtra("codigo");
        mensajeDeTextos = new ArrayList<>();
        recyclerView = findViewById(R.id.rvMensajes);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setHasFixedSize(true);
        request = Volley.newRequestQueue(getApplicationContext());
        volley = VolleyRP.getInstance(this);
        request = volley.getRequestQueue();
        //Cliente para http
        cliente = new AsyncHttpClient();

        //Adapter para el recycleview
        LinearLayoutManager lm =new LinearLayoutManager(this);
        recyclerView.setLayoutManager(lm);
        adapter = new MensajesAdapter(mensajeDeTextos, this);
        recyclerView.setAdapter(adapter);
        // Views are bound here, so this must run before setText and before any listener is
        // attached.
        controles();
        txvReceptor.setText(receptor);
        txvTema.setText(tema);
        botonAlmacenar();
        // The history load, the user query and the payment query all run asynchronously and may
        // complete in any order.
        obtenerMensajes();
        Usuario();
        setScrollbar();
        // Without a code nothing can be sent; with one, the payment reply decides whether the
        // button is enabled.
        if(codigo==null){
            bttEnviar.setEnabled(false);
        }else{
            guardarCodigo();
        }
        //Enviar mensaje y validar el pago de la cita
         bttEnviar.setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View v) {
                 // Local time as hours and minutes, e.g. 14:05, used as the bubble time of the
                 // outgoing message.
                 SimpleDateFormat sdf =new SimpleDateFormat("HH:mm");
                 String horaEnvio =sdf.format(Calendar.getInstance().getTime());
                 mensajeEnviar = edtMensaje.getText().toString().trim();
                 if (!mensajeEnviar.isEmpty() ){
                     // Posts to the server before the local bubble is added; the post does not
                     // wait for a reply.
                     MandaMensaje();
                     // The flag is true when the text has no '@' and false when it has one, e.g.
                     // "hola" gives true and "a@b" gives false; it is stored as the bubble color
                     // flag.
                     int intIndex = mensajeEnviar.indexOf("@");
                     Boolean error;
                     if(intIndex<0){
                         error = true;
                     }else{
                         error= false;
                     }
                     CrearMensaje(mensajeEnviar,horaEnvio, 1,error,"");
                     edtMensaje.setText("");
                     // Checks payment again after each send, so an expired appointment disables
                     // the button and shows the closing dialog.
                     guardarCodigo();
                 }
             }
         });
         edtMensaje.setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View v) {
                 // Polls every 100 ms, re-posting itself until the input method reports active,
                 // then scrolls to the last bubble so it stays above the keyboard.
                 recyclerView.postDelayed(new Runnable() {
                     @Override
                     public void run() {
                         InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                         if(imm.isActive()){
                             setScrollbar();
                         }else {
                             recyclerView.postDelayed(this, 100L);
                         }
                     }
                 }, 100L);
             }
         });
//Broadcast............
        bR =new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
            //Obtener los mensajes
            mensajeBroadcast = intent.getStringExtra("mensaje");
            String hora=intent.getStringExtra("hora");
            // Splits on commas, e.g. "10:30,x" gives ["10:30","x"].
            horaParametros =hora.split("\\,");
            String temaNotificaciones = intent.getStringExtra("tema");
            ErrorBroadcast = Boolean.valueOf( intent.getStringExtra("Error"));
                // Broadcasts for other topics are ignored, so only this conversation gets new
                // bubbles.
                if(temaNotificaciones.equals(tema)){
                    obtenerUltimoMensajeCadaChat();
                    Log.e("Obtener URL ultimo men", mensajeBroadcast+" "+urlImagenBroadcast);
                }
            }
        };
    }
    private void obtenerUltimoMensajeCadaChat() {
        // Emitter and receiver are swapped compared with obtenerMensajes because the incoming
        // message was sent by the other party.
        String url = urlServer+"app/obtenerUltimaImagenMensajeUsuarios.php?idEmisor="+receptor+"&idReceptor="+emisor+"&tema="+tema;

        Log.e("obtener chat conlos dat", ""+url );
        cliente.get(url, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // Only status 200 is parsed; failures are ignored, so no bubble is added for that
                // broadcast.
                if (statusCode == 200) {
                    obtenerElMensaje(new String(responseBody));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

            }
        });
    }
    private void obtenerElMensaje(String respuesta) {
        try{
            JSONArray ja = new JSONArray(respuesta);
            Log.e("Listar el mensaje",""+ja );
            // Reads the first element only; an empty array throws and ends in the error toast
            // without adding a bubble.
            urlImagenBroadcast=ja.getJSONObject(0).getString("rutaImagen");
            // El mensaje se muestra un segundo despues sin detener la pantalla
            recyclerView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Reads the broadcast fields when the delay ends, not when the reply arrived,
                    // and marks the bubble as type 2.
                    CrearMensaje(mensajeBroadcast, horaParametros[0],2, ErrorBroadcast,urlImagenBroadcast);
                }
            }, 1000L);
        }catch (Exception e){
            Toast.makeText(this, "Ocurrio un error inesperado", Toast.LENGTH_SHORT).show();
        }

    }

    private void guardarCodigo() {
        // Asks the server for the payment state of the current code; respuestaIngresarCodigo
        // handles the reply.
        String url =urlServer+"app/consultarPago.php?";
        String parametros ="codigo="+codigo;
        cliente.get(url+parametros, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                if(statusCode==200){
                    respuestaIngresarCodigo(new String(responseBody));
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

            }
        });
    }

    private void respuestaIngresarCodigo(String respuesta) {
        try {
            JSONObject jsonObject = new JSONObject(respuesta);
            // Only the exact value "PAGADO" enables sending; any other value disables it and shows
            // a dialog whose Ok opens ContenedorActivity and finishes this chat. A missing key
            // throws, is printed, and leaves the button unchanged.
            if(jsonObject.getString("pago").equals("PAGADO")){
                bttEnviar.setEnabled(true);
            }else{
                bttEnviar.setEnabled(false);
                AlertDialog.Builder builder = new AlertDialog.Builder(MensajesActivity.this);
                builder.setTitle("Cita terminada");
                builder.setMessage("Su tiempo se ha consumido, te invitamos a realizar una cita nueva con nuestro asesor");
                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Intent menu = new Intent(MensajesActivity.this, ContenedorActivity.class);
                        startActivity(menu);
                        finish();
                    }
                });
                AlertDialog dialog =builder.create();
                dialog.show();
            }

        }catch (Exception e1){
            e1.printStackTrace();
        }
    }


    /**
     * Queries the user by alias; the reply only fills the success field.
     */
    private void Usuario() {
        String url =urlServer+"app/consultarUsuario.php?";
        String parametros ="idAlias="+emisor;
        cliente.get(url+parametros, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                if(statusCode==200){
                    respuestaUsuario(new String(responseBody));
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

            }
        });
    }

    private void respuestaUsuario(String respuesta) {
        try {
            JSONObject jsonObject = new JSONObject(respuesta);
                // Throws if the key is missing, in which case the field keeps its previous value.
                succes=jsonObject.getString("success");

        }catch (Exception e1){
            e1.printStackTrace();
        }
    }

    private void controles() {
        bttEnviar = findViewById(R.id.bttEnviar);
        edtMensaje = findViewById(R.id.edtMensaje);
        recyclerView = findViewById(R.id.rvMensajes);
        txvReceptor = findViewById(R.id.txvReceptor);
        txvTema = findViewById(R.id.txvTema);

        //Aplicar el filtro al EditText
        edtMensaje.setFilters(new InputFilter[]{inputfilter});
    }
    //Notificacion
    private void notificacion() {
        CharSequence name, description;
        Uri sound;
        AudioAttributes atributos;
        int importance;
        // Preparar la notificación
        NotificationManager mNotification =(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mBuilder=new NotificationCompat.Builder(getApplicationContext(), (String) null);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            name = "Ofertas";
            sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            atributos = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build();
            description = "Comunicacion de ofertas a usuarios";
            importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel mChannel = new NotificationChannel(chaneldId, name, importance);
            mChannel.setDescription(description.toString());
            mNotification.createNotificationChannel(mChannel);
            //Build notificación
            mBuilder = new NotificationCompat.Builder(getApplicationContext(), chaneldId);
            mBuilder.setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle("Numero de cita")
                    .setContentText(timeLeftFormatted);
            mNotification.notify(mNotifications, mBuilder.build());
        }else{
            mBuilder.setSmallIcon(R.mipmap.ic_launcher);
            mBuilder.setTicker("Nueva Notificacion");
            mBuilder.setWhen(System.currentTimeMillis());
            mBuilder.setContentTitle("Cita: "+tema+" Asesor: "+receptor);
            mBuilder.setContentText("Tiempo restante: "+timeLeftFormatted);
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            nm.notify(mNotifications,mBuilder.build());
        }
    }

    private void botonAlmacenar() {
        bttEnviar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (edtMensaje.getText().toString().isEmpty()) {
                    Toast.makeText(getApplicationContext(), "agregar un mensaje", Toast.LENGTH_SHORT).show();
                }else{
                    if (isOnlineNet()) {
                        //Obtener la fecha actul enviado en el mensaje
                        MensajeDeTexto p = new MensajeDeTexto();
                        SimpleDateFormat sdf =new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        String tvHora =sdf.format(Calendar.getInstance().getTime());
                        p.setHoraMensajeEnviado(tvHora);
                        p.setMensaje(edtMensaje.getText().toString());
                        p.setTipoMensaje(1);
                        p.setRutaImagen("");
                        agregarMensaje(p);
                    }else{
                        AlertDialog alerta =new AlertDialog.Builder(getApplicationContext())
                                .setMessage("Noy hay conexion a internet, intentelo mas tarde")
                                .setNegativeButton("Ok",null)
                                .create();
                        alerta.show();
                    }
                }
            }
        });
        // Scrolls to the bottom when items are reported as inserted; CrearMensaje and
        // listarMensajes report a full data change instead, which is why they call setScrollbar
        // themselves.
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                super.onItemRangeInserted(positionStart, itemCount);
                setScrollbar();
            }
        });
    }

    private void agregarMensaje(final MensajeDeTexto p) {
        String url = urlServer+"app/mensaje.php";
        RequestParams parametros = new RequestParams();
        parametros.put("idemisor", emisor);
        parametros.put("mensaje", p.getMensaje());
        parametros.put("horaEnviado", p.getHoraMensajeEnviado());
        parametros.put("idReceptor", receptor);
        parametros.put("tema", tema);
        parametros.put("tipoMensaje", String.valueOf(p.getTipoMensaje()));
        Log.e("Url Mensajes", url+"?"+parametros);
        cliente.get(url, parametros, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                if(statusCode==200){
                    edtMensaje.setText("");//Borrar y permitir escribir
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

            }
        });
    }


    private void MandaMensaje() {
        // Both values stay empty because only text is sent from this screen.
        String contieneImagen = "";
        String urlFoto="";
        HashMap<String, String> hasMapToken = new HashMap<>();
        hasMapToken.put("receptor", receptor);
        hasMapToken.put("mensaje", mensajeEnviar);
        hasMapToken.put("emisor", emisor);
        hasMapToken.put("tema", tema);
        hasMapToken.put("numMensaje", numMensaje);
        hasMapToken.put("imagen", contieneImagen);
        hasMapToken.put("urlApp", urlFoto);
        // Sends the seven keys as a JSON body; success and error replies are both ignored, so the
        // local bubble appears whether or not delivery worked.
        JsonObjectRequest solicitud = new JsonObjectRequest(
                Request.Method.POST,
                urlServer+"app/enviarMensaje.php",
                new JSONObject(hasMapToken),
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
        // Queued through the shared VolleyRP queue obtained in onCreate.
        VolleyRP.addToQueue(solicitud, request, this, volley);
    }
    //Crear los mensajes en el chat
    public void CrearMensaje(String mensaje, String hora, int tipoMensaje,Boolean Error, String rutaImage) {
        MensajeDeTexto menTextoAux = new MensajeDeTexto();
        menTextoAux.setMensaje(mensaje);
        menTextoAux.setHoraMensajeEnviado(hora);
        menTextoAux.setTipoMensaje(tipoMensaje);
        menTextoAux.setColorMensaje(Error);
        menTextoAux.setRutaImagen(rutaImage);
        mensajeDeTextos.add(menTextoAux);
        adapter.notifyDataSetChanged();
        setScrollbar();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with the registration in onResume, so broadcasts reach the chat only while it is
        // in the foreground.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(bR);
    }

    @Override
    protected void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(this).registerReceiver(bR, new IntentFilter(MENSAJE));
    }
    public void setScrollbar(){
        // Scrolls to the last adapter position, the newest bubble.
        recyclerView.scrollToPosition(adapter.getItemCount()-1);
    }

    //Traer los mensajes
    private void obtenerMensajes() {
        // Emitter first and receiver second, the reverse of the latest-message query.
        String url =urlServer+"app/obtenerMensaje.php?idEmisor="+emisor+"&idReceptor="+receptor+"&tema="+tema;
        Log.e("Url Registro", ""+url);
        cliente.get(url, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                if(statusCode==200){
                    listarMensajes(new String(responseBody));
                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            }
        });
    }
    /**
     * Our own rows are always added as type 1; rows from the other party are added as type 2 only
     * when errorEnvio is true and are skipped otherwise. For example, with emisor "A", a row from
     * "A" is added, a row from "B" with true is added, and a row from "B" with false is skipped.
     */
    private void listarMensajes(String respuesta) {
        try {
            JSONArray ja = new JSONArray(respuesta);
            Log.e("Url Registro", ""+ja);
            if (traerMensajes==0){
                for (int i = 0; i < ja.length(); i++) {
                MensajeDeTexto p = new MensajeDeTexto();
                p.setIdEmisor(ja.getJSONObject(i).getString("idEmisor"));
                p.setMensaje(ja.getJSONObject(i).getString("mensaje"));
                p.setHoraMensajeEnviado(ja.getJSONObject(i).getString("horaMensajeEnviado"));
                p.setIdReceptor(ja.getJSONObject(i).getString("idReceptor"));
                p.setTema(ja.getJSONObject(i).getString("tema"));
                p.setRutaImagen(ja.getJSONObject(i).getString("rutaImagen"));
                String idEmisorr = ja.getJSONObject(i).getString("idEmisor");
                // Read before the branch, so a row without errorEnvio throws, stops the loop and
                // leaves traerMensajes at 0.
                Boolean error_Envio = ja.getJSONObject(i).getBoolean("errorEnvio");
                if(idEmisorr.equals(emisor)){
                    p.setColorMensaje( ja.getJSONObject(i).getBoolean("errorEnvio"));
                    tipoMensaje = 1;
                    p.setTipoMensaje(tipoMensaje);
                    mensajeDeTextos.add(p);
                    adapter.notifyDataSetChanged();
                    //Si agrega por lo tanto cambia el scroll con el metodo
                    setScrollbar();
                }else if(!idEmisorr.equals(emisor) && error_Envio == true){
                    tipoMensaje = 2;
                    p.setColorMensaje( ja.getJSONObject(i).getBoolean("errorEnvio"));
                    p.setTipoMensaje(tipoMensaje);
                    mensajeDeTextos.add(p);
                    adapter.notifyDataSetChanged();
                    setScrollbar();
                }
                }
                // Set only after the whole array was processed without an exception.
                traerMensajes=1;
                }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Runs a single ping and blocks until it ends; it returns true only for exit code 0, and any
     * exception gives false.
     */
    public Boolean isOnlineNet() {
        try {
            Process p = Runtime.getRuntime().exec("ping -c 1 www.google.es");
            return p.waitFor() == 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
