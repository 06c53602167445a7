/*
 * Holds one call for the call history: the contact and destination name, price per minute,
 * duration in seconds, the date as a Calendar or as text, an id, the dialled number and the total
 * cost. The string-based constructor parses the prices and builds an hh:mm:ss duration.
 * getCostoLLamada computes a cost from duration and price, while getCosteTotal returns the stored
 * total. A call compares with a Calendar through its own date, and equality and hash code depend
 * on the id alone.
 */
package lorbenix.alpha.cabinavirtual.modelo;

import java.io.Serializable;
import java.util.Calendar;

public class Llamada  implements Comparable<Calendar>, Serializable{

	private Contacto destinatario;
	private String destino;

	private float importeMin;
	private int duracion;
	private Calendar fecha;
    private String id;

	private String numeroTel;
	private String fechaString;

	private float costeTotal;
	private String stringDuracion;


	/**
	 * The text fields start empty rather than null; fecha, id and destinatario stay null, and the
	 * numbers stay 0.
	 */
	public Llamada(){
		numeroTel = "";
		fechaString = "";
		destino = "";
		stringDuracion = "";
	}


	/**
	 * Leaves id, numeroTel, fechaString and stringDuracion null and costeTotal 0.
	 */
	public Llamada(Contacto destinatario, String destino,float importeMin,
			int duracion, Calendar fecha) {
		super();
		this.destinatario = destinatario;
		this.destino = destino;
		this.importeMin = importeMin;
		this.duracion = duracion;
		this.fecha = fecha;	
	}

    /**
     * Prices come as text: an empty string gives 0, other text goes through Float.parseFloat,
     * which throws NumberFormatException if it is not a number, and null throws
     * NullPointerException at equals.
     */
    public Llamada(String id, Contacto c, String fecha,String destino,String numeroTel,
                   int segundos, String costeMinuto, String costeTotal){

        this.id = id;
        this.destinatario = c;
        this.fechaString = fecha;
        this.destino = destino;
        this.numeroTel = numeroTel;
        this.duracion = segundos;

        if(costeMinuto.equals("")){
            this.importeMin = 0;
        }else{
            this.importeMin = Float.parseFloat(costeMinuto);
        }
        if(!costeTotal.equals("")) {
            this.costeTotal = Float.parseFloat(costeTotal);
        }else {
            this.costeTotal = 0;
        }
        makeStringDuracion(segundos);
    }

    /**
     * Builds the duration as hh:mm:ss
     */
    private void makeStringDuracion(int segundos) {

		stringDuracion = "";
        // For example, 3725 s gives horas 1, residuo 125, minutos 2 and segundosFin 5, so the
        // result is "01:02:05".
        int horas = segundos / 3600;
        int residuo = segundos - (3600*horas);
        int minutos = residuo / 60;
        int segundosFin = residuo - (minutos*60);
        String ho = ""+horas, mi = ""+minutos,se = ""+segundosFin;

        // Values below 10 get a leading zero; hours of 100 or more print with three digits.
        if(horas < 10){
            ho = "0" + ho;
        }
        if(minutos < 10){
            mi = "0" + mi;
        }
        if(segundosFin < 10){
            se = "0" + se;
        }

        stringDuracion = ho + ":" + mi + ":" + se;
	}

	public String getStringDuracion() {
		return stringDuracion;
	}

	public float getCosteTotal() {
		return costeTotal;
	}

	public void setCosteTotal(float costeTotal) {
		this.costeTotal = costeTotal;
	}

	public String getNumeroTel() {
		return numeroTel;
	}

	public void setNumeroTel(String numeroTel) {
		this.numeroTel = numeroTel;
	}

	public String getFechaString() {
		return fechaString;
	}

	public void setFechaString(String fechaString) {
		this.fechaString = fechaString;
	}

	public Contacto getDestinatario() {
		return destinatario;
	}

	public void setDestinatario(Contacto destinatario) {
		this.destinatario = destinatario;
	}

	public String getDestino() {
		return destino;
	}

	public void setDestino(String destino) {
		this.destino = destino;
	}

	public float getImporteMin() {
		return importeMin;
	}

	public void setImporteMin(float importeMin) {
		this.importeMin = importeMin;
	}

	public int getDuracion() {
		return duracion;
	}

	public void setDuracion(int duracion) {
		this.duracion = duracion;
	}

	public Calendar getFecha() {
		return fecha;
	}

	public void setFecha(Calendar fecha) {
		this.fecha = fecha;
	}


	private void calcularCostoLLamada(){

	}


	private void calcularTarifa(Contacto destinatario){

	}
	/**
	 * Returns the cost of that call
	 * @return The cost of this particular call
	 */
	public float getCostoLLamada(){

		// duracion is in seconds and importeMin is the price a minute. For example, 120 and 0.05
		// give 0.1.
		return this.duracion * this.importeMin / 60;
	}

	@Override
	public int compareTo(Calendar another) {
		
		// Returns 1 if this call's date is later than the given one, -1 if earlier and 0 if equal;
		// fecha must be set, through the Calendar constructor or setFecha, or this throws
		// NullPointerException.
		return this.fecha.after(another)?1:(this.fecha.before(another)?-1:0);
	}

	@Override
	public String toString() {
		// For example, a total of 1.5, a duration of 3725 s and a number give "1.5€/01:02:05/"
		// followed by that number.
		return getCosteTotal() + "€/" + getStringDuracion() + "/" + getNumeroTel();
	}


    @Override
    public boolean equals(Object another) {
        // Expects another to be a Llamada and this call to have an id; only the id is compared.
        return id.equals(((Llamada) another).id);
    }

    @Override
    public int hashCode() {
        // A null id hashes to 0, and otherwise the hash follows the id, matching equals.
        return id == null ? 0 : id.hashCode();
    }

}
