/*
 * Shows six circular wellbeing-line images, and tapping one opens SubtemaLineaActivity. Each
 * listener sends a fixed line label as "linea" and the user id from "Datos Usuario" as "emisor".
 * The views are looked up in cargarControles before cargarEventos attaches the listeners.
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

public class LineasBienestarFragment extends Fragment {

    private View view;

    SharedPreferences preferences;

    /**
     * One image per wellbeing line, looked up by id in fragment_lineas_bienestar.
     */
    private CircleImageView imbAmor, imbDinero, imbSpa, imbMagia, imbSalud, imbBoda;

    private SharedPreferences prefs;
    private String emisor;

    public LineasBienestarFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
         view = inflater.inflate(R.layout.fragment_lineas_bienestar, container, false);

         // Has to run before cargarEventos, since the listeners are set on these views.
         cargarControles();

        preferences = getActivity().getSharedPreferences("Datos Usuario", Context.MODE_PRIVATE);
        // Defaults to an empty string when no user id was saved. Listeners read the field at tap
        // time, so the value current then is sent.
        emisor = preferences.getString("emisor","");

        cargarEventos();
        return view;
    }

     private void cargarControles(){
         imbAmor = view.findViewById(R.id.imbAmor);
         imbDinero = view.findViewById(R.id.imbDinero);
         imbSalud = view.findViewById(R.id.imbSalud);
         imbMagia = view.findViewById(R.id.imbMagia);
         imbSpa = view.findViewById(R.id.imbSpa);
         imbBoda = view.findViewById(R.id.imbBoda);
     }



     /**
      * All six listeners build the same intent and change only the "linea" label, which is passed
      * exactly as written, with its capital letter.
      */
     private void cargarEventos(){
         imbAmor.setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View v) {
                 Intent i = new Intent(getContext(), SubtemaLineaActivity.class);
                 String linea = "Amor";
                 i.putExtra("linea",linea );
                 i.putExtra("emisor", emisor);
                 startActivity(i);
             }
         });

         imbDinero.setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View v) {
                 Intent i = new Intent(getContext(), SubtemaLineaActivity.class);
                 String linea = "Dinero";
                 i.putExtra("linea",linea);
                 i.putExtra("emisor", emisor);
                 startActivity(i);
             }
         });

         imbSalud.setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View v) {
                 Intent i = new Intent(getContext(), SubtemaLineaActivity.class);
                 String linea = "Salud";
                 i.putExtra("linea", linea);
                 i.putExtra("emisor", emisor);
                 startActivity(i);
             }
         });

         imbMagia.setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View v) {
                 Intent i = new Intent(getContext(), SubtemaLineaActivity.class);
                 String linea = "Magia";
                 i.putExtra("linea",linea);
                 i.putExtra("emisor", emisor);
                 startActivity(i);
             }
         });

         imbSpa.setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View v) {
                 Intent i = new Intent(getContext(), SubtemaLineaActivity.class);
                 String linea = "Spa";
                 i.putExtra("linea",linea);
                 i.putExtra("emisor", emisor);
                 startActivity(i);
             }
         });

         imbBoda.setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View v) {
                 Intent i = new Intent(getContext(), SubtemaLineaActivity.class);
                 // Unlike the other labels, this one does not match its view's name and contains
                 // spaces. The receiving activity gets "Bodas y Enlaces" verbatim.
                 String linea = "Bodas y Enlaces";
                 i.putExtra("linea",linea);
                 i.putExtra("emisor", emisor);
                 startActivity(i);
             }
         });
     }
}
