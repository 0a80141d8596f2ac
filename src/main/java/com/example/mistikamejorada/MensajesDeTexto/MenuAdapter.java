/*
 * Binds a list of MenuUsuarios to RecyclerView rows, each row showing its name and drawable. The
 * adapter itself is the click listener of every inflated row and forwards each tap to the single
 * listener set through setOnClickListener. The caller therefore receives only the row view and
 * must work out the position itself.
 */
package com.example.mistikamejorada.MensajesDeTexto;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.example.mistikamejorada.R;

import java.util.ArrayList;

/**
 * Rows of the menu, each its image and name. The listener given to setOnClickListener hears a
 * tap on any row's view.
 */
public class MenuAdapter extends RecyclerView.Adapter<MenuAdapter.ViewHolderMenu> implements View.OnClickListener {

    /**
     * Kept by reference, not copied, so later changes to the list show only after the caller
     * notifies the adapter.
     */
    private ArrayList<MenuUsuarios> listaMenu;
    private View.OnClickListener listener;

    public MenuAdapter(ArrayList<MenuUsuarios> listaMenu) {
        this.listaMenu = listaMenu;
    }

    @Override
    public ViewHolderMenu onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_menu, parent, false);
        // The adapter, not the holder, hears the click. One registration per inflated view
        // therefore keeps working when the view is recycled for other positions.
        view.setOnClickListener(this);
        return new ViewHolderMenu(view);
    }

    @Override
    public void onBindViewHolder(ViewHolderMenu holder, int position) {
        holder.txvOpcion.setText(listaMenu.get(position).getNombre());
        // getImagen is used as a drawable resource id.
        holder.imgOpcion.setImageResource(listaMenu.get(position).getImagen());
    }

    @Override
    public int getItemCount() {
        return listaMenu.size();
    }

    public void setOnClickListener(View.OnClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View view) {
        // Taps that arrive before a listener is set are dropped silently.
        if (listener != null) {
            listener.onClick(view);
        }
    }

    static class ViewHolderMenu extends RecyclerView.ViewHolder {
        TextView txvOpcion;
        ImageView imgOpcion;

        ViewHolderMenu(View itemView) {
            super(itemView);
            txvOpcion = itemView.findViewById(R.id.txvOpcion);
            imgOpcion = itemView.findViewById(R.id.imgOpcion);
        }
    }
}
