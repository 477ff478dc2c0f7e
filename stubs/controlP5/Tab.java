// Stand-in for the controlP5 library: a tab of the tab bar; only controls of the active tab and of "global" show.
package controlP5;

import processing.core.PConstants;

/** A tab drawn in the tab bar with its width, height and label. */
public class Tab extends ControlGroup {

    private final ControlP5 cp5;
    final Label label;
    int width = 80;
    int height = 16;
    boolean activateEvent;

    Tab(ControlP5 cp5, String name) {
        super(name);
        this.cp5 = cp5;
        label = new Label(name).align(PConstants.LEFT, PConstants.CENTER);
    }

    public Tab setLabel(String text) {
        label.setText(text);
        return this;
    }

    public Tab setId(int id) {
        this.id = id;
        return this;
    }

    /** When on, a click on the tab calls the sketch's controlEvent(ControlEvent). */
    public Tab activateEvent(boolean activateEvent) {
        this.activateEvent = activateEvent;
        return this;
    }

    public Tab setWidth(int width) {
        this.width = width;
        return this;
    }

    public Tab setHeight(int height) {
        this.height = height;
        return this;
    }

    /** Makes this the active tab without sending any event. */
    public Tab bringToFront() {
        cp5.activeTab = this;
        return this;
    }

    public Label getCaptionLabel() {
        return label;
    }
}
