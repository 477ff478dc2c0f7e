/*
 * Checks the rules the jobs depend on, mostly by handing text commands straight to
 * network_message_add so they run synchronously and need no socket. Each test gets a new sketch on
 * a free UDP port from @Before and releases it in @After. The helpers turn 1-based layer numbers
 * into expected grids and build layer groups of a given type, while lastStatus reads the status
 * recorded for the last message. Broadcast, OSC and connect tests still use real sockets on
 * 127.0.0.1.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import controlP5.Textfield;

/** The rules the jobs rest on: command validation, group behaviours, conversions, clients, deletes. */
public class RulesTest {

  TestSketch sketch;

  @Before
  public void start() {
    sketch = TestSketch.startOnFreePort();
  }

  @After
  public void close() {
    sketch.close();
  }

  /** A text command as the UDP server hands it on, from 127.0.0.1. */
  void command(String text) {
    // Handled at once on the calling thread, so results can be asserted right after the call; 4000
    // is the sender port, which connect stores as the client port.
    sketch.project.network_message_add(text, "127.0.0.1", 4000, 2);
  }

  int lastStatus() {
    // Status of the newest message: -1 for a rejected command and 2 for the accepted enable_layer
    // 30.
    return sketch.project.network_messages.get(sketch.project.network_messages.size() - 1).status;
  }

  int[] layers(int... numbers) {
    return TestSketch.layers(numbers);
  }

  /**
   * Each call adds a new group, which becomes current, so the type and the 1-based members apply
   * to it.
   */
  void group(int type, int... numbers) {
    sketch.button_layergroup_add();
    sketch.menu_layergroup_type(type);
    for (int number : numbers) {
      sketch.project.current_layergroup.add_layer(number);
    }
  }

  @Test
  public void invalid_commands_change_nothing() {
    // Unknown verb, numbers 0 and 31 outside 1..30, missing or bad arguments, a preset that does
    // not exist, and enable_all_layers, which is not among the accepted aliases while enableall
    // is.
    String[] invalid = {"bogus 3", "enable_layer 0", "enable_layer 31", "enable_layer", "set_layer 4",
      "toggle_layer x", "recall_preset 1", "enable_all_layers"};
    for (String text : invalid) {
      command(text);
      assertEquals(text, -1, lastStatus());
      assertArrayEquals(text, layers(), sketch.grid(0));
      assertArrayEquals(text, layers(), sketch.grid(1));
    }
    // 30 is the highest valid number; it is accepted and sets index 29 of grid 0.
    command("enable_layer 30");
    assertEquals(2, lastStatus());
    assertArrayEquals(layers(30), sketch.grid(0));
  }

  @Test
  public void aliases_and_set_layer_values() {
    // Case does not matter; toggle turns the off layer 3 on, and set accepts 1, true and on.
    String[] enable = {"Enable_Condition 1", "layerenable 2", "togglecondition 3", "setlayer 4 1", "layer_set 5 true", "set_condition 6 on"};
    for (String text : enable) {
      command(text);
    }
    assertArrayEquals(layers(1, 2, 3, 4, 5, 6), sketch.grid(0));
    // The toggle turns layer 2 off, and set accepts 0, false and off, leaving layer 6 on.
    String[] disable = {"disablecondition 1", "layertoggle 2", "setcondition 3 0", "layerset 4 false", "set_layer 5 off"};
    for (String text : disable) {
      command(text);
    }
    assertArrayEquals(layers(6), sketch.grid(0));
    command("enableall");
    assertEquals(30, java.util.Arrays.stream(sketch.grid(0)).sum());
    command("disableall");
    assertArrayEquals(layers(), sketch.grid(0));
    command("enable_layer 6");
    // Take moves layer 6 to the program, and the swap leaves grid 0 with the empty program.
    command("take");
    assertArrayEquals(layers(6), sketch.grid(1));
    assertArrayEquals(layers(), sketch.grid(0));
  }

  @Test
  public void group_behaviours_apply_to_their_members() {
    // Types are 0 None, 1 Radio, 2 Linked, 3 Toggle and 4 Locked, as the trailing comments name
    // them.
    group(0, 1, 2); // None
    group(1, 3, 4, 5); // Radio
    group(2, 6, 7); // Linked
    group(3, 8, 9, 10); // Toggle
    group(4, 11, 12); // Locked

    command("enable_layer 1");
    command("enable_layer 3");
    command("enable_layer 4");
    command("enable_layer 6");
    command("enable_layer 8");
    command("enable_layer 11");
    // Trace: 1 plain; 3 then 4 in the radio group leaves 4; 6 brings its linked 7; 8 turns on 9
    // and 10; locked 11 stays off.
    assertArrayEquals(layers(1, 4, 6, 7, 8, 9, 10), sketch.grid(0));

    command("disable_layer 4");
    command("disable_layer 7");
    command("toggle_layer 9");
    // Disabling 4 empties the radio group, disabling 7 also clears 6, and toggling 9 turns 8, 9
    // and 10 off together.
    assertArrayEquals(layers(1), sketch.grid(0));

    sketch.menu_project_mode(1); // a click on the program grid acts there
    sketch.clickLayer(1, 6);
    assertArrayEquals(layers(7, 6), sketch.grid(1));
  }

  @Test
  public void binary_strings_and_arrays() {
    int[] values = layers(1, 3, 30);
    String binary = sketch.get_binary_string_from_array(values);
    // The string has 30 characters with layer 30 leftmost, so layers 1, 3 and 30 give a 1, then 26
    // zeros, then 101.
    assertEquals("1" + "0".repeat(26) + "101", binary);
    assertArrayEquals(values, sketch.get_array_from_binary_string(binary));
    // Layer 30 is bit 29, and layers 1 and 3 add 1 + 4, giving (1 << 29) + 5.
    assertEquals((1 << 29) + 5, sketch.get_int_from_binary_string(binary));
    assertEquals(binary, sketch.get_binary_from_int((1 << 29) + 5));
    // Shorter strings are read from the right, so 011 is layers 1 and 2; in a 32-character string
    // only the rightmost 30 count, so just layer 1.
    assertArrayEquals(layers(1, 2), sketch.get_array_from_binary_string("011"));
    assertArrayEquals(layers(1), sketch.get_array_from_binary_string("1" + "0".repeat(30) + "1"));
  }

  @Test
  public void broadcast_reaches_each_client_at_its_own_port() throws Exception {
    try (TestSketch.Receiver display = new TestSketch.Receiver(); TestSketch.Receiver production = new TestSketch.Receiver()) {
      sketch.project.client_connection_add("127.0.0.1", display.port(), "Display");
      sketch.project.client_connection_add("127.0.0.1", production.port(), "Production");
      sketch.menu_project_mode(1);
      command("enable_layer 1");
      command("enable_layer 30");
      for (TestSketch.Receiver client : new TestSketch.Receiver[] {display, production}) {
        assertEquals("enableLayerCond 1 $0D", client.next(2000));
        // Each client gets both values in order: 1 for layer 1, then (1 << 29) + 1 once layer 30
        // is also on.
        assertEquals("enableLayerCond " + ((1 << 29) + 1) + " $0D", client.next(2000));
      }
    }
  }

  @Test
  public void connect_and_disconnect_sequences() {
    // Broadcast off, so no datagrams go to these addresses, where nothing listens.
    sketch.button_app_broadcast_toggle(); // nothing is sent to the addresses below
    sketch.project.network_message_add("connect", "127.0.0.1", 4000, 2);
    // A repeated connect from the same address and port adds no second client.
    sketch.project.network_message_add("connect", "127.0.0.1", 4000, 2);
    assertEquals(1, sketch.project.client_connections.size());
    assertEquals(4000, sketch.project.client_connections.get(0).port);
    sketch.project.network_message_add("connect", "127.0.0.2", 4001, 2);
    // A disconnect from an address with no client removes nothing.
    sketch.project.network_message_add("disconnect", "127.0.0.3", 4002, 2);
    assertEquals(2, sketch.project.client_connections.size());

    sketch.project.network_message_add("disconnect", "127.0.0.1", 4000, 2);
    assertEquals(1, sketch.project.client_connections.size());
    assertEquals("127.0.0.2", sketch.project.client_connections.get(0).ip_address);
    sketch.project.network_message_add("disconnect", "127.0.0.2", 4001, 2);
    assertEquals(0, sketch.project.client_connections.size());

    sketch.project.network_message_add("connect 127.0.0.4", "127.0.0.1", 4000, 2);
    sketch.project.network_message_add("connect 127.0.0.5", "127.0.0.1", 4000, 2);
    sketch.menu_client_select(0);
    sketch.button_client_delete();
    sketch.project.network_message_add("disconnect 127.0.0.5", "127.0.0.1", 4000, 2);
    assertEquals(0, sketch.project.client_connections.size());
  }

  @Test
  public void deleting_a_group_keeps_the_others_working() {
    group(0, 1, 2);
    group(1, 3, 4);
    group(2, 5, 6);
    sketch.menu_layergroup_select(0);
    sketch.button_layergroup_delete();
    // Layer id 0 belonged to the deleted group, so it now maps to no group.
    assertEquals(-1, sketch.project.layer_group_get_id_from_layer_id(0));
    command("enable_layer 1");
    command("enable_layer 5");
    assertArrayEquals(layers(1, 5, 6), sketch.grid(0));

    // After the first delete, index 1 is the linked group, so the radio group named Group 2 is the
    // one left, and deleting the linked group unlinks 5 and 6.
    sketch.menu_layergroup_select(1);
    sketch.button_layergroup_delete();
    assertEquals(1, sketch.project.layer_groups.size());
    assertEquals("Group 2", sketch.project.layer_groups.get(0).name);
    assertEquals("Group 2", sketch.ui_elements.controls.get(Textfield.class, "textfield_layergroup_name").getText());
    command("disable_layer 5");
    assertArrayEquals(layers(1, 6), sketch.grid(0));
  }

  @Test
  public void deleting_a_preset_keeps_the_others_working() {
    for (int number = 1; number <= 3; number++) {
      sketch.button_layer_all_disable();
      command("enable_layer " + number);
      sketch.button_preset_capture_grid();
    }
    sketch.menu_preset_edit(0);
    sketch.button_preset_delete();
    // After deleting preset 0, index 1 is the third capture, holding layer 3, and deleting it
    // leaves the preset with layer 2.
    sketch.menu_preset_edit(1);
    sketch.button_preset_recall();
    assertArrayEquals(layers(3), sketch.grid(0));
    sketch.button_preset_delete();
    assertEquals(1, sketch.project.layer_presets.size());
    assertArrayEquals(layers(2), sketch.project.layer_presets.get(0).value_array);
  }

  @Test
  public void osc_messages_map_to_commands() {
    sketch.startOsc();
    sketch.sendOsc("/mk/layer/enable", "all");
    TestSketch.waitFor(() -> java.util.Arrays.stream(sketch.grid(0)).sum() == 30);
    sketch.sendOsc("/mk/layer/disable/all");
    TestSketch.waitFor(() -> java.util.Arrays.stream(sketch.grid(0)).sum() == 0);
    sketch.sendOsc("/mk/layer/set", 3, 1);
    sketch.sendOsc("/mk/layer/toggle", 4);
    // The argument some is not a layer number, so it enables nothing; the result holds only layers
    // 3, 4 and 5.
    sketch.sendOsc("/mk/layer/enable", "some");
    sketch.sendOsc("/mk/layer/enable", 5);
    // Waits on layer 5, the last message sent, before asserting the whole grid.
    TestSketch.waitFor(() -> sketch.project.layer_values[0][4] == 1);
    assertArrayEquals(layers(3, 4, 5), sketch.grid(0));
    sketch.sendOsc("/mk/layer/set", 3, false);
    sketch.sendOsc("/mk/layer/disable", 4);
    TestSketch.waitFor(() -> java.util.Arrays.equals(sketch.grid(0), layers(5)));

    sketch.sendOsc("/mk/server/connect");
    TestSketch.waitFor(() -> sketch.project.client_connections.size() == 1);
    sketch.sendOsc("/mk/server/disconnect");
    TestSketch.waitFor(() -> sketch.project.client_connections.isEmpty());
  }
}
