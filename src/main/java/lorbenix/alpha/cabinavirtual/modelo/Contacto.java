package lorbenix.alpha.cabinavirtual.modelo;

import android.net.Uri;

import java.io.Serializable;

public class Contacto implements Serializable{
	
	private String nombre;
	private String numeroTelf;
	private Uri uriPhoto;
	
	/**
	 * setNombre runs before setNumeroTelf. So at construction a null name falls back to a
	 * still-null number, and the fallback only works on later setNombre calls.
	 */
	public Contacto(String nombre, String numeroTelf, Uri uriPhoto){
		setNombre(nombre);
		setNumeroTelf(numeroTelf);
		this.uriPhoto = uriPhoto;
	}


	public String getNumeroTelf() {
		return numeroTelf;
	}
	private void setNumeroTelf(String numeroTelf) {
		
		// Only null is rejected. An empty string is accepted as a number.
		if(numeroTelf == null){
			throw new IllegalArgumentException("The number can´t be empty");
		}
		this.numeroTelf = numeroTelf;
	}

	public String getNombre() {
		return nombre;
	}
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
