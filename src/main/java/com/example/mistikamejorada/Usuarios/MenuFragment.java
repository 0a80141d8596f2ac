/*
 * Shows a two-item menu in a RecyclerView and acts on taps by the tapped item's name. The logout
 * item asks for confirmation, then requests deletion of the user's token on the server and opens
 * ContenedorActivity with a "salir" extra. The store item opens a web page in an external viewer.
 * The user id comes from shared preferences when the view is created.
 */
package com.example.mistikamejorada.Usuarios;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.mistikamejorada.MensajesDeTexto.MenuAdapter;
import com.example.mistikamejorada.MensajesDeTexto.MenuUsuarios;
import com.example.mistikamejorada.R;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

public class MenuFragment extends Fragment {
    private ArrayList<MenuUsuarios> listaMenu;
    private RecyclerView recyclerView;
    private String urlServer="";
    /**
     * Name of the last tapped item; the logout dialog callback reads it later and passes it as the
     * "salir" extra.
     */
    private String opcion ="";
    /**
     * Value stored under "emisor", or empty if absent; it is used as the id of the token to
     * delete.
     */
    private String usuario="";
    private SharedPreferences prefsUrl;
    private SharedPreferences prefsUsuario;
    private AsyncHttpClient cliente;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view =inflater.inflate(R.layout.fragment_menu, container,false);
        cliente = new AsyncHttpClient();
        prefsUrl = getActivity().getSharedPreferences("Url mistika", Context.MODE_PRIVATE);
        prefsUsuario = getActivity().getSharedPreferences("Datos Usuario", Context.MODE_PRIVATE);
        urlServer = prefsUrl.getString("URL", "");
        usuario = prefsUsuario.getString("emisor", "");
        listaMenu =new ArrayList<>();
        recyclerView =view.findViewById(R.id.rcvOpciones);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // The list is filled before the adapter is built, so both items are present from the first
        // layout.
        llenarListaMenu();
        MenuAdapter adapter = new MenuAdapter(listaMenu);
        recyclerView.setAdapter(adapter);
        adapter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Maps the tapped row to its adapter position and then to the item name; branching
                // is by display text, so it must match the names added in llenarListaMenu.
                opcion =listaMenu.get(recyclerView.getChildAdapterPosition(view)).getNombre();
                if (opcion.equals("Salir")){
                    new AlertDialog.Builder(getContext())
                            .setMessage("¿Desea cerrar sesión?")
                            .setPositiveButton("Cerrar sesión", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    Intent intent =new Intent(getContext(), ContenedorActivity.class);
                                    // Always carries "Salir", the only value that can reach this
                                    // branch.
                                    intent.putExtra("salir",opcion);
                                    // The deletion request is asynchronous and does not delay the
                                    // navigation that follows.
                                    eliminarToken();
                                    startActivity(intent);
                                }
                            })
                            .setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.cancel();
                                }
                            })
                            .show();
                }else if(opcion.equals("Tienda")){
                    Uri uri = Uri.parse("http://tienda.example/tienda.php"); // missing 'http://' will cause crashed
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                }
            }
        });
        return view;
    }
    private void eliminarToken() {
        // Builds the URL from the string resource, not from the URL stored in preferences.
        String urlServidor = getString(R.string.urlServidor);
        String url =urlServidor+"app/eliminarToken.php?idToken="+ usuario;
        Log.e("Eliminar token", ""+url);
        cliente.get(url, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // A reply other than 200 shows a toast; transport failures reach the empty
                // onFailure and show nothing.
                if(statusCode==200){
                    System.out.println("ok");
                }else{
                    Toast.makeText(getContext(), "Error de conexión, intentelo más tarde", Toast.LENGTH_SHORT).show();
                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            }
        });
    }

    /**
     * Display order follows insertion order; the names must match those compared in the click
     * handler.
     */
    private void llenarListaMenu() {
        listaMenu.add(new MenuUsuarios("Tienda",R.drawable.tienda));
        listaMenu.add(new MenuUsuarios("Salir",R.drawable.salir));
    }
}
