// Stand-in for the controlP5 library: a text shown at a position.
package controlP5;

import processing.core.PConstants;
import processing.core.PGraphics;

/** Its text is its caption, drawn from its top left corner. */
public class Textlabel extends Controller<Textlabel> {

    Textlabel(ControlP5 cp5, String name, String text) {
        super(cp5, name, 0, 0);
        label.setText(text);
        label.align(PConstants.LEFT, PConstants.TOP);
    }

    public Textlabel setText(String text) {
        label.setText(text);
        return this;
    }

    @Override
    void draw(PGraphics pg) {
        drawCaption(pg);
    }
}
