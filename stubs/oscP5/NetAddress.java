// Stand-in for the net address type oscP5 gives with a message (netAddress()): the sender's address and port.
package oscP5;

public class NetAddress {

  private final String address;
  private final int port;

  public NetAddress(String address, int port) {
    this.address = address;
    this.port = port;
  }

  public String address() {
    return address;
  }

  public int port() {
    return port;
  }
}
