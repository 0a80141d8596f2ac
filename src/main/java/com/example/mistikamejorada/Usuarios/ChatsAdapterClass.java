/*
 * Shows a user's conversations as cards and gives each card two actions. A tap sends a GET to
 * actualizarMensajes.php with the emisor, receptor and tema, ignores the reply, and opens
 * MensajesActivity with those three extras. A long press offers to download the conversation: it
 * fetches the messages from obtenerMensaje.php and writes them as lines to a text file in external
 * storage. The file name is a timestamp fixed when the adapter is created, and miArchivo is the
 * file handle shared between createFile and the later asynchronous write in escribirConversacion.
 */
package com.example.mistikamejorada.Usuarios;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.example.mistikamejorada.ChatsAtributosClass;
import com.example.mistikamejorada.R;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;

public class ChatsAdapterClass extends RecyclerView.Adapter<ChatsAdapterClass.HolderChatsUsuarios> {

    private Context context;
    private AsyncHttpClient cliente;
    private List<ChatsAtributosClass> atributosList;

    /**
     * Set by createFile and read when the download reply reaches escribirConversacion; each
     * download replaces it.
     */
    File miArchivo;
    private String urlServer = "";
    /**
     * Uses the default locale, so day and month names follow the device language. The timestamp
     * below is computed once per adapter, so every download from this instance targets the same
     * file name and rewrites it.
     */
    SimpleDateFormat sdf = new SimpleDateFormat("EEEE-dd-MMMM-yyyy 'A las 'HH:mm:ss");
    String fechaCitaRealizada = sdf.format(Calendar.getInstance().getTime());
    /**
     * Holds the text of the entry being read in escribirConversacion's loop.
     */
    String mensaje = "";

    public ChatsAdapterClass(List<ChatsAtributosClass> atributosList, Context context) {
        this.atributosList = atributosList;
        this.context = context;
    }

    @Override
    public ChatsAdapterClass.HolderChatsUsuarios onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.car_view_chats, parent, false);

        return new ChatsAdapterClass.HolderChatsUsuarios(v);
    }

    @Override
    public void onBindViewHolder(HolderChatsUsuarios holder, final int posicion) {
        // A new client is made on each bind. The listeners below read the field, not a local, so
        // they use whichever client the latest bind stored.
        cliente = new AsyncHttpClient();
        // API 24 and up use https for the same base; older versions use http.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            urlServer = "https://chat-server.example/mistika.space1/";
        }else {
            urlServer = "http://chat-server.example/mistika.space1/";
        }
        // The params are read and set back unchanged; only the background colour differs per row.
        FrameLayout.LayoutParams fl = (FrameLayout.LayoutParams) holder.mensajeBG.getLayoutParams();

        // Contestado "0" gives the errorEnvio colour, and any other value gives the emisor colour;
        // a null value throws NullPointerException at equals. The same string is also shown as the
        // unread text.
        if(atributosList.get(posicion).getContestado().equals("0")){
            holder.mensajeBG.setBackgroundResource(R.color.errorEnvio);
        }else{
            holder.mensajeBG.setBackgroundResource(R.color.emisor);
        }
        holder.mensajeBG.setLayoutParams(fl);

        // Both the name view and the id view show the receptor id.
        holder.txvnombre.setText(atributosList.get(posicion).getIdReceptor());
        holder.txvIdReceptorChats.setText(atributosList.get(posicion).getIdReceptor());
        holder.txvUltimoMensaje.setText(atributosList.get(posicion).getMensaje());

        holder.txvSinLeer.setText(atributosList.get(posicion).getContestado());

        holder.txvUltimaHora.setText(atributosList.get(posicion).getHora());
        holder.txvTemaChat.setText(atributosList.get(posicion).getTema());

        // Returning true consumes the long press, so the plain click listener does not fire as
        // well.
        holder.cardView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                mostrarDialogoOpciones(atributosList.get(posicion).getIdEmisor(),
                        atributosList.get(posicion).getIdReceptor(), atributosList.get(posicion).getTema());
                return true;
            }
        });

        holder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent inten = new Intent(context, MensajesActivity.class);
                inten.putExtra("emisor", atributosList.get(posicion).getIdEmisor());
                inten.putExtra("receptor", atributosList.get(posicion).getIdReceptor());
                inten.putExtra("tema", atributosList.get(posicion).getTema());

                // The GET is only queued and its reply ignored; the activity starts at once
                // without waiting for the server.
                String url = urlServer + "app/actualizarMensajes.php";
                RequestParams parametros = new RequestParams();
                parametros.put("idEmisor", atributosList.get(posicion).getIdEmisor());
                parametros.put("idReceptor", atributosList.get(posicion).getIdReceptor());
                parametros.put("tema", atributosList.get(posicion).getTema());
                cliente.get(url, parametros, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    }
                });
                context.startActivity(inten);
            }
        });
    }

    private void mostrarDialogoOpciones(final String idEmisor,final String idReceptor,final String tema) {
        // The chosen option is matched by its label text, so renaming a label means changing the
        // comparison too; any choice other than the download shows a toast.
        final CharSequence[] opciones = {"Descargar Conversación", "Cancelar"};
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Elige una Opción");
        builder.setItems(opciones, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (opciones[i].equals("Descargar Conversación")) {
                    createFile(idEmisor, idReceptor, tema);
                } else {
                    Toast.makeText(context, "nada", Toast.LENGTH_SHORT).show();
                }
            }
        });
        builder.show();
    }

    private void createFile(String emisor, String receptor, String tema) {
        // The file goes in the root of external storage, named by the adapter's creation timestamp
        // plus ".txt".
        miArchivo = new File(Environment.getExternalStorageDirectory(), fechaCitaRealizada + ".txt");
        // traerDatos only queues the request, and its callback runs on the main thread after this
        // method returns. createNewFile therefore runs first, and FileOutputStream later creates
        // the file anyway if it is still missing.
        traerDatos(emisor, receptor, tema);
        try {
            miArchivo.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends emisor, receptor and tema as query parameters; only a 200 reply is written, and
     * failures write nothing.
     */
    private void traerDatos(String emisor, String receptor, String tema) {
        String url = urlServer + "app/obtenerMensaje.php";
        RequestParams parametros = new RequestParams();
        parametros.put("idEmisor", emisor);
        parametros.put("idReceptor", receptor);
        parametros.put("tema", tema);
        // Logs the full request URL with its encoded query string.
        Log.e("Url Registro", url + "?" + parametros);
        cliente.get(url, parametros, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                if (statusCode == 200) {
                    escribirConversacion(new String(responseBody));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            }
        });
    }

    /**
     * Expects a JSON array of objects with string fields "mensaje", "idEmisor" and
     * "horaMensajeEnviado". For example,
     * {"horaMensajeEnviado":"10:00","idEmisor":"u1","mensaje":"hola"} becomes the line "10:00 .-
     * u1: hola".
     */
    private void escribirConversacion(String respuesta) {
        try {
            JSONArray ja = new JSONArray(respuesta);
            // Opening without append mode truncates any earlier content; the writer encodes with
            // the platform default charset.
            FileOutputStream fileOutputStream = new FileOutputStream(miArchivo);
            OutputStreamWriter myOutWriter = new OutputStreamWriter(fileOutputStream);
            Log.e("Url Registro jajaja", "" + ja);
            for (int i = 0; i < ja.length(); i++) {
                mensaje = ja.getJSONObject(i).getString("mensaje");
                String emisor = ja.getJSONObject(i).getString("idEmisor");
                String horaMensaje = ja.getJSONObject(i).getString("horaMensajeEnviado");

                // Entries whose text is empty are left out of the file.
                if (!mensaje.equals("")) {
                    myOutWriter.append(horaMensaje + " .- " + emisor + ": " + mensaje + "\n");
                }
            }
            // Closing the writer flushes its buffered text to the file before the underlying
            // stream is closed.
            myOutWriter.close();
            fileOutputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return atributosList.size();
    }

    /**
     * Looks up the card's child views once per inflated row, so binding does no findViewById
     * calls.
     */
    static class HolderChatsUsuarios extends RecyclerView.ViewHolder{
        LinearLayout mensajeBG;
        ImageView imageView;
        CardView cardView;
        TextView txvnombre;
        TextView txvIdReceptorChats;
        TextView txvUltimoMensaje;
        TextView txvUltimaHora;
        TextView txvTemaChat;
        TextView txvSinLeer;

        public HolderChatsUsuarios(final View itemView) {
            super(itemView);
            mensajeBG = itemView.findViewById(R.id.linearChat);
            imageView = itemView.findViewById(R.id.fotoPerfilChats);
            cardView = itemView.findViewById(R.id.cardViewChats);
            txvnombre = itemView.findViewById(R.id.txvNombreChat);
            txvIdReceptorChats = itemView.findViewById(R.id.txvIdReceptorChats);
            txvUltimoMensaje = itemView.findViewById(R.id.txvUltimoMensajeChat);
            txvUltimaHora = itemView.findViewById(R.id.txvUltimaHoraChat);
            txvTemaChat = itemView.findViewById(R.id.txvTemaChat);
            txvSinLeer = itemView.findViewById(R.id.txvSinLeerChat);
        }
    }

}
