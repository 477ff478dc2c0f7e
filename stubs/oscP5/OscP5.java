// Stand-in for oscP5's OscP5: listens for OSC packets on a UDP port and hands each message to the owner's oscEvent.
package oscP5;

import com.illposed.osc.OSCBundle;
import com.illposed.osc.OSCMessage;
import com.illposed.osc.OSCPacket;
import com.illposed.osc.OSCParseException;
import com.illposed.osc.OSCParser;
import com.illposed.osc.OSCSerializerAndParserBuilder;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class OscP5 {

  private final Object owner;
  private final OSCParser parser = new OSCSerializerAndParserBuilder().buildParser();
  private DatagramSocket socket;
  private Method handler;
  private Thread reader;

  /** Binds a datagram socket on the properties' listening port (all interfaces) and starts receiving. */
  public OscP5(Object owner, OscProperties properties) {
    this.owner = owner;
    int port = properties.listeningPort;
    try {
      handler = owner.getClass().getMethod("oscEvent", OscMessage.class);
      handler.setAccessible(true);
    } catch (NoSuchMethodException e) {
      System.err.println("OscP5: " + owner.getClass().getName() + " has no oscEvent(OscMessage)");
    }
    try {
      socket = new DatagramSocket(port);
    } catch (SocketException e) {
      System.err.println("OscP5: could not bind port " + port + ": " + e.getMessage());
      return;
    }
    DatagramSocket s = socket;
    reader = new Thread(() -> read(s), "OscP5 receive port " + port);
    reader.setDaemon(true);
    reader.start();
  }

  private void read(DatagramSocket s) {
    byte[] buffer = new byte[65535];
    while (!s.isClosed()) {
      DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
      try {
        s.receive(packet);
      } catch (IOException e) {
        return; // socket closed
      }
      NetAddress sender = new NetAddress(packet.getAddress().getHostAddress(), packet.getPort());
      try {
        OSCPacket osc = parser.convert(ByteBuffer.wrap(Arrays.copyOf(packet.getData(), packet.getLength())));
        deliver(osc, sender);
      } catch (OSCParseException e) {
        System.err.println("OscP5: dropped a packet that is not OSC: " + e.getMessage());
      }
    }
  }

  // Messages go to the owner; bundles are unpacked into their messages.
  private void deliver(OSCPacket osc, NetAddress sender) {
    if (osc instanceof OSCBundle) {
      for (OSCPacket inner : ((OSCBundle) osc).getPackets()) {
        deliver(inner, sender);
      }
      return;
    }
    if (!(osc instanceof OSCMessage) || handler == null) {
      return;
    }
    OSCMessage m = (OSCMessage) osc;
    String typetag = m.isInfoSet() ? m.getInfo().getArgumentTypeTags().toString() : "";
    try {
      handler.invoke(owner, new OscMessage(m.getAddress(), typetag, m.getArguments(), sender));
    } catch (InvocationTargetException e) {
      e.getCause().printStackTrace();
    } catch (IllegalAccessException e) {
      e.printStackTrace();
    }
  }

  /** Stops receiving and frees the port. */
  public void stop() {
    if (socket != null) {
      socket.close();
      // The port is only freed once the reader thread has left receive().
      if (reader != null && reader != Thread.currentThread()) {
        try {
          reader.join(2000);
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
        }
      }
    }
  }

  /** Same as stop(); safe to call after it. */
  public void dispose() {
    stop();
  }
}
