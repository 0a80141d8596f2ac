/*
 * Shows six circular specialty images, and tapping one opens MaestrosEspecialistasActivity. Each
 * listener passes the user id from "Datos Usuario" as "emisor" and a fixed uppercase specialty
 * name as "carrera". cargarControles must run before cargarEventos, because the listeners are
 * attached to the views it looks up.
 */
package com.example.mistikamejorada.Usuarios;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.example.mistikamejorada.R;

import de.hdodenhof.circleimageview.CircleImageView;

public class EspecialistasFragment extends Fragment {
    private View view;

    /**
     * One image per specialty, each found by id in fragment_especialistas.
     */
    private CircleImageView civReiki, civTarotista, civHakomi, civAngeloterapeuta, civYoruba, civChaman;

    /**
     * Shared by all six listeners and overwritten on each tap just before being sent, so it only
     * holds the last specialty tapped.
     */
    private String carrera;

    private SharedPreferences prefs, preferences;
    private String emisor, urlServer;

    public EspecialistasFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_especialistas, container, false);

        // Must come first, or cargarEventos would call setOnClickListener on views not yet found.
        cargarControles();
        cargarEventos();
        // Read after the listeners are attached. This still works because each listener reads the
        // emisor field when tapped, not when created.
        preferences = getActivity().getSharedPreferences("Datos Usuario", Context.MODE_PRIVATE);
        // Defaults to an empty string when no user id is stored, and that empty value is then sent
        // with every tap.
        emisor = preferences.getString("emisor","");
        return view;
    }


    private void cargarControles(){
        civReiki = view.findViewById(R.id.civReiki);
        civTarotista = view.findViewById(R.id.civTarotista);
        civHakomi = view.findViewById(R.id.civHakomi);
        civAngeloterapeuta = view.findViewById(R.id.civAngeloterapeuta);
        civYoruba = view.findViewById(R.id.civYoruba);
        civChaman = view.findViewById(R.id.civChaman);
    }

    /**
     * The six listeners differ only in the carrera string. For example, tapping civTarotista sends
     * carrera "TAROTISTA" with the current emisor.
     */
    private void cargarEventos(){
        civReiki.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent a = new Intent(getContext(), MaestrosEspecialistasActivity.class);
                carrera = "REIKI" ;
                a.putExtra("emisor", emisor);
                a.putExtra("carrera", carrera);
                startActivity(a);
            }
        });

        civTarotista.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent a = new Intent(getContext(), MaestrosEspecialistasActivity.class);
                carrera = "TAROTISTA" ;
                a.putExtra("emisor", emisor);
                a.putExtra("carrera", carrera);
                startActivity(a);
            }
        });

        civHakomi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent a = new Intent(getContext(), MaestrosEspecialistasActivity.class);
                carrera = "HAKOMI" ;
                a.putExtra("emisor", emisor);
                a.putExtra("carrera", carrera);
                startActivity(a);
            }
        });

        civAngeloterapeuta.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent a = new Intent(getContext(), MaestrosEspecialistasActivity.class);
                carrera = "ANGELOTERAPEUTA" ;
                a.putExtra("emisor", emisor);
                a.putExtra("carrera", carrera);
                startActivity(a);
            }
        });

        civYoruba.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent a = new Intent(getContext(), MaestrosEspecialistasActivity.class);
                carrera = "YORUBA" ;
                a.putExtra("emisor", emisor);
                a.putExtra("carrera", carrera);
                startActivity(a);
            }
        });

        civChaman.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent a = new Intent(getContext(), MaestrosEspecialistasActivity.class);
                carrera = "CHAMAN" ;
                a.putExtra("emisor", emisor);
                a.putExtra("carrera", carrera);
                startActivity(a);
            }
        });
    }
}
