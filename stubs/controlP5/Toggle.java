// Stand-in for the controlP5 library: an on/off square that calls the sketch's name(boolean) when it changes.
package controlP5;

import processing.core.PGraphics;

/** A click flips the state; the state is the value, on when it is not 0. */
public class Toggle extends Controller<Toggle> {

    Toggle(ControlP5 cp5, String name) {
        super(cp5, name, 20, 20);
    }

    public Toggle setState(boolean state) {
        return setValue(state ? 1 : 0);
    }

    public Toggle setValue(boolean state) {
        return setState(state);
    }

    @Override
    Class<?> handlerType() {
        return boolean.class;
    }

    @Override
    Object handlerValue() {
        return value != 0;
    }

    @Override
    void release(float mx, float my) {
        if (hit(mx, my)) {
            setState(value == 0);
        }
    }

    @Override
    void draw(PGraphics pg) {
        pg.fill(value != 0 ? colorActive : cp5.hovers(this) ? colorForeground : colorBackground);
        pg.rect(x, y, width, height);
        drawCaption(pg);
    }
}
