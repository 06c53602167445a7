/*
 * Serializable tariff pairing a per-minute price in cents with a destination name stored
 * lower-cased.
 */
package lorbenix.alpha.cabinavirtual.modelo;

import java.io.Serializable;

public class Tarifa implements Serializable{

	int centMin;
	String nombreDestino;
	
	public Tarifa(int centMin, String nombreDestino){
		this.centMin = centMin;
		this.nombreDestino = nombreDestino.toLowerCase();
	}
	
	
}
