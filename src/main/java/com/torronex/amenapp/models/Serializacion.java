package com.torronex.amenapp.models;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Base for models saved whole to an app-private file named at construction.
 */
public abstract class Serializacion implements Serializable 
{
	private String nombreArchivo = "";    
	
	public Serializacion (String nombre) 
	{
		nombreArchivo = nombre;
    }
		
	// serialization functions
	public void serializar(Object object,Activity activity){
		
		// The private mode replaces the file on each save. On failure the error is only
		// logged; the stream is closed either way.
		try (ObjectOutputStream outputStream = new ObjectOutputStream(activity.openFileOutput(nombreArchivo,Context.MODE_PRIVATE))) {
			outputStream.writeObject(object);
			outputStream.flush();
			
		} catch (Exception ex) {
			Log.v("Serialization Save Error : ",ex.getMessage());
		}

	} 
 
	public Object deSerializar(Activity activity){
		
		try (ObjectInputStream inputStream = new ObjectInputStream(activity.openFileInput(nombreArchivo))) {
			// Any failure, including a missing file or a changed class, gives null instead of an
			// exception.
			return  inputStream.readObject();
			
		} catch (Exception ex) {  
			Log.v("Serialization Read Error : ",ex.getMessage());
			return null;
			
		}
	}
	
	
}
