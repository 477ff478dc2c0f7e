import static org.junit.Assert.assertTrue;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import com.illposed.osc.OSCMessage;
import com.illposed.osc.transport.OSCPortOut;

import processing.awt.PGraphicsJava2D;
import processing.core.PGraphics;
import processing.core.PSurfaceNone;
import processing.event.MouseEvent;

/**
 * The sketch as setup() joins it, without a window: an offscreen canvas and a surface that only
 * records its title and size stand in for the P2D window. Mouse and keys go in as the window would
 * hand them on; network traffic stays on 127.0.0.1.
 */
public class TestSketch extends WoConditionalLayers {

  String title;
  String linked;

  @Override
  public void link(String url) {
    linked = url;
  }

  @Override
  public int displayDensity() {
    return 1; // no display
  }

  @Override
  public PGraphics createGraphics(int w, int h, String renderer) {
    PGraphics canvas = new Canvas();
    canvas.setParent(this);
    canvas.setPrimary(false);
    canvas.setSize(w, h);
    return canvas;
  }

  /** Java2D drawing into a plain ARGB image, which needs no screen. */
  static class Canvas extends PGraphicsJava2D {
    @Override
    public Graphics2D checkImage() {
      if (image == null || image.getWidth(null) != width * pixelDensity || image.getHeight(null) != height * pixelDensity) {
        image = new BufferedImage(width * pixelDensity, height * pixelDensity, BufferedImage.TYPE_INT_ARGB);
      }
      return (Graphics2D) image.getGraphics();
    }
  }

  /** setup() as main() runs it: the UDP server on its default port. */
  static TestSketch build() {
    TestSketch made = new TestSketch();
    made.width = 1280; // settings(): size(1280, 720, P2D)
    made.height = 720;
    made.g = made.createGraphics(1280, 720, JAVA2D);
    made.surface = new PSurfaceNone(made.g) {
      @Override
      public void setTitle(String title) {
        made.title = title;
      }

      @Override
      public void setSize(int width, int height) {
        made.width = width;
        made.height = height;
      }
    };
    made.sketchPath(); // as runSketch() sets it
    made.g.beginDraw(); // Processing runs setup() inside the first frame
    made.setup();
    made.g.endDraw();
    return made;
  }

  /** setup(), then the UDP server moved to a free port. */
  static TestSketch startOnFreePort() {
    TestSketch made = build();
    made.project.app_server_udp.port_set(freePort());
    return made;
  }

  void close() {
    project.app_server_udp.app_connection_udp.close();
    if (project.app_server_osc.app_connection_osc != null) {
      project.app_server_osc.app_connection_osc.dispose();
    }
  }

  static int freePort() {
    try (DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
      return socket.getLocalPort();
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  static void waitFor(BooleanSupplier condition) {
    long end = System.currentTimeMillis() + 3000;
    while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
      pause(10);
    }
    assertTrue(condition.getAsBoolean());
  }

  static void pause(int ms) {
    try {
      Thread.sleep(ms);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }

  /** A UDP text command to the sketch's UDP server, from a socket of its own. */
  void send(String text) {
    send(text, project.app_server_udp.port_get());
  }

  static void send(String text, int port) {
    try (DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
      byte[] data = text.getBytes();
      socket.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), port));
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  /** The OSC server set ONLINE on a free port, as with the Network tab's OSC button. */
  void startOsc() {
    project.app_server_osc.port = freePort();
    project.app_server_osc.osc_properties.setListeningPort(project.app_server_osc.port);
    button_server_osc_toggle();
  }

  void sendOsc(String address, Object... arguments) {
    try {
      OSCPortOut out = new OSCPortOut(new InetSocketAddress("127.0.0.1", project.app_server_osc.port_get()));
      out.send(new OSCMessage(address, Arrays.asList(arguments)));
      out.close();
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  void mouse(int action, float x, float y) {
    mouseX = (int) x;
    mouseY = (int) y;
    ui_elements.controls.mouseEvent(new MouseEvent(null, 0, action, 0, mouseX, mouseY, LEFT, 1));
  }

  void click(float x, float y) {
    mouse(MouseEvent.PRESS, x, y);
    mouse(MouseEvent.RELEASE, x, y);
  }

  /** Top left corner of a layer button, as move_controls places it. */
  float[] layerButton(int grid, int layer_id) {
    return new float[] {
      ui.get_scaled_size(ui_elements.layer_grid_origins[grid].x + ui_elements.layer_grid_positions[layer_id].x),
      ui.get_scaled_size(ui_elements.layer_grid_origins[grid].y + ui_elements.layer_grid_positions[layer_id].y)};
  }

  void clickLayer(int grid, int layer_id) {
    float[] corner = layerButton(grid, layer_id);
    click(corner[0] + 5, corner[1] + 5);
  }

  /** Clicks the preference toggle of that row on the Settings tab, as move_controls places it. */
  void clickPreference(int row) {
    ui.set_active_tab_id(4);
    int size = ui.get_scaled_size(22);
    click(ui_elements.grid_column_positions[1] + size / 2, ui_elements.grid_row_positions[row] + size / 2);
  }

  /** A key released, as Processing hands it to the sketch. */
  void key(int key_code, char key_char) {
    keyCode = key_code;
    key = key_char;
    keyReleased();
  }

  /** One frame, as the window draws it: the sketch's draw(), then the controls. */
  void drawFrame() {
    g.beginDraw();
    draw();
    ui_elements.controls.draw();
    g.endDraw();
    g.loadPixels();
  }

  int[] region(int x, int y, int w, int h) {
    return g.get(x, y, w, h).pixels;
  }

  int[] grid(int grid_id) {
    return project.layer_values[grid_id].clone();
  }

  static int[] layers(int... on_numbers) {
    int[] values = new int[30];
    for (int number : on_numbers) {
      values[number - 1] = 1;
    }
    return values;
  }

  /** Listens on 127.0.0.1 for the broadcasts a client would receive. */
  static class Receiver implements AutoCloseable {
    final DatagramSocket socket;

    Receiver() throws IOException {
      socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
    }

    int port() {
      return socket.getLocalPort();
    }

    /** The next datagram's text, or null when none comes within the time given. */
    String next(int timeout_ms) throws IOException {
      socket.setSoTimeout(timeout_ms);
      DatagramPacket packet = new DatagramPacket(new byte[512], 512);
      try {
        socket.receive(packet);
      } catch (SocketTimeoutException e) {
        return null;
      }
      return new String(packet.getData(), 0, packet.getLength());
    }

    @Override
    public void close() {
      socket.close();
    }
  }
}
