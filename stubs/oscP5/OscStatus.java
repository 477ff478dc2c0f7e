// Stand-in for oscP5's OscStatus: a status event carrying an int id.
package oscP5;

public class OscStatus {

  private final int id;

  public OscStatus(int id) {
    this.id = id;
  }

  public int id() {
    return id;
  }
}
