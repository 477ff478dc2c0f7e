// Stand-in for the controlP5 library: the sketch only declares CheckBox fields and never creates one.
package controlP5;

/** Declared by the sketch only. */
public class CheckBox {
}
