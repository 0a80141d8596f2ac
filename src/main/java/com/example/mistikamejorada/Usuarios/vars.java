package com.example.mistikamejorada.Usuarios;

/**
 * Name and version of the local database of appointment reminders.
 */
public class vars {
    public static final String bd = "alarmas";
    public static final int version = 1;
}
