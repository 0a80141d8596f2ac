/*
 * Plain holder for one entry of the chat list, filled through its setters and read through its
 * getters. It does no checks, so every field stays null until it is set.
 */
package com.example.mistikamejorada;

/**
 * One conversation of the chat list: the newest message of an emisor and tema.
 */
public class ChatsAtributosClass {
    private String idEmisor;
    private String mensaje;
    private String hora;
    private String tema;
    private String idReceptor;
    /**
     * All six fields are strings, contestado included, so any status the server sends is kept
     * exactly as given, with no parsing.
     */
    private String contestado;

    public String getIdEmisor() {
        return idEmisor;
    }

    public void setIdEmisor(String idEmisor) {
        this.idEmisor = idEmisor;
    }

    public String getMensaje() {
        return mensaje;
    }

    public void setMensaje(String mensaje) {
        this.mensaje = mensaje;
    }

    public String getHora() {
        return hora;
    }

    public void setHora(String hora) {
        this.hora = hora;
    }

    public String getTema() {
        return tema;
    }

    public void setTema(String tema) {
        this.tema = tema;
    }

    public String getIdReceptor() {
        return idReceptor;
    }

    public void setIdReceptor(String idReceptor) {
        this.idReceptor = idReceptor;
    }

    public String getContestado() {
        return contestado;
    }

    public void setContestado(String contestado) {
        this.contestado = contestado;
    }
}
