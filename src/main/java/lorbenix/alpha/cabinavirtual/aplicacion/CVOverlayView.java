/*
 * Empty class with no fields or methods, so it holds no state or behaviour.
 */
package lorbenix.alpha.cabinavirtual.aplicacion;

public class CVOverlayView {
}
