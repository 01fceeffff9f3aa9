// Stand-in for the library interface e0.j_2 that MainActivityListener implements; it declares no methods.
package e0;

public interface j_2 {
}
