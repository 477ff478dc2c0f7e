// Stand-in for the argument type returned by oscP5's OscMessage.get(i).
package oscP5;

public class OscArgument {

  private final Object value;

  public OscArgument(Object value) {
    this.value = value;
  }

  public int intValue() {
    return value instanceof Number ? ((Number) value).intValue() : 0;
  }

  public String stringValue() {
    return value == null ? null : value.toString();
  }
}
