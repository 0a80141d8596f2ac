/*
 * Binds a list of chat messages into card rows for a RecyclerView, placing each row on the right
 * or left by its message type and tinting its background. onCreateViewHolder inflates a card, and
 * the holder caches its child views. onBindViewHolder then rewrites the layout params, the texts
 * and an optional attached picture for each position, and Picasso loads that picture from the
 * server. The picture URL is urlServer plus "app/" plus the message's stored path, and the
 * thumbnail loader and the tap handler both build it the same way.
 */
package com.example.mistikamejorada.MensajesDeTexto;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.RequestQueue;
import com.example.mistikamejorada.R;
import com.example.mistikamejorada.Usuarios.mostrarImagen;
import com.example.mistikamejorada.VolleyRP;
import com.squareup.picasso.Picasso;

import java.util.List;

public class MensajesAdapter extends RecyclerView.Adapter<MensajesAdapter.MensajesViewHolder> {

    /**
     * Backing list held by reference; getItemCount and every bind read it directly, so its size
     * and order define the rows.
     */
    private List<MensajeDeTexto> mensajeDeTextos;
    private Context context;

    /**
     * Base server address; image URLs append "app/" and the message's relative image path to it.
     */
    private String urlServer = "http://chat-server.example/mistika.space1/";

    private VolleyRP volley;
    RequestQueue request;

    /**
     * The constructor fetches the request queue through VolleyRP.getInstance, so the context must
     * already be usable when the adapter is built.
     */
    public MensajesAdapter(List<MensajeDeTexto> mensajeDeTextos, Context context) {
        this.mensajeDeTextos = mensajeDeTextos;
        this.context = context;
        volley = VolleyRP.getInstance(context);
        request = volley.getRequestQueue();
    }


    @Override
    public MensajesViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself.
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.card_view_mensajes, parent, false);
        return new MensajesViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final MensajesViewHolder holder, final int posicion) {
        FrameLayout.LayoutParams fl;
        RelativeLayout.LayoutParams rl;
        LinearLayout.LayoutParams llmensaje, llhora, llemisor;

        // The casts assume the card sits in a RelativeLayout, mensajeBG in a FrameLayout and the
        // three texts in a LinearLayout; any other nesting throws ClassCastException here.
        rl = (RelativeLayout.LayoutParams) holder.cardView.getLayoutParams();
        fl = (FrameLayout.LayoutParams) holder.mensajeBG.getLayoutParams();
        llmensaje = (LinearLayout.LayoutParams) holder.tvMensaje.getLayoutParams();
        llhora = (LinearLayout.LayoutParams) holder.tvHora.getLayoutParams();
        llemisor = (LinearLayout.LayoutParams) holder.tvEmisor.getLayoutParams();

        // Type 1 goes on the right, coloured emisor, or errorEnvio when getColorMensaje is false.
        // Type 2 goes on the left, coloured receptor. Any other type matches neither branch, so
        // colour, alignment and picture visibility keep what the recycled view last had.
        if (mensajeDeTextos.get(posicion).getTipoMensaje() == 1) {

            if (mensajeDeTextos.get(posicion).getColorMensaje()) {
                holder.mensajeBG.setBackgroundResource(R.color.emisor);
            } else {
                holder.mensajeBG.setBackgroundResource(R.color.errorEnvio);
            }

            //Deja el mensaje alineado hacia la derecha
            rl.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
            // The left rule was cleared first by giving it subject 0; a card with both
            // parent-align rules would stretch across the whole parent.
            rl.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            //Alinea el mensaje del emisor
            fl.gravity = Gravity.RIGHT;
            //Alinea la hora del emisor
            llhora.gravity = Gravity.RIGHT;
            llmensaje.gravity = Gravity.RIGHT;
            llemisor.gravity = Gravity.RIGHT;
            holder.tvMensaje.setGravity(Gravity.RIGHT);


            // An empty or null path hides the picture with GONE so it takes no space; otherwise
            // Picasso fills it asynchronously.
            if (!TextUtils.isEmpty(mensajeDeTextos.get(posicion).getRutaImagen())) {
                holder.mensajeFotoAsesor.setVisibility(View.VISIBLE);
                cargarImagenDeInternetUrlConPicasso(mensajeDeTextos.get(posicion).getRutaImagen(), holder);
            } else {
                holder.mensajeFotoAsesor.setVisibility(View.GONE);
            }
        } else if (mensajeDeTextos.get(posicion).getTipoMensaje() == 2) {
            holder.mensajeBG.setBackgroundResource(R.color.receptor);
            //Deja el mensaje alineado hacia la izquierda
            rl.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            rl.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            //Alinea el mensaje del receptor
            fl.gravity = Gravity.LEFT;
            //Alinea la hora del receptor
            llhora.gravity = Gravity.LEFT;
            llmensaje.gravity = Gravity.LEFT;
            llemisor.gravity = Gravity.LEFT;
            holder.tvMensaje.setGravity(Gravity.LEFT);

            if (!TextUtils.isEmpty(mensajeDeTextos.get(posicion).getRutaImagen())) {
                holder.mensajeFotoAsesor.setVisibility(View.VISIBLE);
                cargarImagenDeInternetUrlConPicasso(mensajeDeTextos.get(posicion).getRutaImagen(), holder);
            } else {
                holder.mensajeFotoAsesor.setVisibility(View.GONE);
            }

        }
        // Writing the params back makes each view request a new layout with the changed rules and
        // gravities.
        holder.cardView.setLayoutParams(rl);
        holder.mensajeBG.setLayoutParams(fl);
        holder.tvHora.setLayoutParams(llhora);
        holder.tvMensaje.setLayoutParams(llmensaje);
        holder.tvEmisor.setLayoutParams(llemisor);

        holder.tvEmisor.setText(mensajeDeTextos.get(posicion).getIdEmisor());
        holder.tvMensaje.setText(mensajeDeTextos.get(posicion).getMensaje());
        holder.tvHora.setText(mensajeDeTextos.get(posicion).getHoraMensajeEnviado());

        // On API 24 and up the card background's alpha is zeroed, and older versions get a
        // transparent colour instead; either way only mensajeBG's colour shows.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            holder.cardView.getBackground().setAlpha(0);
        } else {
            holder.cardView.setBackgroundColor(ContextCompat.getColor(context,
                    android.R.color.transparent));
        }
        // Resets the base to the same address as the field initializer before the click listener
        // below reads it.
        urlServer = "http://chat-server.example/mistika.space1/";

        // Attached whether or not the picture is shown. It captures posicion at bind time and
        // opens mostrarImagen with the full URL in the "urlImagenServer" extra; for example, path
        // "img/a.jpg" gives the base plus "app/img/a.jpg".
        holder.mensajeFotoAsesor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent in = new Intent(context, mostrarImagen.class);
                in.putExtra("urlImagenServer", urlServer + "app/"+mensajeDeTextos.get(posicion).getRutaImagen());
                context.startActivity(in);
            }
        });
    }

    /**
     * Builds the same URL as the tap handler and lets Picasso download, cache and set the bitmap
     * on the holder's image view.
     */
    private void cargarImagenDeInternetUrlConPicasso(String rutaImagen, MensajesViewHolder holder) {
        String urlImagen = urlServer + "app/" + rutaImagen;
        Picasso.get().load(urlImagen).into(holder.mensajeFotoAsesor);
    }

    @Override
    public int getItemCount() {
        return mensajeDeTextos.size();
    }

    /**
     * Looks up the card's child views once per inflated row, so binding does no findViewById
     * calls.
     */
    static class MensajesViewHolder extends RecyclerView.ViewHolder {
        CardView cardView;
        TextView tvEmisor, tvMensaje, tvHora;
        ImageView mensajeFotoAsesor;
        LinearLayout mensajeBG;

        MensajesViewHolder(final View itemView) {
            super(itemView);
            cardView = itemView.findViewById(R.id.cvMensaje);
            mensajeBG = itemView.findViewById(R.id.linear_mensaje);
            tvEmisor = itemView.findViewById(R.id.emisor);
            tvMensaje = itemView.findViewById(R.id.mensajeMensaje);
            tvHora = itemView.findViewById(R.id.horaMensaje);
            mensajeFotoAsesor = itemView.findViewById(R.id.mensajeFotoAsesor);
        }
    }
}
