/*
 * Lists the advisers of the carrera passed as an extra. onCreate reads the emisor and carrera
 * extras and the stored server URL, then obtenerMaestros sends an asynchronous GET. listarMaestros
 * parses the JSON array into maestros and sets the adapter. A tap passes emisor, the tapped
 * adviser's idAlias and the carrera as tema to AgendarCitaActivity.
 */
package com.example.mistikamejorada.Usuarios;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.example.mistikamejorada.R;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

import org.json.JSONArray;

/**
 * The advisers of one specialty (carrera). A tap books an appointment with that adviser.
 */
public class MaestrosEspecialistasActivity extends AppCompatActivity {

    private ListView lsvMaestros;
    private AsyncHttpClient cliente;
    private String emisor = "", carrera = "", urlServer = "";
    /**
     * Positions in the ListView match indices in this list, which the click handler relies on.
     */
    private final ArrayList<String> maestros = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lista);

        emisor = getIntent().getStringExtra("emisor");
        carrera = getIntent().getStringExtra("carrera");
        // Empty when no URL was stored, which leaves the request with only the relative path.
        urlServer = getSharedPreferences("Url mistika", Context.MODE_PRIVATE).getString("URL", "");
        cliente = new AsyncHttpClient();
        lsvMaestros = findViewById(R.id.lsvLista);

        lsvMaestros.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Intent agendar = new Intent(MaestrosEspecialistasActivity.this, AgendarCitaActivity.class);
                agendar.putExtra("emisor", emisor);
                // i indexes maestros directly; this works because the adapter shows exactly this
                // list, in order.
                agendar.putExtra("receptor", maestros.get(i));
                agendar.putExtra("tema", carrera);
                startActivity(agendar);
            }
        });
        obtenerMaestros();
    }

    private void obtenerMaestros() {
        RequestParams parametros = new RequestParams();
        parametros.put("carrera", carrera);
        cliente.get(urlServer + "app/obtenerAsesoresCarrera.php", parametros, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // Only a 200 response is parsed. Other success codes and every failure leave the
                // list empty, with no message to the user.
                if (statusCode == 200) {
                    listarMaestros(new String(responseBody));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

            }
        });
    }

    private void listarMaestros(String respuesta) {
        try {
            // Expects an array of objects that each carry idAlias; for example [{"idAlias":"luz"}]
            // gives one row, luz.
            JSONArray ja = new JSONArray(respuesta);
            for (int i = 0; i < ja.length(); i++) {
                maestros.add(ja.getJSONObject(i).getString("idAlias"));
            }
            lsvMaestros.setAdapter(new ArrayAdapter<>(this, R.layout.list_item, maestros));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
