// Stand-in for the controlP5 library: the event handed to the sketch's controlEvent(ControlEvent).
package controlP5;

/** Comes either from a controller or from a tab that was clicked. */
public class ControlEvent {

    private final Controller<?> controller;
    private final Tab tab;

    ControlEvent(Controller<?> controller) {
        this.controller = controller;
        this.tab = null;
    }

    ControlEvent(Tab tab) {
        this.controller = null;
        this.tab = tab;
    }

    public boolean isController() {
        return controller != null;
    }

    public boolean isTab() {
        return tab != null;
    }

    public Controller<?> getController() {
        return controller;
    }

    public Tab getTab() {
        return tab;
    }

    /** The tab is the only group there is, so this is the tab, or null for a controller event. */
    public ControlGroup getGroup() {
        return tab;
    }
}
