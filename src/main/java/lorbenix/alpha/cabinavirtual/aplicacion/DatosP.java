/*
 * Read-only holder for nombre, duracion (an int), precio and fecha (both strings), each returned
 * by its own getter with no other logic.
 */
package lorbenix.alpha.cabinavirtual.aplicacion;

public class DatosP {

    private String nombre;
    private int duracion;
    private String precio;
    private String fecha;

    public int getDuracion() {
        return duracion;
    }

    public String getPrecio() {
        return precio;
    }

    public String getFecha() {
        return fecha;
    }

    public String getNombre() {
        return nombre;
    }
}
