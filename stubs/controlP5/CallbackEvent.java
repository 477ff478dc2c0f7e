// Stand-in for the controlP5 library: the event handed to callbacks and to the sketch's controlEvent(CallbackEvent).
package controlP5;

/** A controller event with its action: 2 for a release, a trigger or a change of value, 100 for a colour pick. */
public class CallbackEvent {

    private final Controller<?> controller;
    private final int action;

    CallbackEvent(Controller<?> controller, int action) {
        this.controller = controller;
        this.action = action;
    }

    public Controller<?> getController() {
        return controller;
    }

    public int getAction() {
        return action;
    }
}
