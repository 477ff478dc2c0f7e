// Stand-in for oscP5's OscProperties: holds the port an OscP5 listens on.
package oscP5;

public class OscProperties {

  int listeningPort;

  public void setListeningPort(int port) {
    listeningPort = port;
  }
}
