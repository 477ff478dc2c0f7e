// Stand-in for the controlP5 library: a bang that calls the sketch's name() on press, or on release with trigger event 2.
package controlP5;

import processing.core.PGraphics;

/** A square in its foreground colour that fires its event when pressed, or when released inside. */
public class Bang extends Controller<Bang> {

    private boolean onRelease;

    Bang(ControlP5 cp5, String name) {
        super(cp5, name, 20, 20);
    }

    /** 2 fires on release; any other event fires on press. */
    public Bang setTriggerEvent(int event) {
        onRelease = event == ControlP5.RELEASE;
        return this;
    }

    @Override
    void press(float mx, float my) {
        if (!onRelease) {
            cp5.broadcast(this, ControlP5.RELEASE);
        }
    }

    @Override
    void release(float mx, float my) {
        if (onRelease && hit(mx, my)) {
            cp5.broadcast(this, ControlP5.RELEASE);
        }
    }

    @Override
    void draw(PGraphics pg) {
        pg.fill(colorForeground);
        pg.rect(x, y, width, height);
        drawCaption(pg);
    }
}
