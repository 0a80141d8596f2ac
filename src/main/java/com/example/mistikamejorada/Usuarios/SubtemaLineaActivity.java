/*
 * Lists the subtopics of the linea passed as an extra. obtenerSubtemas fetches them asynchronously
 * from the stored server URL. listarSubtemas fills two parallel lists, subtemas and asesores, from
 * the JSON array. A tap sends emisor, the adviser at the same index as receptor and the subtopic
 * as tema to AgendarCitaActivity.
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
 * The subtopics of one wellness line. A tap books an appointment on that subtopic with its
 * adviser.
 */
public class SubtemaLineaActivity extends AppCompatActivity {

    private ListView lsvSubtemas;
    private AsyncHttpClient cliente;
    private String emisor = "", linea = "", urlServer = "";
    /**
     * subtemas and asesores are parallel: index i of each comes from the same JSON object.
     */
    private final ArrayList<String> subtemas = new ArrayList<>();
    private final ArrayList<String> asesores = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lista);

        emisor = getIntent().getStringExtra("emisor");
        linea = getIntent().getStringExtra("linea");
        urlServer = getSharedPreferences("Url mistika", Context.MODE_PRIVATE).getString("URL", "");
        cliente = new AsyncHttpClient();
        lsvSubtemas = findViewById(R.id.lsvLista);

        lsvSubtemas.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Intent agendar = new Intent(SubtemaLineaActivity.this, AgendarCitaActivity.class);
                agendar.putExtra("emisor", emisor);
                // Both lists are read at the tapped position, which works because the adapter
                // shows subtemas in order.
                agendar.putExtra("receptor", asesores.get(i));
                agendar.putExtra("tema", subtemas.get(i));
                startActivity(agendar);
            }
        });
        obtenerSubtemas();
    }

    private void obtenerSubtemas() {
        RequestParams parametros = new RequestParams();
        parametros.put("linea", linea);
        cliente.get(urlServer + "app/obtenerSubtemasLinea.php", parametros, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // Only 200 is parsed. Everything else, failures included, leaves an empty list
                // with no message.
                if (statusCode == 200) {
                    listarSubtemas(new String(responseBody));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

            }
        });
    }

    private void listarSubtemas(String respuesta) {
        try {
            JSONArray ja = new JSONArray(respuesta);
            for (int i = 0; i < ja.length(); i++) {
                // Each object needs subtema and idAsesor; for example
                // [{"subtema":"A","idAsesor":"luz"}] gives row A, which books with luz.
                subtemas.add(ja.getJSONObject(i).getString("subtema"));
                // If this lookup throws, subtemas already holds this object's entry. The catch
                // then skips setAdapter, so the list stays blank.
                asesores.add(ja.getJSONObject(i).getString("idAsesor"));
            }
            lsvSubtemas.setAdapter(new ArrayAdapter<>(this, R.layout.list_item, subtemas));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
