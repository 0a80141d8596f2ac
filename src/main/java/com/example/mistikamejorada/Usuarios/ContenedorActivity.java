/*
 * Hosts the user's home screen. When the intent carries the extra salir, onCreate logs out.
 * Otherwise it inflates the layout and shows EspecialistasFragment first. Four buttons then swap
 * fragments in the single container through mostrar, each tap creating a new fragment.
 */
package com.example.mistikamejorada.Usuarios;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.example.mistikamejorada.LoginActivity;
import com.example.mistikamejorada.R;

/**
 * The user's home: a container and four buttons, each putting its fragment in place. Started
 * with the extra "salir", it logs out instead.
 */
public class ContenedorActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Any non-null value counts, even an empty string. The check runs before setContentView,
        // so a logout never builds the screen.
        if (getIntent().getStringExtra("salir") != null) {
            // commit writes the cleared user data synchronously, before the login screen is
            // started.
            getSharedPreferences("Datos Usuario", Context.MODE_PRIVATE).edit().clear().commit();
            // The flags clear the existing task, so Back from the login screen cannot return here.
            startActivity(new Intent(this, LoginActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            finish();
            // Without this return, onCreate would go on to inflate a layout for an activity that
            // is already finishing.
            return;
        }

        setContentView(R.layout.activity_contenedor);
        mostrar(new EspecialistasFragment());

        findViewById(R.id.bttChats).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mostrar(new ChatsFragment());
            }
        });
        findViewById(R.id.bttEspecialistas).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mostrar(new EspecialistasFragment());
            }
        });
        findViewById(R.id.bttLineas).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mostrar(new LineasBienestarFragment());
            }
        });
        findViewById(R.id.bttMenu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mostrar(new MenuFragment());
            }
        });
    }

    private void mostrar(Fragment fragment) {
        // replace removes whatever fragment was in the container. Nothing is added to the back
        // stack, so Back leaves the activity instead of returning to the previous tab.
        getSupportFragmentManager().beginTransaction().replace(R.id.contenedor, fragment).commit();
    }
}
