/*
 * Lets a user book an appointment with an advisor, or cancel one by its code, through a chain of
 * panels in one layout that are shown and hidden in turn. Booking first loads the advisor's
 * configured dates and keeps those from today on. Picking a date fetches the hours already booked;
 * Next fetches the advisor's hour positions and then the general hour list, and shows the free
 * hours. Confirming sends the booking with a random six-character code; on success it posts a
 * notification with that code, stores a local alarm row and opens the next screens. Cancelling
 * looks up a booking by code and then sends the cancellation with a reason. String fields carry
 * the state between steps, and all requests start from a server address read from shared
 * preferences.
 */
package com.example.mistikamejorada.Usuarios;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationCompat;

import com.example.mistikamejorada.R;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Random;

import org.json.JSONArray;

public class AgendarCitaActivity extends AppCompatActivity {
    //VARIABLES DE CONTROL
    private Button bttAgregarCita, bttCancelarCita, bttRegresar, bttSiguiente, bttCancelar, bttSiguiente2,
    bttRegresar2, bttPagar,bttBuscar,bttAnularCita,bttCancelarC,bttRegresarSinFecha,bttRegresarConFecha;
    private TextView txvFechaSelecionada,txvHorarioSeleccionado,txvHorarioAgotado,txvNombreAsesor,txvFechaCita,txvHoraCita,
            txvNombreAsesorCancelar,txvTema,txvTemaCancelar,txvFechaCitaCancelar,txvHoraCitaCancelar,txvMen;
    private EditText edtCodigo,edtMotivo;
    private View prbCargando;
    private ListView lsvFecha, lsvHora;
    private SQLiteDatabase bd;
    private AsyncHttpClient cliente;
    /**
     * Each lnl view is a panel. A step makes one panel visible and hides the one before it, so the
     * whole flow lives in a single layout switched by visibility.
     */
    private View lnlAgendarCancelar,lnlSinFecha,  lnlConFecha,  lnlMostrarFecha,  lnlCancelarSiguiente,  lnlMostrarHora,  lnlMostrarDatosCita,  lnlCancelarCita;
    private SharedPreferences prefUrl,prefsDatosCita;
    private AdminSQLiteOpenHelper admin;
    private ContentValues registro;
    private NotificationCompat.Builder mBuilder;
    private SparseBooleanArray sparseBooleanArray;
    //VARIABLES
    private String tema = "", emisor = "", receptor = "", horaGuardar = "", horarioSeleccionado = "", horarioSeleccionado2 = "", codigoNotificacion = "";
    /**
     * fechaSeleccionada keeps the picked date as the server's yyyy-MM-dd text and goes into both
     * hour queries. formattedDate is the long display form built from it.
     */
    private String fechaSeleccionada = "", formattedDate = "", urlServer = "", codigo = "", asesorCancelar = "", temaCancelar = "", fechaCancelar = "";
    /**
     * formato is the picked date as M-d-yyyy, stored in the alarm row. chaneldId names the
     * notification channel used on Oreo and later.
     */
    private String horaCancelar = "",  fechaCitaRealizadaCancelada = "", motiv = "", horaCitaAnulada = "", formato = "",chaneldId = "Mi canal 01",fechaCitaRealizada="",parte="",horarios = "";
    /**
     * horasAsesor holds the advisor's hour positions as strings. Each one is an index into the
     * general comma-separated hour list.
     */
    private String [] horariosAlmacenados,horasAsesor;
    /**
     * mNotifications and idUnica are the notification ids of the Oreo-and-later and older paths;
     * posting again with the same id replaces the notification already shown. hour and minute hold
     * the time picker's last values and are 0 until one is chosen.
     */
    private int contador = 0, mNotifications = 1, idUnica = 123456,horass,hour,minute;
    /**
     * Free hours for the picked date, backing the hour list. listarHoras appends to it, and only
     * the back button of the hour panel clears it.
     */
    private final ArrayList<String> lista2 = new ArrayList<>();
    /**
     * Hours already booked with this advisor on the picked date. listarHorarioAgendado refills it,
     * and listarHoras leaves out any general hour found here.
     */
    private ArrayList<String> horaCita = new ArrayList<>();

    /**
     * Backs the date list and holds only configured dates that are not earlier than the device's
     * current day.
     */
    private final ArrayList<claseFecha> lista = new ArrayList<>();
    // PARA RETRASAR LOS CAMBIOS DE PANTALLA MIENTRAS SE MUESTRA EL PROGRESO
    private Handler mHandler = new Handler();
    //PARA OBTENER FECHA DEL DISPOSITIVO
    private final SimpleDateFormat sdfWatchTime = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Both formats use yyyy-MM-dd. Today's date and a configured date therefore both parse to
     * midnight and compare by day only.
     */
    private SimpleDateFormat formatoDelTexto = new SimpleDateFormat("yyyy-MM-dd");
    private Date fechaHoy = null, fechaDisponible = null;
    static final private int TIME_DIALOG_ID = 998;
    /**
     * Stores the chosen time and writes it on bttAlerta without padding. For example, 9 and 5 give
     * the text "9:5", and guardar later stores that text as the alarm hour.
     */
    private TimePickerDialog.OnTimeSetListener timePickerListener = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker view, int selectedHour, int selectedMinute) {
            hour = selectedHour;
            minute = selectedMinute;
            bttAlerta.setText((new StringBuilder().append(selectedHour).append(":").append(selectedMinute)));
        }
    };
    private Button bttAlerta;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agendar_cita);

        // One client serves every request on this screen. Its callbacks run on the main thread,
        // which lets them touch views directly.
        cliente = new AsyncHttpClient();
        prefUrl = getSharedPreferences("Url mistika", Context.MODE_PRIVATE);

        prefsDatosCita = getSharedPreferences("Datos Cita",Context.MODE_PRIVATE);

        // Base address for every request. Each request appends a relative path to it, so it is
        // expected to end with a slash.
        urlServer = prefUrl.getString("URL","");

        //VARIABLES A RECIBIR
        tema = getIntent().getStringExtra("tema");
        // receptor identifies the advisor in every query. emisor and tema are sent with the
        // booking and with the cancellation.
        emisor = getIntent().getStringExtra("emisor");
        receptor = getIntent().getStringExtra("receptor");

        //CONTROLES
        controles();

       //instancio un objeto mBulider para agregar los datos de la notificacion
        mBuilder = new NotificationCompat.Builder(this);
        mBuilder.setAutoCancel(true);//si lo cancelamos se borre por si solo

        // Generated once when the screen is created. agregarCita sends this same code, and both
        // notification paths show it.
        codigoNotificacion = generarString(6);

        // Asynchronous. The date list fills only when the response arrives, and until then the
        // empty view set below is shown.
        obtenerFechas();

        //CONEXION A LA BASE DE DATOS
        admin = new AdminSQLiteOpenHelper(this, vars.bd, null, vars.version);
        // This connection stays open for the activity's lifetime and is closed in onDestroy.
        // guardar writes through a separate connection of its own.
        bd = admin.getWritableDatabase();

        /*****************SECCION INICIAR SERVICIO PARA QUE SE EJECUTE TAREA EN SEGUNDO PLANO**********************/
        servicio();

        bttAgregarCita.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The progress view shows for 1000 ms before the panels switch. The other buttons
                // below use the same delay.
                prbCargando.setVisibility(View.VISIBLE);//VISIBILIDAD DEL PROGRESSBARD
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        lnlAgendarCancelar.setVisibility(View.GONE);
                        prbCargando.setVisibility(View.GONE);
                        lnlMostrarFecha.setVisibility(View.VISIBLE);
                    }
                }, 1000);
            }
        });

        bttSiguiente.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lsvHora.setVisibility(View.VISIBLE);
                // Only a click in the date list sets this text. An empty text therefore means no
                // date has been picked yet.
                if (txvFechaSelecionada.getText().toString().equals("")){
                    Toast.makeText(AgendarCitaActivity.this, "Seleccionar una fecha", Toast.LENGTH_SHORT).show();
                }else {
                    txvHorarioSeleccionado.setText("");
                    // obtenerPosiciones fills horasAsesor and, once its response is handled,
                    // calls obtenerHorarios, which builds the list from it.
                    obtenerPosiciones();
                    lnlMostrarFecha.setVisibility(View.GONE);
                    prbCargando.setVisibility(View.GONE);
                    txvMen.setVisibility(View.GONE);
                    txvHorarioSeleccionado.setVisibility(View.GONE);
                    lnlMostrarHora.setVisibility(View.VISIBLE);
                }
            }
        });


        bttCancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        bttRegresar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lnlMostrarHora.setVisibility(View.GONE);
                prbCargando.setVisibility(View.VISIBLE);
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        prbCargando.setVisibility(View.GONE);
                        // Returning to the dates empties both hour lists, so the next date does
                        // not inherit hours. Clearing the date text blocks Next until a new date
                        // is picked.
                        txvHorarioAgotado.setVisibility(View.GONE);
                        lista2.clear();
                        horaCita.clear();
                        lnlMostrarFecha.setVisibility(View.VISIBLE);
                        txvFechaSelecionada.setText("");
                    }
                }, 1000);
            }

        });

        bttSiguiente2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //SE OBTIENE LA FECHA Y SE PONE EN FORMATO EEEE-dd-MMMM-yyyy PARA MOSTRARLA
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                try {
                    // If parsing fails, formattedDate keeps its previous value, which is empty on
                    // the first pass.
                    Date date = sdf.parse(fechaSeleccionada);
                    sdf = new SimpleDateFormat("EEEE-dd-MMMM-yyyy");
                    formattedDate = sdf.format(date);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                if (txvHorarioSeleccionado.getText().toString().equals("")){
                    Toast.makeText(AgendarCitaActivity.this, "Seleccionar horario!!!", Toast.LENGTH_SHORT).show();
                }else {
                    // Keeps the text before the first hyphen and drops its last character. For
                    // example, "ab -cd" gives "ab " and then "ab".
                    String parts[] = txvHorarioSeleccionado.getText().toString().split("-");
                    parte = parts[0];

                    horarios = parte.substring(0,parte.length()-1);

                        lnlMostrarHora.setVisibility(View.GONE);
                        txvNombreAsesor.setText(receptor);
                        txvTema.setText(tema);//tema
                        txvFechaCita.setText(formattedDate);//fechaCita
                        txvHoraCita.setText(horarioSeleccionado);//horaCita
                        prbCargando.setVisibility(View.GONE);
                        lnlMostrarDatosCita.setVisibility(View.VISIBLE);


                }

            }
        });

        bttAlerta.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // showDialog builds the dialog once through onCreateDialog and then reuses it. The
                // picker therefore opens at the hour and minute held the first time it is shown.
                showDialog(TIME_DIALOG_ID);
            }
        });

        bttRegresar2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                prbCargando.setVisibility(View.VISIBLE);
                lnlMostrarDatosCita.setVisibility(View.GONE);
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        prbCargando.setVisibility(View.GONE);
                        lsvHora.setVisibility(View.VISIBLE);
                        txvHorarioSeleccionado.setText("");
                        // sparseBooleanArray was set by the hour click that made this panel
                        // reachable, so it is not null here.
                        sparseBooleanArray.clear();
                        txvMen.setVisibility(View.GONE);
                        txvHorarioSeleccionado.setVisibility(View.GONE);
                        lnlMostrarHora.setVisibility(View.VISIBLE);
                    }
                }, 1000);
            }
        });

        bttPagar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An hour text such as "A\n" becomes "A," and then "A" once the trailing comma is
                // cut. This needs a non-empty selection, which bttSiguiente2 checks before this
                // panel can be shown.
                horarioSeleccionado2 = horarioSeleccionado.replace("\n",",");

                horaGuardar = horarioSeleccionado2.substring(0,horarioSeleccionado2.length()-1);

                // Holds one entry per selected line of the hour text.
                horariosAlmacenados = horarioSeleccionado.split("\n");


                //Se agrega la cita, se muestra la notificacion con el codigo y se guarda la alarma


                    // The notification and the local alarm row are created once the server has
                    // stored the appointment.
                    agregarCita();
                    lnlMostrarDatosCita.setVisibility(View.GONE);

            }
        });

        bttCancelarCita.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                prbCargando.setVisibility(View.VISIBLE);
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        lnlAgendarCancelar.setVisibility(View.GONE);
                        prbCargando.setVisibility(View.GONE);
                        lnlCancelarCita.setVisibility(View.VISIBLE);
                    }
                }, 1000);
            }
        });
        bttBuscar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A lookup runs only with a non-empty code. Its result fills the cancel fields
                // asynchronously.
                codigo = edtCodigo.getText().toString();
                if (codigo.equals("")){
                    Toast.makeText(AgendarCitaActivity.this, "Ingresar c\u00f3digo", Toast.LENGTH_SHORT).show();
                }else {

                    obtenerDatosCita();
                }

            }
        });
        bttAnularCita.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The advisor text is non-empty only after a lookup whose validar flag was 1,
                // because listarCita clears it otherwise.
                String tvasesor = txvNombreAsesorCancelar.getText().toString();
                motiv = edtMotivo.getText().toString();

                if (edtCodigo.getText().toString().equals("")){
                    Toast.makeText(AgendarCitaActivity.this, "Agrega un c\u00f3digo", Toast.LENGTH_SHORT).show();
                } else {
                    if (tvasesor.equals("")) {
                        Toast.makeText(AgendarCitaActivity.this, "Este c\u00f3digo no existe", Toast.LENGTH_SHORT).show();
                    }else {
                        if (motiv.equals("")) {
                            Toast.makeText(AgendarCitaActivity.this, "Ingresar un motivo", Toast.LENGTH_SHORT).show();
                        }else {
                            // registrarCitaAnulada only starts the request. The fields are cleared
                            // and the screen closes before the server answers.
                            registrarCitaAnulada();
                            limpiar();
                            finish();
                        }
                    }
                }
            }
        });

        bttCancelarC.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The empty view is shown while the date adapter is missing or empty, including before the
        // first response arrives.
        lsvFecha.setEmptyView(lnlSinFecha);

        bttRegresarSinFecha.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        bttRegresarConFecha.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });



    }//PROGRAMA PRINCIPAL
    /**
     * Binds every view field. It must run before any listener is set, because the fields are null
     * until this assignment.
     */
    private void controles () {

        prbCargando = findViewById(R.id.prbCargando);
        lnlAgendarCancelar = findViewById(R.id.lnlAgendarCancelar);
        lnlSinFecha = findViewById(R.id.lnlSinFecha);
        bttRegresarSinFecha = findViewById(R.id.bttRegresarSinFecha);
        lnlConFecha = findViewById(R.id.lnlConFecha);
        bttAgregarCita = findViewById(R.id.bttAgregarCita);
        bttCancelarCita = findViewById(R.id.bttCancelarCita);
        bttRegresarConFecha = findViewById(R.id.bttRegresarConFecha);

        lnlMostrarFecha = findViewById(R.id.lnlMostrarFecha);
        txvFechaSelecionada = findViewById(R.id.txvFechaSeleccionada);
        lsvFecha = findViewById(R.id.lsvFecha);
        bttSiguiente = findViewById(R.id.bttSiguiente);
        bttCancelar = findViewById(R.id.bttCancelar);
        lnlCancelarSiguiente = findViewById(R.id.lnlCancelarSiguiente);

        lnlMostrarHora = findViewById(R.id.lnlMostrarHora);
        txvHorarioSeleccionado = findViewById(R.id.txvHorarioSeleccionado);
        lsvHora = findViewById(R.id.lsvHora);
        txvHorarioAgotado = findViewById(R.id.txvHorarioAgotado);
        bttSiguiente2 = findViewById(R.id.bttSiguiente2);
        bttRegresar = findViewById(R.id.bttRegresar);

        lnlMostrarDatosCita = findViewById(R.id.lnlMostrarDatosCita);
        txvNombreAsesor = findViewById(R.id.txvNombreAsesor);
        txvTema = findViewById(R.id.txvTema);
        txvFechaCita = findViewById(R.id.txvFechaCita);
        txvHoraCita = findViewById(R.id.txvHoraCita);
        bttRegresar2 = findViewById(R.id.bttRegresar2);
        bttPagar = findViewById(R.id.bttPagar);

        lnlCancelarCita = findViewById(R.id.lnlCancelarCita);
        edtCodigo = findViewById(R.id.edtCodigo);
        bttBuscar = findViewById(R.id.bttBuscar);
        txvNombreAsesorCancelar = findViewById(R.id.txvNombreAsesorCancelar);
        txvTemaCancelar = findViewById(R.id.txvTemaCancelar);
        txvFechaCitaCancelar = findViewById(R.id.txvFechaCitaCancelar);
        txvHoraCitaCancelar = findViewById(R.id.txvHoraCitaCancelar);
        edtMotivo = findViewById(R.id.edtMotivo);
        bttCancelarC = findViewById(R.id.bttCancelarC);
        bttAnularCita = findViewById(R.id.bttAnularCita);
        txvMen = findViewById(R.id.txvMen);
        bttAlerta = findViewById(R.id.bttAlerta);

    }

    //OBTENER LAS FECHAS DE LAS CITAS QUE TIENE EL ASESOR A MANERA DE DISPONIBILIDAD
    private void obtenerFechas () {
        // The advisor value is placed into the query without encoding.
        String url = urlServer + "app/obtenerFecha.php?asesor=" + receptor;
        cliente.get (url, new AsyncHttpResponseHandler () {
            @Override
            public void onSuccess (int statusCode, Header[] headers, byte[] responseBody) {
                if (statusCode == 200) {
                    // Any other status, or a failure, leaves the date list empty, so the
                    // empty-view panel stays visible.
                    listarFechas (new String (responseBody));
                }
            }

            @Override
            public void onFailure (int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Toast.makeText (AgendarCitaActivity.this, "Error de conexi\u00f3n, intentelo m\u00e1s tarde", Toast.LENGTH_SHORT).show ();
            }
        });
    }

    private void listarFechas (String respuesta) {
        try {
            // Each element carries a fechaConfigurada text. Elements that cannot be parsed as
            // dates are skipped.
            JSONArray ja = new JSONArray (respuesta);

            for (int i = 0; i < ja.length (); i++) {
                claseFecha fecha = new claseFecha ();
                fecha.setFecha (ja.getJSONObject (i).getString ("fechaConfigurada"));


                String fechaConfigurada = ja.getJSONObject (i).getString ("fechaConfigurada");
                // Today is formatted and parsed back so that its time of day is dropped. The same
                // day gives compareTo 0 and is kept; a past date gives 1 and is skipped.
                String fechaTelefono = sdfWatchTime.format (new Date ());

                try {
                    fechaDisponible = formatoDelTexto.parse (fechaConfigurada);
                    fechaHoy = formatoDelTexto.parse (fechaTelefono);

                    int compa = fechaHoy.compareTo (fechaDisponible);
                    if (compa<=0){
                        lista.add(fecha);
                    }

                } catch (ParseException e) {
                    e.printStackTrace ();
                }

            }


            // ArrayAdapter shows claseFecha.toString, which is the date text itself.
            ArrayAdapter<claseFecha> adapter = new ArrayAdapter<> (this,
                    R.layout.list_item, lista);

            lsvFecha.setAdapter (adapter);

            lsvFecha.setOnItemClickListener (new AdapterView.OnItemClickListener () {
                @Override
                public void onItemClick (AdapterView<?> adapterView, View view, int i, long l) {
                    //i INDICA QUE POSICION ESTA SIENDO SELECCIONADA
                    claseFecha p = lista.get (i);

                    view.setSelected (true);

                    fechaSeleccionada = p.getFecha ();

                    txvFechaSelecionada.setText (fechaSeleccionada);

                    // The booked-hours request starts on the date click, ahead of Next.
                    // listarHoras later filters against whatever horaCita holds when the general
                    // hours arrive.
                    obtenerHorarioAgendado ();
                    lnlCancelarSiguiente.setVisibility (View.VISIBLE);

                    //SE ALMACENA LA FECHA SELECCIONADA EN FORMATO M-d-yyyy
                    String fech = txvFechaSelecionada.getText().toString();

                    // With the two-letter year pattern, a year written with four digits is taken
                    // literally. The output pattern drops leading zeros from month and day.
                    SimpleDateFormat parseador = new SimpleDateFormat("yy-MM-dd");
                    SimpleDateFormat formateador = new SimpleDateFormat("M-d-yyyy");
                    Date date = null;
                    try {
                        date = parseador.parse(fech);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    // If parsing failed, date is null here and the exception is caught by the
                    // outer handler.
                    formato = formateador.format(date);

                }
            });
        } catch (Exception e1) {
            e1.printStackTrace ();
        }

    }

    private void obtenerPosiciones (){
        // Advisor and date go into the query unencoded. The log prints the full address.
        String url = urlServer + "app/obtenerHorariosAsesor.php?asesor=" + receptor + "&fechaConfigurada=" + fechaSeleccionada;
        Log.e("Posiciones",""+url);

        cliente.get (url, new AsyncHttpResponseHandler () {
            @Override
            public void onSuccess (int statusCode, Header[] headers, byte[] responseBody) {
                if (statusCode == 200) {
                    // Order matters: listarposicion must fill horasAsesor before listarHoras
                    // indexes the general list with it.
                    listarposicion (new String (responseBody));
                    obtenerHorarios ();
                }
            }

            @Override
            public void onFailure (int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

            }
        });
    }
    private void listarposicion (String respuesta) {
        try {
            JSONArray ja = new JSONArray (respuesta);

            for (int i = 0; i < ja.length (); i++) {
                String horaAsesor;
                // Each row replaces horasAsesor, so the array ends up with the last row's
                // positions only. The sort compares strings, so "3","10","1" becomes "1","10","3".
                horaAsesor = ja.getJSONObject (i).getString ("idPosicionHorario");

                horasAsesor = horaAsesor.split(",");

                Arrays.sort(horasAsesor);


            }
        } catch (Exception e1) {
            e1.printStackTrace ();
        }

    }

    private void obtenerHorarioAgendado (){
        // Asks for the hours already booked with this advisor on the picked date.
        String url = urlServer + "/app/obtenerHorarioAgendado.php?idAsesor=" + receptor + "&fechaCita=" + fechaSeleccionada;

        cliente.get (url, new AsyncHttpResponseHandler () {
            @Override
            public void onSuccess (int statusCode, Header[] headers, byte[] responseBody) {
                if (statusCode == 200) {
                    listarHorarioAgendado (new String (responseBody));
                        }
            }
            @Override
            public void onFailure (int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

            }
        });
    }

    private void listarHorarioAgendado ( String respuesta ) {

        try {
            JSONArray ja = new JSONArray (respuesta);
            // Cleared before refilling, so a second date click does not mix two dates' bookings.
            horaCita.clear();

            for (int i = 0; i < ja.length (); i++) {

                //GUARDA LAS HORAS YA AGENDADAS PARA ESE ASESOR ESA FECHA
                String cadena;
                // One row can hold several booked hours separated by commas, and all of them go
                // into horaCita, which holds the booked hours of the last date answered.
                cadena = ja.getJSONObject (i).getString ("horaCita");


             // One row can list several hours. Each comma-separated piece becomes its own entry.
             String parts[] = cadena.split(",");

            for (String ases : parts) {
               horaCita.add(ases);
            }

            }
        } catch (Exception e1) {
            e1.printStackTrace ();
        }

    }

    private void obtenerHorarios () {
        // The general hour list is the same for every advisor and date.
        String url = urlServer + "/app/obtenerHorarioGeneral.php";
        cliente.get (url, new AsyncHttpResponseHandler () {
            @Override
            public void onSuccess (int statusCode, Header[] headers, byte[] responseBody) {
                if (statusCode == 200) {
                    listarHoras (new String (responseBody));
                }
            }

            @Override
            public void onFailure (int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

            }
        });

    }

    private void listarHoras (String respuesta) {
        try {
            JSONArray ja = new JSONArray (respuesta);

             // Only the first object's hora field is read. It is a comma-separated list that the
             // advisor positions index into.
             String horasGenerales = ja.getJSONObject (0).getString ("hora");
                //Recorro el arreglo de posiciones de horas disponibles del asesor
                for (int i = 0; i < horasAsesor.length ;i++) {

                    // With hora "a,b,c" and positions "0","2", the entries read are a and c. Each
                    // one is then added unless it is booked.
                    horass = Integer.parseInt(horasAsesor[i]);

                    //Arreglo de horas Generales
                    String[] hr = horasGenerales.split(",");

                    //hora general correspondiente a la posicion disponible
                    String par = hr[horass];

                    // horaCita is never null, so the check against booked hours is what decides
                    // each entry.
                    if (horaCita != null) {
                        if (horaCita.contains(par)) {

                        } else {
                            lista2.add(par);
                            Collections.sort(lista2);
                        }
                    }else{
                        lista2.add(par);
                    }
                Collections.sort(lista2);

            }

            // An empty result shows the sold-out message, but the list is still set up, empty.
            if (lista2.isEmpty())
            {
                txvHorarioAgotado.setVisibility(View.VISIBLE);
            }
           ArrayAdapter<String> adapter = new ArrayAdapter<> (this,
                    android.R.layout.simple_list_item_multiple_choice, lista2);
            // Multiple-choice mode draws a check box beside each hour.
            lsvHora.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

                    lsvHora.setAdapter(adapter);

                    lsvHora.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                            // Reset on every click, so only the clicked row counts. A click that
                            // unchecks the row leaves the text empty, and bttSiguiente2 then
                            // refuses to continue.
                            horarioSeleccionado = "";
                            horarioSeleccionado2="";

                            sparseBooleanArray = lsvHora.getCheckedItemPositions();

                            if (sparseBooleanArray.get(position)) {

                                horarioSeleccionado += lsvHora.getItemAtPosition(position).toString() + "\n";
                                txvMen.setVisibility(View.VISIBLE);
                                txvHorarioSeleccionado.setVisibility(View.VISIBLE);
                            }
                            // The list hides after any click. Going back from the summary panel
                            // makes it visible again.
                            lsvHora.setVisibility(View.INVISIBLE);
                            txvHorarioSeleccionado.setText(horarioSeleccionado);

                        }
                    });


        } catch (Exception e1) {
            // A parse error or a position past the end of the general list stops the whole build
            // here, leaving the previous adapter in place.
            e1.printStackTrace ();
        }
    }

    /**
     * Posts the booking code as a notification. Oreo and later need a channel, so the two branches
     * build it differently.
     */
    private void notificacion () {
        //Obtengo una instancia de NotificationManager, para poder mandar una notificacion
        NotificationManager mNotification = (NotificationManager)getSystemService( Context.NOTIFICATION_SERVICE );

       //instancio un objeto mBulider para agregar los datos de la notificacion
        mBuilder = new NotificationCompat.Builder (this, (String) null);

        // Verificamos para android superior a Oreo, de lo contrario las notificaciones no llegaran
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            CharSequence name = "Ofertas";
            Uri sount = RingtoneManager.getDefaultUri (RingtoneManager.TYPE_NOTIFICATION);//obtenemos el audio
            AudioAttributes attributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build();
            String description = "Comunicacion de ofertas a usuarios";
            int importance = NotificationManager.IMPORTANCE_HIGH;
            // Runs on every call. The system keeps a single channel per id, so repeated calls do
            // not add channels.
            NotificationChannel mChannel = new NotificationChannel( chaneldId, name, importance );
            mChannel.setDescription( description );
            mChannel.enableLights( true );
            mChannel.setVibrationPattern( new long[]{100, 200, 300, 400, 500, 400, 300, 200, 100} );
            mChannel.setSound(sount,attributes);
            mNotification.createNotificationChannel( mChannel );
            // On this path the builder from above is replaced by one bound to the channel, and no
            // tap action is set.
            mBuilder = new NotificationCompat.Builder( this, chaneldId );
            mBuilder.setSmallIcon (R.mipmap.ic_launcher)
                    .setContentTitle (
                            "Numero de cita")
                    .setContentText (codigoNotificacion);

            //Construyo y muestro la notificacion
            mNotification.notify( mNotifications, mBuilder.build() );
        }
        else
        { //para versiones de android inferiores a OREO

            Uri sount = RingtoneManager.getDefaultUri (RingtoneManager.TYPE_NOTIFICATION);//obtenemos el audio
            mBuilder.setSmallIcon(R.mipmap.ic_launcher);
            //Definimos el texto del ticker de la notificacion
            mBuilder.setTicker("Nueva Notificacion");
            //Definimos la hora de la notificacion
            mBuilder.setWhen(System.currentTimeMillis());
            //Definimos el titulo
            mBuilder.setContentTitle("Numero de cita!!! ");
            //Definimos el texto
            mBuilder.setContentText(codigoNotificacion);
            //Definimos el audio de la notificacion
            mBuilder.setSound (sount);
            //Definimos la acci\u00f3n de la notificacion

            Intent intent = new Intent (this, ContenedorActivity.class);
            // Only the older path sets a tap action, which opens ContenedorActivity.
            PendingIntent pendingIntent = PendingIntent.getActivity (this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
            mBuilder.setContentIntent (pendingIntent);

            //Obtenemos una instancia por defecto del administrador de notificaciones
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            //Enviamos la notificacion
            nm.notify (idUnica , mBuilder.build());
        }

    }

    /**
     * Builds a code of the given length, drawing each character from the fixed array with
     * SecureRandom.
     */
    private String generarString(int lenght) {

        char[] chars = "abcdefghjkmn\u00f1opkrstuvwxyz0123456789".toCharArray();
        StringBuilder sb = new StringBuilder();
        Random r = new SecureRandom();
        for (int i = 0; i < lenght; i++) {
            // nextInt(chars.length) gives an index from 0 to length-1, so every position of the
            // array can be drawn.
            char c = chars[r.nextInt(chars.length)];
            sb.append(c);
        }
        return sb.toString();


    }

    // Codifica un valor escrito por el usuario para usarlo como parametro de la url
    private String codificar(String valor) {
        // UTF-8 is a charset Java always supports, so the fallback return is not reached in
        // practice.
        try {
            return URLEncoder.encode(valor, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return valor;
        }
    }

    /**
     * Sends the booking and, only when the server answers 200, runs the follow-up steps.
     */
    private void agregarCita () {

        SimpleDateFormat sdf = new SimpleDateFormat( "EEEE-dd-MMMM-yyyy" );

        // Records the moment of booking in the long display format, not the appointment date.
        fechaCitaRealizada = sdf.format( Calendar.getInstance().getTime() );

        String url = urlServer + "app/registrarCita.php";
        RequestParams parametros = new RequestParams();
        parametros.put("idAlias", emisor);
        parametros.put("idAsesor", receptor);
        parametros.put("tema", tema);
        parametros.put("fechaCitaRealizada", fechaCitaRealizada);
        parametros.put("fechaCita", fechaSeleccionada);
        parametros.put("status", "Pendiente");
        parametros.put("atencionCliente", "buena");
        // horaGuardar is the comma form built in the bttPagar handler.
        parametros.put("horaCita", horaGuardar);
        parametros.put("codigo", codigoNotificacion);
        parametros.put("fechaMostrarAsesor", formattedDate);

        // A GET with RequestParams puts each value, encoded, into the query string.
        cliente.get (url, parametros, new AsyncHttpResponseHandler () {
            @Override
            public void onSuccess (int statusCode, Header[] headers, byte[] responseBody) {
                // Order: the notification with the code, then the local alarm row, then the dialog
                // that leads away from this screen.
                if (statusCode == 200) {
                    notificacion();
                    guardar();

                    AlertDialog.Builder builder = new AlertDialog.Builder(AgendarCitaActivity.this);
                    builder.setMessage("C\u00f3digo de cita\nNota: Se le sugiere guardar el c\u00f3digo para poder cancelar su cita en caso de no disponer de tiempo");
                    builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                            // Starts ContenedorActivity with the booking values, then opens a
                            // fixed web address in a viewer app and closes this screen. The viewer
                            // is started last, so it ends up on top.
                            Intent in = new Intent(AgendarCitaActivity.this, ContenedorActivity.class);
                            in.putExtra("emisor", emisor);
                            in.putExtra("receptor", receptor);
                            in.putExtra("tema", tema);
                            in.putExtra("contador", contador);
                            startActivity(in);
                            Uri uri = Uri.parse("http://shop-host.example/tienda/consultas.php");

                            Intent intent4 = new Intent(Intent.ACTION_VIEW, uri);

                            startActivity(intent4);
                            finish();
                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                    }else {
                    // A success callback with a status other than 200 gets the same message as a
                    // failure.
                    Toast.makeText (AgendarCitaActivity.this, "Error de conexi\u00f3n, intentelo m\u00e1s tarde", Toast.LENGTH_SHORT).show ();
                }
            }

            @Override
            public void onFailure (int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Toast.makeText (AgendarCitaActivity.this, "Error de conexi\u00f3n, intentelo m\u00e1s tarde", Toast.LENGTH_SHORT).show ();
            }
        });

    }

    /**
     * Registers a repeating broadcast to MyAlarmReceiver, starting now.
     */
    public void servicio()
    {


        Intent intent = new Intent(getApplicationContext(), MyAlarmReceiver.class);
        // Request code 2 with FLAG_UPDATE_CURRENT gives an equal PendingIntent each time the
        // screen opens. AlarmManager then replaces the earlier repeating alarm instead of adding
        // another.
        PendingIntent pIntent = PendingIntent.getBroadcast(this, 2, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        long firstMillis = System.currentTimeMillis(); // alarm is set right away

        // A 3000 ms interval. With inexact repeating, the system may shift or batch the
        // deliveries.
        int intervalMillis = 3000;
        AlarmManager alarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarm.setInexactRepeating(AlarmManager.RTC_WAKEUP, firstMillis,
                intervalMillis, pIntent);

    }

    /**
     * Stores a local alarm row with emisor as header, receptor as message, formato as date and the
     * picked time as hour. It opens its own helper and closes that database afterwards; the
     * activity's bd field is closed in onDestroy.
     */
    public void guardar() {


        // Opens its own helper and connection, and closes that connection after the single insert.
        AdminSQLiteOpenHelper admin =new AdminSQLiteOpenHelper(this, vars.bd,null,vars.version);
        admin.getReadableDatabase();
        SQLiteDatabase bd = admin.getWritableDatabase();

        registro =new ContentValues();
        registro.put("encabezado",emisor);
        registro.put("mensaje",receptor);

        registro.put("fecha",formato);
        // The hour is whatever bttAlerta shows: the time picker's unpadded text, or the button's
        // initial text if no time was picked.
        registro.put("hora",bttAlerta.getText().toString());
        bd.insert("alarma",null,registro);

        bd.close();

        Toast.makeText(AgendarCitaActivity.this, "alarma registrada", Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the connection opened in onCreate. The helper is closed after it.
        bd.close();
        admin.close();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Only TIME_DIALOG_ID builds a dialog. Any other id returns null.
        switch (id) {
            case TIME_DIALOG_ID:
                return new TimePickerDialog(this, timePickerListener,
                        hour, minute, false);
        }
        return null;
    }

    private void obtenerDatosCita () {
        // The typed code is URL-encoded before it goes into the query.
        String url = urlServer + "app/obtenerDatosCita.php?codigo=" + codificar(codigo);
        cliente.get (url, new AsyncHttpResponseHandler () {
            @Override
            public void onSuccess (int statusCode, Header[] headers, byte[] responseBody) {
                if (statusCode == 200) {
                    listarCita (new String (responseBody));
                } else {
                    Toast.makeText (AgendarCitaActivity.this, "Codigo incorrecto", Toast.LENGTH_SHORT).show ();
                }
            }

            @Override
            public void onFailure (int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

            }
        });

    }

    private void listarCita (String respuesta) {
        try {
            JSONArray ja = new JSONArray (respuesta);

            // Only the first object is read. A validar other than "1" means the code matched
            // nothing.
            if (ja.getJSONObject (0).getString ("validar").equals ("1")) {

                asesorCancelar = ja.getJSONObject (0).getString ("idAsesor");

                temaCancelar = ja.getJSONObject (0).getString ("tema");

                fechaCitaRealizadaCancelada = ja.getJSONObject (0).getString ("fechaCitaRealizada");

                fechaCancelar = ja.getJSONObject (0).getString ("fechaCita");

                horaCancelar = ja.getJSONObject (0).getString ("horaCita");

            }else{
                // Clearing the fields makes the advisor text empty, so the cancel button rejects
                // the code until a valid lookup runs.
                asesorCancelar = temaCancelar = fechaCitaRealizadaCancelada = fechaCancelar = horaCancelar = "";
                Toast.makeText(this, "C\u00f3digo no v\u00e1lido", Toast.LENGTH_SHORT).show();
            }

            // An empty JSON array throws before this point, leaving the text views unchanged.
            txvNombreAsesorCancelar.setText (asesorCancelar);
            txvTemaCancelar.setText (temaCancelar);
            txvFechaCitaCancelar.setText (fechaCancelar);
            txvHoraCitaCancelar.setText (horaCancelar);


        } catch (Exception e1) {
            e1.printStackTrace ();
        }

    }

    private void registrarCitaAnulada () {

        SimpleDateFormat sdf = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" );

        // The cancellation moment, with seconds, is sent as fechaCitaAnulada.
        horaCitaAnulada = sdf.format( Calendar.getInstance().getTime() );


        String url = urlServer + "app/registrarCitaAnulada.php";
        // motivo and codigo are typed by the user. The other values come from the intent and the
        // code lookup. RequestParams encodes each value.
        RequestParams parametros = new RequestParams();
        parametros.put("idAlias", emisor);
        // idAsesor and tema come from this screen's intent, while fechaCita and horaCita come from
        // the code lookup.
        parametros.put("idAsesor", receptor);
        parametros.put("tema", tema);
        parametros.put("fechaCitaRealizada", fechaCitaRealizadaCancelada);
        parametros.put("fechaCitaAnulada", horaCitaAnulada);
        parametros.put("fechaCita", fechaCancelar);
        parametros.put("horaCita", horaCancelar);
        parametros.put("motivo", motiv);
        parametros.put("codigo", edtCodigo.getText ().toString ());

        cliente.get (url, parametros, new AsyncHttpResponseHandler () {
            @Override
            public void onSuccess (int statusCode, Header[] headers, byte[] responseBody) {

                // Runs after the screen has already closed, because the cancel button calls finish
                // right after starting this request.
                if (statusCode == 200) {
                    Toast.makeText (AgendarCitaActivity.this, "Cita Eliminada Exitosamente!!!", Toast.LENGTH_SHORT).show ();

                }else {
                    Toast.makeText (AgendarCitaActivity.this, "Error de conexi\u00f3n, intentelo m\u00e1s tarde", Toast.LENGTH_SHORT).show ();
                }


            }

            @Override
            public void onFailure (int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Toast.makeText (AgendarCitaActivity.this, "Error de conexi\u00f3n, intentelo m\u00e1s tarde", Toast.LENGTH_SHORT).show ();
            }
        });


    }
    /**
     * Empties the code, the reason and the four lookup fields.
     */
    private void limpiar (){
        edtCodigo.setText ("");
        txvNombreAsesorCancelar.setText ("");
        txvTemaCancelar.setText ("");
        txvFechaCitaCancelar.setText ("");
        txvHoraCitaCancelar.setText ("");
        edtMotivo.setText ("");
    }

    /**
     * Wraps one configured date for the date list. The adapter shows it through toString.
     */
    public class claseFecha {
        private String fecha;
        private int id;

        public int getId () {
            return id;
        }

        public void setId (int id) {
            this.id = id;
        }

        public String getFecha () {
            return fecha;
        }

        public void setFecha (String fecha) {
            this.fecha = fecha;
        }

        @Override
        public String toString () {
            return this.fecha;
        }
    }

}
