// Stand-in for the controlP5 library: a listener given to Controller.addCallback.
package controlP5;

/** Receives every event a controller sends while its broadcast is on. */
public interface CallbackListener {

    void controlEvent(CallbackEvent theEvent);
}
