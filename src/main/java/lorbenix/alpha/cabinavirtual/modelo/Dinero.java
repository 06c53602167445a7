package lorbenix.alpha.cabinavirtual.modelo;

/**
 * Clase que representa el dinero que tiene
 * el cliente
 */
public class Dinero {

	/**
	 * Package-private and without setters, so only classes in this package can assign them.
	 */
	int centavos;
	int unidades;
	
	public int getCentavos() {
		return centavos;
	}
	public int getUnidades() {
		return unidades;
	}
	
	
}
