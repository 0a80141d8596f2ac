/*
 * Shows the adviser's home screen. After inflating its layout, it fills two containers, the chats
 * list and the menu, in one fragment transaction.
 */
package com.example.mistikamejorada.Asesores;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.example.mistikamejorada.R;
import com.example.mistikamejorada.Usuarios.ChatsFragment;
import com.example.mistikamejorada.Usuarios.MenuFragment;

/**
 * The adviser's home: the conversations addressed to the stored id, and the menu.
 */
public class Contenedor2Activity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contenedor2);
        // Both replacements sit in one transaction, so they commit together. Each onCreate puts
        // fresh fragments in place, since savedInstanceState is never checked.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.contenedorChats, new ChatsFragment())
                .replace(R.id.contenedorMenu, new MenuFragment())
                .commit();
    }
}
