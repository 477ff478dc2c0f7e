// Stand-in for the controlP5 library: a named group of controls (here only tabs are groups).
package controlP5;

/** A group has a name and an id, -1 until it is set. */
public class ControlGroup {

    final String name;
    int id = -1;

    ControlGroup(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public int getId() {
        return id;
    }
}
