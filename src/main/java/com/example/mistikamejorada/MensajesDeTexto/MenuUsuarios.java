package com.example.mistikamejorada.MensajesDeTexto;

/**
 * One option of the menu: its name and the drawable shown beside it.
 */
public class MenuUsuarios {
    private String nombre;
    private int imagen;

    public MenuUsuarios(String nombre, int imagen) {
        this.nombre = nombre;
        this.imagen = imagen;
    }

    public String getNombre() {
        return nombre;
    }

    public int getImagen() {
        return imagen;
    }
}
