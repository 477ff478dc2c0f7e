// Stand-in for the controlP5 library: a block of text wrapped to its width.
package controlP5;

import java.util.ArrayList;
import java.util.List;

import processing.core.PConstants;
import processing.core.PGraphics;

/** Draws its text wrapped to its width, one line per line height, as many lines as fit its height. */
public class Textarea extends Controller<Textarea> {

    private String text = "";
    private int lineHeight = 16;

    Textarea(ControlP5 cp5, String name) {
        super(cp5, name, 200, 100);
    }

    public Textarea setText(String text) {
        this.text = text;
        return this;
    }

    public Textarea setLineHeight(int lineHeight) {
        this.lineHeight = lineHeight;
        return this;
    }

    @Override
    void draw(PGraphics pg) {
        label.font.apply(pg);
        pg.fill(ControlP5.TEXT);
        pg.textAlign(PConstants.LEFT, PConstants.TOP);
        float lineY = y;
        for (String line : wrap(pg)) {
            if (lineY + lineHeight > y + height) {
                break;
            }
            pg.text(line, x, lineY);
            lineY += lineHeight;
        }
    }

    private List<String> wrap(PGraphics pg) {
        List<String> lines = new ArrayList<>();
        for (String paragraph : text.split("\n", -1)) {
            String line = "";
            for (String word : paragraph.split(" ")) {
                String longer = line.isEmpty() ? word : line + " " + word;
                if (!line.isEmpty() && pg.textWidth(longer) > width) {
                    lines.add(line);
                    line = word;
                } else {
                    line = longer;
                }
            }
            lines.add(line);
        }
        return lines;
    }
}
