// Stand-in for the controlP5 library: the caption of a controller or a tab.
package controlP5;

import processing.core.PConstants;
import processing.core.PGraphics;

/**
 * A line (or lines) of white text placed in its owner's box by the alignment, then moved by the
 * style margins. Horizontal LEFT, CENTER or RIGHT; vertical TOP or CENTER inside the box, or
 * BOTTOM (the default) for just under the box.
 */
public class Label {

    /** Margins in pixels that move the caption from its aligned place. */
    public static class Style {
        public int marginLeft;
        public int marginTop;
    }

    private final Style style = new Style();
    String text;
    ControlFont font = new ControlFont(null, 12);
    private int alignX = PConstants.LEFT;
    private int alignY = PConstants.BOTTOM;

    Label(String text) {
        this.text = text;
    }

    public Label align(int alignX, int alignY) {
        this.alignX = alignX;
        this.alignY = alignY;
        return this;
    }

    public Label setFont(ControlFont font) {
        this.font = font;
        return this;
    }

    public Style getStyle() {
        return style;
    }

    void setText(String text) {
        this.text = text;
    }

    void draw(PGraphics pg, float x, float y, float w, float h) {
        float anchorX = alignX == PConstants.CENTER ? x + w / 2 : alignX == PConstants.RIGHT ? x + w : x;
        float anchorY = alignY == PConstants.CENTER ? y + h / 2 : alignY == PConstants.BOTTOM ? y + h + 4 : y;
        font.apply(pg);
        pg.fill(ControlP5.TEXT);
        pg.textAlign(alignX, alignY == PConstants.CENTER ? PConstants.CENTER : PConstants.TOP);
        pg.text(text, anchorX + style.marginLeft, anchorY + style.marginTop);
    }
}
