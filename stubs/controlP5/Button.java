// Stand-in for the controlP5 library: a push button that calls the sketch's name() when clicked.
package controlP5;

import processing.core.PConstants;
import processing.core.PGraphics;

/** A click (press, then release inside) sends the button's event. */
public class Button extends Controller<Button> {

    Button(ControlP5 cp5, String name) {
        super(cp5, name, 80, 20);
        label.align(PConstants.CENTER, PConstants.CENTER);
    }

    @Override
    void release(float mx, float my) {
        if (hit(mx, my)) {
            cp5.broadcast(this, ControlP5.RELEASE);
        }
    }

    @Override
    void draw(PGraphics pg) {
        pg.fill(cp5.pressed == this || cp5.hovers(this) ? colorActive : colorBackground);
        pg.rect(x, y, width, height);
        drawCaption(pg);
    }
}
