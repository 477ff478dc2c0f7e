// Stand-in for the controlP5 library: the window of a ControlP5, which places the tab bar.
package controlP5;

/** Holds the top left corner of the tab bar. */
public class ControlWindow {

    float tabX;
    float tabY;

    ControlWindow() {
    }

    public ControlWindow setPositionOfTabs(int x, int y) {
        tabX = x;
        tabY = y;
        return this;
    }
}
