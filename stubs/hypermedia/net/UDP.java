// Stand-in for the hypermedia.net UDP library class UDP: a datagram socket that hands received text to its owner.
package hypermedia.net;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.Arrays;

public class UDP {

  private final Object owner;
  private final int port;
  private DatagramSocket socket;
  private Method handler;
  private Thread reader;
  private volatile boolean listening = false;

  /** Binds a datagram socket on the port (all interfaces); a reader thread runs until close(). */
  public UDP(Object owner, int port) {
    this.owner = owner;
    this.port = port;
    try {
      handler = owner.getClass().getMethod("receive", byte[].class, String.class, int.class);
      handler.setAccessible(true);
    } catch (NoSuchMethodException e) {
      System.err.println("UDP: " + owner.getClass().getName() + " has no receive(byte[], String, int)");
    }
    try {
      socket = new DatagramSocket(port);
    } catch (SocketException e) {
      System.err.println("UDP: could not bind port " + port + ": " + e.getMessage());
      return;
    }
    DatagramSocket s = socket;
    reader = new Thread(() -> read(s), "UDP receive port " + port);
    reader.setDaemon(true);
    reader.start();
  }

  // Reads every datagram; hands it to the owner only while listening.
  private void read(DatagramSocket s) {
    byte[] buffer = new byte[65535];
    while (!s.isClosed()) {
      DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
      try {
        s.receive(packet);
      } catch (IOException e) {
        return; // socket closed
      }
      if (!listening || handler == null) {
        continue;
      }
      byte[] data = Arrays.copyOf(packet.getData(), packet.getLength());
      try {
        handler.invoke(owner, data, packet.getAddress().getHostAddress(), packet.getPort());
      } catch (InvocationTargetException e) {
        e.getCause().printStackTrace();
      } catch (IllegalAccessException e) {
        e.printStackTrace();
      }
    }
  }

  /** Starts or stops handing received datagrams to the owner; the socket stays bound. */
  public void listen(boolean on) {
    listening = on && socket != null && !socket.isClosed();
  }

  public boolean isListening() {
    return listening;
  }

  /** Closes the socket and frees the port. */
  public void close() {
    listening = false;
    if (socket != null) {
      socket.close();
      awaitReader();
    }
  }

  // The port is only freed once the reader thread has left receive().
  private void awaitReader() {
    if (reader != null && reader != Thread.currentThread()) {
      try {
        reader.join(2000);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
    }
  }

  public int port() {
    return port;
  }

  /** Sends the text as one datagram from this socket (platform default charset). */
  public boolean send(String message, String ip, int port) {
    if (socket == null || socket.isClosed()) {
      return false;
    }
    byte[] data = message.getBytes();
    try {
      socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(ip), port));
      return true;
    } catch (IOException e) {
      System.err.println("UDP: could not send to " + ip + ":" + port + ": " + e.getMessage());
      return false;
    }
  }
}
