// Stand-in for oscP5's OscMessage: a received OSC message with its address pattern, typetag, arguments and sender.
package oscP5;

import java.util.List;

public class OscMessage {

  private final String addrPattern;
  private final String typetag;
  private final List<Object> arguments;
  private final NetAddress netAddress;

  public OscMessage(String addrPattern, String typetag, List<Object> arguments, NetAddress netAddress) {
    this.addrPattern = addrPattern;
    this.typetag = typetag;
    this.arguments = arguments;
    this.netAddress = netAddress;
  }

  public String addrPattern() {
    return addrPattern;
  }

  public String typetag() {
    return typetag;
  }

  /** True when the typetag is exactly the given one. */
  public boolean checkTypetag(String tag) {
    return typetag.equals(tag);
  }

  public OscArgument get(int index) {
    return new OscArgument(arguments.get(index));
  }

  public NetAddress netAddress() {
    return netAddress;
  }
}
