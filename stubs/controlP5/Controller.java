// Stand-in for the controlP5 library: the base of every control, whose setters return the control's own type.
package controlP5;

import java.util.ArrayList;
import java.util.List;

import processing.core.PGraphics;

/**
 * A named control on a tab, with an id (-1 until set), a position and size, colours, a caption
 * and a value. While its broadcast is on, changes reach the sketch's method of the same name.
 */
public abstract class Controller<T extends Controller<T>> {

    final ControlP5 cp5;
    final String name;
    final Label label;
    final List<CallbackListener> callbacks = new ArrayList<>();
    Tab tab;
    int id = -1;
    float x;
    float y;
    int width;
    int height;
    int colorBackground = ControlP5.BACKGROUND;
    int colorForeground = ControlP5.FOREGROUND;
    int colorActive = ControlP5.ACTIVE;
    float value;
    boolean visible = true;
    boolean locked;
    boolean broadcast = true;
    boolean labelVisible = true;

    Controller(ControlP5 cp5, String name, int width, int height) {
        this.cp5 = cp5;
        this.name = name;
        this.width = width;
        this.height = height;
        label = new Label(name);
        tab = cp5.defaultTab;
    }

    @SuppressWarnings("unchecked")
    private T self() {
        return (T) this;
    }

    public String getName() {
        return name;
    }

    public int getId() {
        return id;
    }

    public boolean isVisible() {
        return visible;
    }

    public Label getCaptionLabel() {
        return label;
    }

    public T setId(int id) {
        this.id = id;
        return self();
    }

    public T setLabel(String text) {
        label.setText(text);
        return self();
    }

    public T setCaptionLabel(String text) {
        label.setText(text);
        return self();
    }

    public T setFont(ControlFont font) {
        label.setFont(font);
        return self();
    }

    public T setLabelVisible(boolean labelVisible) {
        this.labelVisible = labelVisible;
        return self();
    }

    public T setPosition(float x, float y) {
        this.x = x;
        this.y = y;
        return self();
    }

    public T setSize(int width, int height) {
        this.width = width;
        this.height = height;
        return self();
    }

    public T setWidth(int width) {
        this.width = width;
        return self();
    }

    public T setHeight(int height) {
        this.height = height;
        return self();
    }

    public T setColorBackground(int color) {
        colorBackground = color;
        return self();
    }

    public T setColorForeground(int color) {
        colorForeground = color;
        return self();
    }

    public T setColorActive(int color) {
        colorActive = color;
        return self();
    }

    /** A locked controller is drawn but takes no input. */
    public T setLock(boolean locked) {
        this.locked = locked;
        return self();
    }

    public T setVisible(boolean visible) {
        this.visible = visible;
        return self();
    }

    public T hide() {
        return setVisible(false);
    }

    public T show() {
        return setVisible(true);
    }

    /** Moves the controller to the named tab, which is made if it does not exist yet. */
    public T moveTo(String tabName) {
        tab = cp5.addTab(tabName);
        return self();
    }

    public T setBroadcast(boolean broadcast) {
        this.broadcast = broadcast;
        return self();
    }

    /** Sets the value and, while broadcast is on, sends it like a user change. */
    public T setValue(float value) {
        this.value = value;
        cp5.broadcast(this, ControlP5.RELEASE);
        return self();
    }

    public T addCallback(CallbackListener listener) {
        callbacks.add(listener);
        return self();
    }

    /** The parameter type of the sketch's handler method, or null for a handler without one. */
    Class<?> handlerType() {
        return null;
    }

    Object handlerValue() {
        return null;
    }

    boolean hit(float mx, float my) {
        return mx >= x && mx < x + width && my >= y && my < y + height;
    }

    /** Controls of a higher layer are drawn later and take the mouse first. */
    int layer() {
        return 0;
    }

    void press(float mx, float my) {
    }

    void drag(float mx, float my) {
    }

    void release(float mx, float my) {
    }

    abstract void draw(PGraphics pg);

    void drawCaption(PGraphics pg) {
        if (labelVisible) {
            label.draw(pg, x, y, width, height);
        }
    }
}
