// Stand-in for the controlP5 library: holds the tabs and controllers, draws them and routes the sketch's input to them.
package controlP5;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import processing.core.PApplet;
import processing.core.PConstants;
import processing.core.PGraphics;
import processing.event.KeyEvent;
import processing.event.MouseEvent;

/**
 * Registers with the sketch to draw after its draw() and to receive its mouse and key events.
 * New controls sit on the tab "default"; controls on "global" show on every tab.
 */
public class ControlP5 {

    static final int BACKGROUND = 0xff2b3a4a;
    static final int FOREGROUND = 0xff4d6a87;
    static final int ACTIVE = 0xff7ea4cc;
    static final int TEXT = 0xffffffff;

    /** Action of a release, a trigger or a change of value; also Bang's trigger event "on release". */
    static final int RELEASE = 2;
    /** Action of a colour picked on a ColorWheel. */
    static final int PICK = 100;

    private final PApplet papplet;
    private final Map<String, Tab> tabs = new LinkedHashMap<>();
    private final Map<String, Controller<?>> controllers = new LinkedHashMap<>();
    private final ControlWindow window = new ControlWindow();
    final Tab defaultTab;
    private final Tab globalTab;
    Tab activeTab;
    Controller<?> pressed;
    Textfield focus;
    float mouseX = -1;
    float mouseY = -1;
    private PApplet target;
    private int offsetX;
    private int offsetY;
    private boolean autoDraw = true;

    public ControlP5(PApplet papplet) {
        this.papplet = papplet;
        target = papplet;
        defaultTab = addTab("default");
        globalTab = addTab("global");
        activeTab = defaultTab;
        papplet.registerMethod("draw", this);
        papplet.registerMethod("mouseEvent", this);
        papplet.registerMethod("keyEvent", this);
    }

    /** Returns the tab of that name, made if it does not exist yet. */
    public Tab addTab(String name) {
        return tabs.computeIfAbsent(name, tabName -> new Tab(this, tabName));
    }

    public Tab getTab(String name) {
        return tabs.get(name);
    }

    public Bang addBang(String name) {
        return add(new Bang(this, name));
    }

    public Button addButton(String name) {
        return add(new Button(this, name));
    }

    public Textlabel addTextlabel(String name, String text, int x, int y) {
        return add(new Textlabel(this, name, text).setPosition(x, y));
    }

    public Textfield addTextfield(String name, int x, int y, int width, int height) {
        return add(new Textfield(this, name).setPosition(x, y).setSize(width, height));
    }

    public Textarea addTextarea(String name) {
        return add(new Textarea(this, name));
    }

    public Toggle addToggle(String name) {
        return add(new Toggle(this, name));
    }

    public ScrollableList addScrollableList(String name, int x, int y, int width, int height) {
        return add(new ScrollableList(this, name).setPosition(x, y).setSize(width, height));
    }

    public ColorWheel addColorWheel(String name, int x, int y, int size) {
        return add(new ColorWheel(this, name).setPosition(x, y).setSize(size, size));
    }

    /** The controller of that name if it is of that type, else null. */
    public <C> C get(Class<C> type, String name) {
        Controller<?> controller = controllers.get(name);
        return type.isInstance(controller) ? type.cast(controller) : null;
    }

    public ControlWindow getWindow() {
        return window;
    }

    public void setAutoDraw(boolean autoDraw) {
        this.autoDraw = autoDraw;
    }

    /** Draws into that sketch's graphics, moved by x and y. */
    public void setGraphics(PApplet target, int x, int y) {
        this.target = target;
        offsetX = x;
        offsetY = y;
    }

    /** Called by the sketch after its draw(). */
    public void draw() {
        if (!autoDraw) {
            return;
        }
        PGraphics pg = target.g;
        pg.pushStyle();
        pg.pushMatrix();
        pg.translate(offsetX, offsetY);
        pg.rectMode(PConstants.CORNER);
        pg.ellipseMode(PConstants.CENTER);
        pg.imageMode(PConstants.CORNER);
        pg.strokeWeight(1);
        pg.noStroke();
        drawTabs(pg);
        for (Controller<?> controller : drawOrder()) {
            controller.draw(pg);
        }
        pg.popMatrix();
        pg.popStyle();
    }

    /** Called by the sketch for each of its mouse events. */
    public void mouseEvent(MouseEvent event) {
        mouseX = event.getX() - offsetX;
        mouseY = event.getY() - offsetY;
        switch (event.getAction()) {
            case MouseEvent.PRESS -> press();
            case MouseEvent.DRAG -> {
                if (pressed != null && takesInput(pressed)) {
                    pressed.drag(mouseX, mouseY);
                }
            }
            case MouseEvent.RELEASE -> {
                Controller<?> released = pressed;
                pressed = null;
                if (released != null && takesInput(released)) {
                    released.release(mouseX, mouseY);
                }
            }
            case MouseEvent.WHEEL -> {
                if (controllerAt(mouseX, mouseY) instanceof ScrollableList list) {
                    list.scroll(event.getCount());
                }
            }
            default -> {
            }
        }
    }

    /** Called by the sketch for each of its key events; a focused Textfield takes the pressed keys. */
    public void keyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.PRESS && focus != null && takesInput(focus)) {
            focus.key(event.getKey());
        }
    }

    private <C extends Controller<C>> C add(C controller) {
        controllers.put(controller.name, controller);
        return controller;
    }

    private boolean live(Controller<?> controller) {
        return controller.visible && (controller.tab == activeTab || controller.tab == globalTab);
    }

    private boolean takesInput(Controller<?> controller) {
        return live(controller) && !controller.locked;
    }

    boolean hovers(Controller<?> controller) {
        return !controller.locked && controller.hit(mouseX, mouseY);
    }

    private List<Controller<?>> drawOrder() {
        List<Controller<?>> order = new ArrayList<>();
        for (Controller<?> controller : controllers.values()) {
            if (live(controller)) {
                order.add(controller);
            }
        }
        order.sort(Comparator.comparingInt((Controller<?> controller) -> controller.layer()));
        return order;
    }

    /** The topmost controller under the mouse that takes input. */
    private Controller<?> controllerAt(float mx, float my) {
        List<Controller<?>> order = drawOrder();
        for (int i = order.size() - 1; i >= 0; i--) {
            Controller<?> controller = order.get(i);
            if (!controller.locked && controller.hit(mx, my)) {
                return controller;
            }
        }
        return null;
    }

    private void press() {
        Controller<?> hit = controllerAt(mouseX, mouseY);
        if (focus != hit) {
            focus = null;
        }
        if (hit != null) {
            pressed = hit;
            hit.press(mouseX, mouseY);
            return;
        }
        Tab tab = tabAt(mouseX, mouseY);
        if (tab != null) {
            activeTab = tab;
            if (tab.activateEvent) {
                invoke("controlEvent", ControlEvent.class, new ControlEvent(tab));
            }
        }
    }

    private Tab tabAt(float mx, float my) {
        float tabX = window.tabX;
        for (Tab tab : tabs.values()) {
            if (tab == globalTab) {
                continue;
            }
            if (mx >= tabX && mx < tabX + tab.width && my >= window.tabY && my < window.tabY + tab.height) {
                return tab;
            }
            tabX += tab.width + 1;
        }
        return null;
    }

    private void drawTabs(PGraphics pg) {
        Tab hovered = tabAt(mouseX, mouseY);
        float tabX = window.tabX;
        for (Tab tab : tabs.values()) {
            if (tab == globalTab) {
                continue;
            }
            pg.fill(tab == activeTab ? ACTIVE : tab == hovered ? FOREGROUND : BACKGROUND);
            pg.rect(tabX, window.tabY, tab.width, tab.height);
            tab.label.draw(pg, tabX, window.tabY, tab.width, tab.height);
            tabX += tab.width + 1;
        }
    }

    /**
     * Sends a controller's event while its broadcast is on: to the sketch's method named like the
     * controller, to its controlEvent(ControlEvent) and controlEvent(CallbackEvent), and to the
     * controller's callbacks.
     */
    void broadcast(Controller<?> controller, int action) {
        if (!controller.broadcast) {
            return;
        }
        invoke(controller.name, controller.handlerType(), controller.handlerValue());
        invoke("controlEvent", ControlEvent.class, new ControlEvent(controller));
        CallbackEvent event = new CallbackEvent(controller, action);
        invoke("controlEvent", CallbackEvent.class, event);
        for (CallbackListener listener : controller.callbacks) {
            try {
                listener.controlEvent(event);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }

    /** Calls the sketch's public method of that name, with no argument if type is null; a missing one is skipped. */
    private void invoke(String methodName, Class<?> type, Object argument) {
        Method method;
        try {
            method = type == null ? papplet.getClass().getMethod(methodName)
                    : papplet.getClass().getMethod(methodName, type);
        } catch (NoSuchMethodException e) {
            return;
        }
        try {
            if (type == null) {
                method.invoke(papplet);
            } else {
                method.invoke(papplet, argument);
            }
        } catch (InvocationTargetException e) {
            e.getCause().printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }
}
