/*
 * Creates the alarma table the first time the database file is opened. A higher version number
 * runs onUpgrade, which leaves the schema as it is.
 */
package com.example.mistikamejorada.Usuarios;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Local database of appointment reminders: the table alarma, one row a reminder.
 */
public class AdminSQLiteOpenHelper extends SQLiteOpenHelper {

    public AdminSQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // fecha and hora are plain text, so a lookup only finds rows whose stored strings match
        // character for character.
        db.execSQL("create table alarma(id integer primary key autoincrement, encabezado text, mensaje text, fecha text, hora text)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
