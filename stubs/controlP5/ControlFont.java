// Stand-in for the controlP5 library: a font and size for captions and texts.
package controlP5;

import processing.core.PFont;
import processing.core.PGraphics;

/** A null font keeps the graphics' current font and only sets the size; lines are 1.25 sizes apart. */
public class ControlFont {

    private final PFont font;
    private final int size;

    public ControlFont(PFont font, int size) {
        this.font = font;
        this.size = size;
    }

    void apply(PGraphics pg) {
        if (font != null) {
            pg.textFont(font, size);
        } else {
            pg.textSize(size);
        }
        pg.textLeading(size * 1.25f);
    }
}
