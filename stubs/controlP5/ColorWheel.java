// Stand-in for the controlP5 library: a wheel of hues to pick a colour from.
package controlP5;

import java.awt.Color;

import processing.core.PConstants;
import processing.core.PGraphics;
import processing.core.PImage;

/**
 * A disc the size of the control, hue by angle and saturation by distance from the centre.
 * Pressing or dragging picks the colour under the mouse (action 100); the release sends action 2.
 * It is drawn on top of all other controls.
 */
public class ColorWheel extends Controller<ColorWheel> {

    private int rgb = 0xffffffff;
    private PImage wheel;

    ColorWheel(ControlP5 cp5, String name) {
        super(cp5, name, 200, 200);
    }

    public int r() {
        return (rgb >> 16) & 0xff;
    }

    public int g() {
        return (rgb >> 8) & 0xff;
    }

    public int b() {
        return rgb & 0xff;
    }

    /** Sets the colour without sending any event. */
    public ColorWheel setRGB(int argb) {
        rgb = argb;
        return this;
    }

    @Override
    Class<?> handlerType() {
        return int.class;
    }

    @Override
    Object handlerValue() {
        return rgb;
    }

    @Override
    int layer() {
        return 2;
    }

    @Override
    boolean hit(float mx, float my) {
        float radius = width / 2f;
        return Math.hypot(mx - x - radius, my - y - radius) <= radius;
    }

    @Override
    void press(float mx, float my) {
        pick(mx, my);
    }

    @Override
    void drag(float mx, float my) {
        pick(mx, my);
    }

    @Override
    void release(float mx, float my) {
        cp5.broadcast(this, ControlP5.RELEASE);
    }

    private void pick(float mx, float my) {
        rgb = colourAt(mx - x, my - y);
        cp5.broadcast(this, ControlP5.PICK);
    }

    /** The colour at a point relative to the wheel's corner; points outside take the edge's colour. */
    private int colourAt(float px, float py) {
        float radius = width / 2f;
        double dx = px - radius;
        double dy = py - radius;
        float hue = (float) (Math.atan2(dy, dx) / (2 * Math.PI));
        float saturation = (float) Math.min(1, Math.hypot(dx, dy) / radius);
        return Color.HSBtoRGB(hue < 0 ? hue + 1 : hue, saturation, 1);
    }

    @Override
    void draw(PGraphics pg) {
        if (wheel == null || wheel.width != width) {
            wheel = new PImage(width, width, PConstants.ARGB);
            float radius = width / 2f;
            for (int py = 0; py < width; py++) {
                for (int px = 0; px < width; px++) {
                    boolean inside = Math.hypot(px + 0.5 - radius, py + 0.5 - radius) <= radius;
                    wheel.pixels[py * width + px] = inside ? colourAt(px + 0.5f, py + 0.5f) : 0;
                }
            }
            wheel.updatePixels();
        }
        pg.image(wheel, x, y);
        float[] hsb = Color.RGBtoHSB(r(), g(), b(), null);
        float radius = width / 2f;
        double angle = hsb[0] * 2 * Math.PI;
        float markX = x + radius + (float) (Math.cos(angle) * hsb[1] * radius);
        float markY = y + radius + (float) (Math.sin(angle) * hsb[1] * radius);
        pg.noFill();
        pg.stroke(0xff000000);
        pg.ellipse(markX, markY, 10, 10);
        pg.noStroke();
        drawCaption(pg);
    }
}
