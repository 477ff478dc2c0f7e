// Stand-in for the controlP5 library: a one-line text box that calls the sketch's name(String) on Enter.
package controlP5;

import processing.core.PConstants;
import processing.core.PGraphics;

/** Takes focus on a click and then the typed keys; Enter sends the text, and clears it when auto clear is on. */
public class Textfield extends Controller<Textfield> {

    private String text = "";
    private boolean autoClear = true;

    Textfield(ControlP5 cp5, String name) {
        super(cp5, name, 100, 20);
    }

    /** Sets the text without sending any event. */
    public Textfield setText(String text) {
        this.text = text;
        return this;
    }

    public String getText() {
        return text;
    }

    public Textfield setAutoClear(boolean autoClear) {
        this.autoClear = autoClear;
        return this;
    }

    @Override
    Class<?> handlerType() {
        return String.class;
    }

    @Override
    Object handlerValue() {
        return text;
    }

    @Override
    void press(float mx, float my) {
        cp5.focus = this;
    }

    void key(char key) {
        if (key == PConstants.BACKSPACE) {
            if (!text.isEmpty()) {
                text = text.substring(0, text.length() - 1);
            }
        } else if (key == PConstants.ENTER || key == PConstants.RETURN) {
            cp5.broadcast(this, ControlP5.RELEASE);
            if (autoClear) {
                text = "";
            }
        } else if (key != PConstants.CODED && key >= ' ' && key != PConstants.DELETE) {
            text += key;
        }
    }

    @Override
    void draw(PGraphics pg) {
        pg.fill(colorBackground);
        pg.rect(x, y, width, height);
        label.font.apply(pg);
        pg.fill(ControlP5.TEXT);
        pg.textAlign(PConstants.LEFT, PConstants.CENTER);
        pg.text(text, x + 4, y + height / 2f);
        if (cp5.focus == this) {
            float cursorX = x + 5 + pg.textWidth(text);
            pg.stroke(ControlP5.TEXT);
            pg.line(cursorX, y + 3, cursorX, y + height - 3);
            pg.noStroke();
        }
        drawCaption(pg);
    }
}
