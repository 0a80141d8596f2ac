/*
 * Plain holder for one chat message, filled through setters and read through getters with no
 * checks. The strings stay null and the primitives stay 0 or false until they are set.
 */
package com.example.mistikamejorada.MensajesDeTexto;

/**
 * One message of a conversation. tipoMensaje 1 is sent by this user, 2 received; colorMensaje
 * tells a sent message from a failed one.
 */
public class MensajeDeTexto {
    private String idEmisor;
    private String idReceptor;
    private String mensaje;
    private String horaMensajeEnviado;
    private String tema;
    /**
     * May stay null when a message has no image; nothing here requires a path.
     */
    private String rutaImagen;
    /**
     * Only an int: nothing here limits it to 1 or 2, so any other value is stored as given.
     */
    private int tipoMensaje;
    /**
     * Defaults to false until setColorMensaje is called.
     */
    private boolean colorMensaje;

    public String getIdEmisor() {
        return idEmisor;
    }

    public void setIdEmisor(String idEmisor) {
        this.idEmisor = idEmisor;
    }

    public String getIdReceptor() {
        return idReceptor;
    }

    public void setIdReceptor(String idReceptor) {
        this.idReceptor = idReceptor;
    }

    public String getMensaje() {
        return mensaje;
    }

    public void setMensaje(String mensaje) {
        this.mensaje = mensaje;
    }

    public String getHoraMensajeEnviado() {
        return horaMensajeEnviado;
    }

    public void setHoraMensajeEnviado(String horaMensajeEnviado) {
        this.horaMensajeEnviado = horaMensajeEnviado;
    }

    public String getTema() {
        return tema;
    }

    public void setTema(String tema) {
        this.tema = tema;
    }

    public String getRutaImagen() {
        return rutaImagen;
    }

    public void setRutaImagen(String rutaImagen) {
        this.rutaImagen = rutaImagen;
    }

    public int getTipoMensaje() {
        return tipoMensaje;
    }

    public void setTipoMensaje(int tipoMensaje) {
        this.tipoMensaje = tipoMensaje;
    }

    public boolean getColorMensaje() {
        return colorMensaje;
    }

    public void setColorMensaje(boolean colorMensaje) {
        this.colorMensaje = colorMensaje;
    }
}
