/*
 * Marker type for the app's presenter interfaces; it declares no methods.
 */
package base;

public interface BasePresenter {
}
