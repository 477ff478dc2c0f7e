// Stand-in for the controlP5 library: a drop-down list that calls the sketch's name(int) with the picked item's index.
package controlP5;

import java.util.ArrayList;
import java.util.List;

import processing.core.PConstants;
import processing.core.PGraphics;

/**
 * A bar with the caption that opens and closes on a click; when open, the item rows hang below
 * it within the list's height and scroll with the mouse wheel when they don't all fit. A click on
 * an item closes the list and sets the value to the item's index.
 */
public class ScrollableList extends Controller<ScrollableList> {

    private final List<String> items = new ArrayList<>();
    private boolean open = true;
    private int barHeight = 20;
    private int itemHeight = 20;
    private int backgroundColor = 0xff1e2833;
    private int scroll;

    ScrollableList(ControlP5 cp5, String name) {
        super(cp5, name, 100, 100);
        label.align(PConstants.LEFT, PConstants.CENTER);
    }

    /** Adds an item; the list reports an item by its index (the sketch's item values are their indexes). */
    public ScrollableList addItem(String text, Object value) {
        items.add(text);
        return this;
    }

    public ScrollableList clear() {
        items.clear();
        scroll = 0;
        return this;
    }

    public ScrollableList setOpen(boolean open) {
        this.open = open;
        return this;
    }

    public ScrollableList setBarHeight(int barHeight) {
        this.barHeight = barHeight;
        return this;
    }

    public ScrollableList setItemHeight(int itemHeight) {
        this.itemHeight = itemHeight;
        return this;
    }

    /** The colour behind the item rows. */
    public ScrollableList setBackgroundColor(int color) {
        backgroundColor = color;
        return this;
    }

    @Override
    Class<?> handlerType() {
        return int.class;
    }

    @Override
    Object handlerValue() {
        return (int) value;
    }

    @Override
    int layer() {
        return open ? 1 : 0;
    }

    private int rowsFitting() {
        return Math.max(0, (height - barHeight) / itemHeight);
    }

    private int rowsShown() {
        return Math.min(items.size() - scroll, rowsFitting());
    }

    @Override
    boolean hit(float mx, float my) {
        float bottom = y + barHeight + (open ? rowsShown() * itemHeight : 0);
        return mx >= x && mx < x + width && my >= y && my < bottom;
    }

    /** The index of the item under the point, or -1. */
    private int itemAt(float mx, float my) {
        if (!open || !hit(mx, my) || my < y + barHeight) {
            return -1;
        }
        return scroll + (int) ((my - y - barHeight) / itemHeight);
    }

    void scroll(int amount) {
        if (open) {
            scroll = Math.max(0, Math.min(scroll + amount, items.size() - rowsFitting()));
        }
    }

    @Override
    void release(float mx, float my) {
        if (!hit(mx, my)) {
            return;
        }
        int item = itemAt(mx, my);
        if (item < 0) {
            open = !open;
        } else {
            open = false;
            setValue(item);
        }
    }

    @Override
    void draw(PGraphics pg) {
        boolean hovered = cp5.hovers(this);
        int hoveredItem = hovered ? itemAt(cp5.mouseX, cp5.mouseY) : -1;
        pg.fill(hovered && hoveredItem < 0 ? colorForeground : colorBackground);
        pg.rect(x, y, width, barHeight);
        if (labelVisible) {
            label.draw(pg, x + 4, y, width - 4, barHeight);
        }
        if (!open) {
            return;
        }
        int rows = rowsShown();
        pg.fill(backgroundColor);
        pg.rect(x, y + barHeight, width, rows * itemHeight);
        for (int row = 0; row < rows; row++) {
            float rowY = y + barHeight + row * itemHeight;
            pg.fill(scroll + row == hoveredItem ? colorForeground : colorBackground);
            pg.rect(x, rowY + 1, width, itemHeight - 1);
            label.font.apply(pg);
            pg.fill(ControlP5.TEXT);
            pg.textAlign(PConstants.LEFT, PConstants.CENTER);
            pg.text(items.get(scroll + row), x + 4, rowY + itemHeight / 2f);
        }
    }
}
