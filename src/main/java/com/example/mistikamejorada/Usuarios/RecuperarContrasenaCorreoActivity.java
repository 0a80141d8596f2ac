/*
 * Collects an email for password recovery. The button trims the entry and, when something is left,
 * starts ActualizarContrasenaActivity with it as correoUsuario. An empty entry only marks the
 * field with an error.
 */
package com.example.mistikamejorada.Usuarios;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.example.mistikamejorada.R;

public class RecuperarContrasenaCorreoActivity extends AppCompatActivity {

    private EditText edtCorreo;
    private Button bttSiguiente;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recuperar_contrasena_correo);

        edtCorreo = findViewById(R.id.edtCorreoRC);
        bttSiguiente = findViewById(R.id.bttSiguienteRC);

        bttSiguiente.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Because of the trim, an entry of only spaces counts as empty.
                String correo = edtCorreo.getText().toString().trim();
                if (TextUtils.isEmpty(correo)) {
                    edtCorreo.setError("Vacio");
                } else {
                    Intent enviarActualizar = new Intent(RecuperarContrasenaCorreoActivity.this, ActualizarContrasenaActivity.class);
                    enviarActualizar.putExtra("correoUsuario", correo);
                    // This screen stays open underneath the next one, so Back returns to it.
                    startActivity(enviarActualizar);
                }
            }
        });
    }
}
