/*
 * Serializable contact with a required phone number, a display name and a photo Uri; a null name
 * falls back to the number.
 */
package lorbenix.alpha.cabinavirtual.modelo;

import android.net.Uri;

import java.io.Serializable;

public class Contacto implements Serializable{
	
	private String nombre;
	private String numeroTelf;
	private Uri uriPhoto;
	
	/**
	 * setNumeroTelf runs before setNombre, so a null name falls back to the number.
	 */
	public Contacto(String nombre, String numeroTelf, Uri uriPhoto){
		setNumeroTelf(numeroTelf);
		setNombre(nombre);
		this.uriPhoto = uriPhoto;
	}


	public String getNumeroTelf() {
		return numeroTelf;
	}
	/**
	 * Private, so the number can only be set by the constructor; null throws
	 * IllegalArgumentException, while an empty string is accepted.
	 */
	private void setNumeroTelf(String numeroTelf) {
		
		if(numeroTelf == null){
			throw new IllegalArgumentException("The number can´t be empty");
		}
		this.numeroTelf = numeroTelf;
	}

	public String getNombre() {
		return nombre;
	}
	/**
	 * The public setter also applies the fallback, which relies on the number having been set
	 * already.
	 */
	public void setNombre(String mNombre) {
		if(mNombre == null){
			mNombre = this.numeroTelf;
		}
		this.nombre = mNombre;
	}


    public Uri getUriPhoto() {
        return uriPhoto;
    }
}
