/*
 * Plain holder for a policy text with its numeric id and two date strings, offering only getters,
 * setters and toString.
 */
package com.example.mistikamejorada.Usuarios;

public class ClasePoliticas {
    private int id;
    private String politicas;
    private String fecha_subido;
    private String fecha_publicacion;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getPoliticas() {
        return politicas;
    }

    public void setPoliticas(String politicas) {
        this.politicas = politicas;
    }

    public String getFecha_subido() {
        return fecha_subido;
    }

    public void setFecha_subido(String fecha_subido) {
        this.fecha_subido = fecha_subido;
    }

    public String getFecha_publicacion() {
        return fecha_publicacion;
    }

    public void setFecha_publicacion(String fecha_publicacion) {
        this.fecha_publicacion = fecha_publicacion;
    }

    /**
     * Starts with the int id, so the plus signs perform string concatenation, joining all four
     * fields with no separator.
     */
    @Override
    public String toString(){
        return id + politicas + fecha_subido + fecha_publicacion;
    }
}
