package com.example.mistikamejorada.Usuarios;

import android.os.Bundle;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.example.mistikamejorada.R;
import com.squareup.picasso.Picasso;

/**
 * Shows the image of a message, loaded from the server address in "urlImagenServer".
 */
public class mostrarImagen extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mostrar_imagen);
        ImageView imgMostrar = findViewById(R.id.imgMostrar);
        Picasso.get().load(getIntent().getStringExtra("urlImagenServer")).into(imgMostrar);
    }
}
