/*
 * Lists the user's chats from the server and controls access to a paid appointment chat through a
 * code dialog. onCreateView reads the server URL, user id and saved code from shared preferences.
 * It then shows the code dialog, requests storage permission, binds the RecyclerView and starts
 * the chat-list request. A code is checked against consultarPago.php. A "PAGADO" reply leads,
 * through obtenerDatosCita and listaDatos, to opening MensajesActivity. The codigo field and the
 * "CodigoAcceso" store carry the code between these asynchronous callbacks.
 */
package com.example.mistikamejorada.Usuarios;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.mistikamejorada.ChatsAtributosClass;
import com.example.mistikamejorada.R;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatsFragment extends Fragment {

    private View lnlSinConversaciones;
    private AsyncHttpClient cliente;
    private SharedPreferences prefs;
    /**
     * Endpoint paths are appended straight after this value with no separator, so the stored URL
     * has to end where "app/..." can follow.
     */
    private String urlServer;
    private SharedPreferences prefsUrl, prefsDatosCita;
    /**
     * emisor is the logged-in user's id from "Datos Usuario". receptor and tema are filled by
     * listaDatos from the first appointment record before MensajesActivity starts.
     */
    private String emisor, receptor, tema;
    /**
     * Holds the last accepted code under "codigoConsulta". borrarSharedPreferences wipes the whole
     * store.
     */
    private SharedPreferences codigoAcceso;
    private EditText edtCodigo;
    /**
     * The code in use, shared by every request method. setCodigo loads it from storage, and the
     * dialog's Ok button replaces it with the typed text.
     */
    private String codigo;
    private View view;
    private RecyclerView rv;
    /**
     * The same list instance is handed to the adapter, so rows appended by agregarChat show up
     * once the adapter is notified.
     */
    private List<ChatsAtributosClass> atributosList;
    private ChatsAdapterClass adapter;
    /**
     * Request code that onRequestPermissionsResult matches to recognise this permission request.
     */
    private static final int miPermisoRequestWriteExternal = 1;

    public ChatsFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_chats, container, false);
        codigoAcceso = getActivity().getSharedPreferences("CodigoAcceso", Context.MODE_PRIVATE);
        prefs = getActivity().getSharedPreferences("Datos Usuario", Context.MODE_PRIVATE);
        prefsUrl = getActivity().getSharedPreferences("Url mistika", Context.MODE_PRIVATE);
        prefsDatosCita = getActivity().getSharedPreferences("Datos Cita", Context.MODE_PRIVATE);
        // With nothing saved the base is empty, and each request URL is only the relative endpoint
        // path.
        urlServer = prefsUrl.getString("URL", "");
        cliente = new AsyncHttpClient();
        // Defaults to an empty string when no user id was saved, and then it is sent as such in
        // the chat query.
        emisor = prefs.getString("emisor", "");
        // revisarCodigo creates edtCodigo, so it must run before setCodigo, which writes the
        // saved code into that field.
        revisarCodigo();
        setCodigo();
        revisarPermisos();
        atributosList = new ArrayList<>();
        rv = view.findViewById(R.id.chatsRecyclerView);
        LinearLayoutManager lm = new LinearLayoutManager(getContext());
        rv.setLayoutManager(lm);
        // The adapter receives the fragment's own list, which agregarChat later appends to.
        adapter = new ChatsAdapterClass(atributosList, getContext());
        rv.setAdapter(adapter);
        // Asynchronous; rows arrive later through listarChats.
        obtenerChatsUsuarios();

        // Only a code already saved is rechecked automatically. The dialog is shown in either
        // case.
        if (!getCodigo().equals("")) {
            codigoAunValidado();
        }
        if (rv.equals("")) {
            lnlSinConversaciones.setVisibility(View.VISIBLE);
        }

        return view;
    }

    private void iniciarAutomaticamente() {
        guardarCodigo();
    }

    @SuppressLint("SetTextI18n")
    private void codigoAunValidado() {
        String url = urlServer + "app/consultarPago.php?";
        String parametros = "codigo=" + codigo;
        // Uses the codigo value that setCodigo just loaded from storage.
        cliente.get(url + parametros, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // Any status other than 200 is ignored, even within the success callback.
                if (statusCode == 200) {
                    String data = new String(responseBody);
                    siONo(data);
                }
            }

            // A failed recheck is silent, unlike guardarCodigo, which shows a connection message.
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

            }
        });
    }

    /**
     * A "pago" value of "PAGADO" stores the code again and reruns guardarCodigo. Any other value wipes
     * the saved code and blanks the dialog field. Malformed JSON or a missing "pago" is only
     * logged.
     */
    private void siONo(String respuesta) {
        try {
            JSONObject jso = new JSONObject(respuesta);
            if (jso.getString("pago").equals("PAGADO")) {
                guardarPreferencesCodigo(codigo);
                // Issues a second consultarPago request. For example, saved code X, reply
                // {"pago":"PAGADO"}, code stored again, guardarCodigo, second PAGADO, appointment
                // data requested, chat screen opened without the user pressing Ok.
                iniciarAutomaticamente();
            } else {
                // Removes every key in "CodigoAcceso", not only codigoConsulta.
                borrarSharedPreferences();
                edtCodigo.setText("");
            }

        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    private void borrarSharedPreferences() {
        codigoAcceso.edit().clear().apply();
    }

    /**
     * Builds a new EditText and dialog each time the view is created. Ok copies the trimmed text
     * into codigo and sends it to guardarCodigo. The code is saved only if the server later
     * answers "PAGADO". Cancel only closes the dialog.
     */
    private void revisarCodigo() {
        final AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
        alert.setMessage("Ingrese el código de cita");
        edtCodigo = new EditText(getContext());
        alert.setView(edtCodigo);
        alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                codigo = edtCodigo.getText().toString().trim();
                guardarCodigo();
            }
        });
        alert.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });
        alert.show();
    }

    /**
     * Asks the server for the payment state of codigo and hands the reply to
     * respuestaIngresarCodigo. A failed request shows a connection message.
     */
    private void guardarCodigo() {
        String url = urlServer + "app/consultarPago.php?codigo=" + codigo;
        cliente.get(url, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                if (statusCode == 200) {
                    String data = new String(responseBody);
                    respuestaIngresarCodigo(data);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Toast.makeText(getContext(), "Revisar Conexión a internet", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Maps the server's "pago" value to an action. "PENDIENTE", "2" and any unknown value only
     * show a message, and only "PAGADO" fetches the appointment and stores the code. A reply
     * without "pago" or that is not JSON throws, and the exception is only logged.
     */
    private void respuestaIngresarCodigo(String respuesta) {
        try {
            JSONObject jso = new JSONObject(respuesta);
            String pago = jso.getString("pago");
            if (pago.equals("PENDIENTE")) {
                Toast.makeText(getContext(), "Realiza tu pago para poder acceder a tu chat", Toast.LENGTH_SHORT).show();
            } else if (pago.equals("PAGADO")) {
                obtenerDatosCita();
                guardarPreferencesCodigo(codigo);
            } else if (pago.equals("2")) {
                Toast.makeText(getContext(), "Este código ya se ha utilizado", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getContext(), "Este código no existe", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Requires edtCodigo to exist. With nothing saved, codigo becomes an empty string and the
     * field is left untouched.
     */
    private void setCodigo() {
        codigo = getCodigo();
        if (!TextUtils.isEmpty(codigo)) {
            edtCodigo.setText(codigo);
        }
    }

    /**
     * Returns an empty string when no code was saved, which is how onCreateView decides to skip
     * the recheck.
     */
    private String getCodigo() {
        return codigoAcceso.getString("codigoConsulta", "");
    }


    /**
     * Overwrites any earlier code stored under codigoConsulta.
     */
    private void guardarPreferencesCodigo(String codigo) {
        SharedPreferences.Editor editor = codigoAcceso.edit();
        editor.putString("codigoConsulta", codigo);
        editor.apply();
        editor.commit();
    }

    /**
     * Asks consultarDatosPagados.php for the appointment tied to the paid code. A failure is
     * dropped silently and no chat screen opens.
     */
    private void obtenerDatosCita() {
        String url = urlServer + "app/consultarDatosPagados.php?codigo=" + codigo;

        cliente.get(url, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                if (statusCode == 200) {
                    String data = new String(responseBody);
                    listaDatos(data);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

            }
        });
    }

    /**
     * Only the first array element is read. An empty array makes getJSONObject(0) throw, the
     * exception is logged, and MensajesActivity is not started.
     */
    private void listaDatos(String respuesta) {
        try {
            JSONArray ja = new JSONArray(respuesta);

            datosCita dato = new datosCita();
            dato.setIdAsesor(ja.getJSONObject(0).getString("idAsesor"));
            dato.setTema(ja.getJSONObject(0).getString("tema"));
            receptor = ja.getJSONObject(0).getString("idAsesor");
            tema = ja.getJSONObject(0).getString("tema");
            // MensajesActivity receives the advisor as receptor, the user as emisor, plus the
            // topic and the code.
            Intent i = new Intent(getContext(), MensajesActivity.class);
            i.putExtra("receptor", receptor);
            i.putExtra("emisor", emisor);
            i.putExtra("tema", tema);
            i.putExtra("codigo", codigo);

            startActivity(i);


        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void obtenerChatsUsuarios() {
        // The stored user id is sent as the idReceptor parameter.
        String url = urlServer + "app/obtenerChatUsuario.php?idReceptor=" + emisor;
        cliente.get(url, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                if (statusCode == 200) {
                    String data = new String(responseBody);
                    listarChats(data);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

            }
        });
    }

    /**
     * Each element must carry all six keys. A missing key throws and ends the loop, keeping rows
     * already added. For example, with three elements and the second lacking "tema", only the
     * first row is shown.
     */
    private void listarChats(String respuesta) {
        try {
            JSONArray ja = new JSONArray(respuesta);

            for (int i = 0; i < ja.length(); i++) {
                agregarChat(ja.getJSONObject(i).getString("idEmisor"),
                        ja.getJSONObject(i).getString("mensaje"), ja.getJSONObject(i).getString("horaMensajeEnviado"),
                        ja.getJSONObject(i).getString("tema"), ja.getJSONObject(i).getString("idReceptor"), ja.getJSONObject(i).getString("contestado"));
            }

        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Arguments are stored in order as idEmisor, mensaje, hora, tema, idReceptor and contestado.
     * The whole adapter is notified for each row, so n rows cause n full refreshes.
     */
    public void agregarChat(String nombre, String ultimoMensaje, String hora, String tema, String idReceptor, String contestado) {
        ChatsAtributosClass chatAtributo = new ChatsAtributosClass();
        chatAtributo.setIdEmisor(nombre);
        chatAtributo.setMensaje(ultimoMensaje);
        chatAtributo.setHora(hora);
        chatAtributo.setTema(tema);
        chatAtributo.setIdReceptor(idReceptor);
        chatAtributo.setContestado(contestado);
        atributosList.add(chatAtributo);
        adapter.notifyDataSetChanged();
    }

    /**
     * Holds one appointment's advisor id and topic. toString joins them with no separator, so "7"
     * and "Amor" give "7Amor".
     */
    public class datosCita {
        private String idAsesor;
        private String tema;

        public String getIdAsesor() {
            return idAsesor;
        }

        public void setIdAsesor(String idAsesor) {
            this.idAsesor = idAsesor;
        }

        public String getTema() {
            return tema;
        }

        public void setTema(String tema) {
            this.tema = tema;
        }

        @Override
        public String toString() {
            return idAsesor + tema;
        }
    }

    /**
     * Asks only when the permission is missing and no rationale is due. When a rationale is due,
     * nothing is requested.
     */
    private void revisarPermisos() {
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED && !ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, miPermisoRequestWriteExternal);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case miPermisoRequestWriteExternal:
                // An empty result array is treated as a denial, the same as an explicit refusal.
                if (!(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    Toast.makeText(getContext(), "Permiso denegado", Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                break;
        }
    }
}
