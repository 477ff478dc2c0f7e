import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import controlP5.Bang;
import controlP5.ColorWheel;
import controlP5.Textfield;

import processing.data.XML;

/** One test a job of ../shared/JOBS.md, through the calls the GUI and the network make. */
public class JobsTest {

  /**
   * A fresh empty directory per test, so the save and load tests find only the file they wrote.
   */
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  TestSketch sketch;

  @After
  public void close() {
    // Closes the UDP connection and disposes the OSC connection when one was made, so the sockets
    // are released before the next test builds its own sketch.
    sketch.close();
  }

  @Test
  public void j01_start_builds_window_grids_tabs_logo_and_udp_server() {
    // build keeps the UDP server on its default port, which is why port 50005 can be asserted
    // here.
    sketch = TestSketch.build();
    assertEquals("Conditional Layer Utility 1.1.0", sketch.title);
    // Both grids carry 30 buttons, and each button's id equals its 0-based layer id.
    for (int layer_id = 0; layer_id < 30; layer_id++) {
      assertEquals(layer_id, sketch.ui_elements.controls.get(Bang.class, "grid_prev_" + layer_id).getId());
      assertEquals(layer_id, sketch.ui_elements.controls.get(Bang.class, "grid_main_" + layer_id).getId());
    }
    // Tab ids follow this order, which clickPreference and the TAB key tests rely on.
    String[] tabs = {"default", "group_network", "group_layergroups", "group_presets", "group_help"};
    for (int i = 0; i < tabs.length; i++) {
      assertEquals(i, sketch.ui_elements.controls.getTab(tabs[i]).getId());
    }
    assertTrue(sketch.project.app_server_udp.status_get());
    assertEquals(50005, sketch.project.app_server_udp.app_connection_udp.port());

    sketch.drawFrame();
    assertEquals(sketch.ui.colour_get_by_name("viewport_bg"), sketch.g.get(5, 5));
    // The point 2 px inside the corner of program button 0 lies within the button, so it shows the
    // disabled colour at start.
    float[] corner = sketch.layerButton(1, 0);
    assertEquals(sketch.ui.colour_get_by_name("ui_layer_disabled"), sketch.g.get((int) corner[0] + 2, (int) corner[1] + 2));
    // Checks that the logo drawn in the 144 by 72 area at column 3, row 0 has at least one opaque
    // white pixel.
    int[] logo = sketch.region(sketch.ui_elements.grid_column_positions[3], sketch.ui_elements.grid_row_positions[0], 144, 72);
    assertTrue(Arrays.stream(logo).anyMatch(pixel -> pixel == 0xFFFFFFFF));
  }

  @Test
  public void j02_grid_button_toggles_layer_colour_and_label() {
    sketch = TestSketch.startOnFreePort();
    sketch.drawFrame();
    // A 360 by 16 strip at the scaled label position under the grid, captured so the label change
    // can be detected after the click.
    int label_y = sketch.ui.get_scaled_size(sketch.ui_elements.control_origin_y + 355);
    int label_x = sketch.ui.get_scaled_size(sketch.ui_elements.grid_pane_alignments[1][0] + 10);
    int[] label_before = sketch.region(label_x, label_y, 360, 16);

    // Layer id 3 on grid 1 is layer number 4, so only index 3 of the program grid turns on and
    // grid 0 stays empty.
    sketch.clickLayer(1, 3);
    assertArrayEquals(TestSketch.layers(4), sketch.grid(1));
    assertArrayEquals(TestSketch.layers(), sketch.grid(0));
    sketch.drawFrame();
    float[] corner = sketch.layerButton(1, 3);
    assertEquals(sketch.ui.colour_get_by_name("ui_layer_enabled"), sketch.g.get((int) corner[0] + 2, (int) corner[1] + 2));
    assertFalse(Arrays.equals(label_before, sketch.region(label_x, label_y, 360, 16)));

    // A second click on the same button toggles the layer back off.
    sketch.clickLayer(1, 3);
    assertArrayEquals(TestSketch.layers(), sketch.grid(1));
  }

  @Test
  public void j03_take_copy_back_and_space_key() {
    sketch = TestSketch.startOnFreePort();
    sketch.clickLayer(0, 0);
    sketch.clickLayer(1, 1);
    // Preview holds layer 1 and program holds layer 2, and take swaps them while A/B auto
    // switching is on, giving program 1 and preview 2.
    sketch.button_take();
    assertArrayEquals(TestSketch.layers(1), sketch.grid(1));
    assertArrayEquals(TestSketch.layers(2), sketch.grid(0));

    // Copies grid 1 over grid 0, so the preview also shows layer 1.
    sketch.button_copy_main_to_preview();
    assertArrayEquals(TestSketch.layers(1), sketch.grid(0));

    // Preview now holds layers 1 and 3, and a released space key with the mouse above the UI pane
    // takes them to the program.
    sketch.clickLayer(0, 2);
    sketch.mouseY = 10; // above the UI pane
    sketch.key(32, ' ');
    assertArrayEquals(TestSketch.layers(1, 3), sketch.grid(1));
    // Layer 5 is added to the preview, but with the mouse over the pane the space key is ignored,
    // so the program stays at layers 1 and 3.
    sketch.clickLayer(0, 4);
    sketch.mouseY = sketch.height - 10; // over the UI pane: no take
    sketch.key(32, ' ');
    assertArrayEquals(TestSketch.layers(1, 3), sketch.grid(1));
  }

  @Test
  public void j04_all_on_and_all_off_set_the_current_grid() {
    sketch = TestSketch.startOnFreePort();
    sketch.button_layer_all_enable();
    assertTrue(Arrays.stream(sketch.grid(0)).allMatch(value -> value == 1));
    assertArrayEquals(TestSketch.layers(), sketch.grid(1));
    // In mode 1 the all-on and all-off buttons act on grid 1, so enable then disable leaves the
    // program empty while grid 0 keeps its 30 layers.
    sketch.menu_project_mode(1);
    sketch.button_layer_all_enable();
    sketch.button_layer_all_disable();
    assertArrayEquals(TestSketch.layers(), sketch.grid(1));
    assertTrue(Arrays.stream(sketch.grid(0)).allMatch(value -> value == 1));
  }

  @Test
  public void j05_operating_modes_lock_and_hide_grids() {
    sketch = TestSketch.startOnFreePort();
    // Mode 1 hides the grid 0 buttons, so a click at their place changes nothing.
    sketch.menu_project_mode(1);
    assertEquals(1, sketch.project.operating_mode);
    assertFalse(sketch.ui_elements.controls.get(Bang.class, "grid_prev_0").isVisible());
    sketch.clickLayer(0, 0);
    assertArrayEquals(TestSketch.layers(), sketch.grid(0));
    sketch.clickLayer(1, 0);
    assertArrayEquals(TestSketch.layers(1), sketch.grid(1));

    // In mode 2 a click on the program grid is ignored, yet a UDP command still reaches grid 1.
    sketch.menu_project_mode(2);
    sketch.clickLayer(1, 1);
    assertArrayEquals(TestSketch.layers(1), sketch.grid(1));
    sketch.send("enable_layer 2");
    // Polled because the datagram is handled asynchronously; waitFor gives up and fails after
    // three seconds.
    TestSketch.waitFor(() -> sketch.project.layer_values[1][1] == 1);

    // Mode 0 shows the grid 0 buttons again and clicks on them work.
    sketch.menu_project_mode(0);
    assertTrue(sketch.ui_elements.controls.get(Bang.class, "grid_prev_0").isVisible());
    sketch.clickLayer(0, 0);
    assertArrayEquals(TestSketch.layers(1), sketch.grid(0));
  }

  @Test
  public void j06_udp_text_command_acts_on_the_current_grid() {
    sketch = TestSketch.startOnFreePort();
    // In mode 0 the command acts on grid 0 only; layer number 3 lands at index 2 and the program
    // grid stays empty.
    sketch.send("enable_layer 3");
    TestSketch.waitFor(() -> sketch.project.layer_values[0][2] == 1);
    assertArrayEquals(TestSketch.layers(), sketch.grid(1));
  }

  @Test
  public void j07_osc_commands_once_osc_is_online() {
    sketch = TestSketch.startOnFreePort();
    // OSC starts offline, so startOsc picks a free port and toggles the server online before any
    // message is sent.
    sketch.startOsc();
    assertTrue(sketch.project.app_server_osc.status_get());
    // The layer number 5 with true sets index 4 of grid 0, and /mk/take then carries it to index 4
    // of the program grid.
    sketch.sendOsc("/mk/layer/set", 5, true);
    TestSketch.waitFor(() -> sketch.project.layer_values[0][4] == 1);
    sketch.sendOsc("/mk/take");
    TestSketch.waitFor(() -> sketch.project.layer_values[1][4] == 1);
  }

  @Test
  public void j08_server_status_buttons_and_port_fields() {
    sketch = TestSketch.startOnFreePort();
    sketch.button_server_udp_toggle();
    // With the UDP server offline a command is dropped; a fixed pause is used because the absence
    // of a change cannot be polled for.
    assertFalse(sketch.project.app_server_udp.status_get());
    sketch.send("enable_layer 1");
    TestSketch.pause(300);
    assertArrayEquals(TestSketch.layers(), sketch.grid(0));
    sketch.button_server_udp_toggle();
    assertTrue(sketch.project.app_server_udp.status_get());

    int udp_port = TestSketch.freePort();
    // Surrounding spaces are accepted, and the server moves to the new port, where the next
    // command is received.
    sketch.textfield_server_port_udp(" " + udp_port + " ");
    assertEquals(udp_port, sketch.project.app_server_udp.app_connection_udp.port());
    sketch.send("enable_layer 1", udp_port);
    TestSketch.waitFor(() -> sketch.project.layer_values[0][0] == 1);
    // Non-numeric text and 70000, above the UDP port range, both leave the port unchanged.
    sketch.textfield_server_port_udp("not a port");
    sketch.textfield_server_port_udp("70000");
    assertEquals(udp_port, sketch.project.app_server_udp.port_get());

    sketch.startOsc();
    // The OSC server is toggled offline, and setting its port brings it back online on the new
    // port, as the assertion after the field shows.
    sketch.button_server_osc_toggle();
    assertFalse(sketch.project.app_server_osc.status_get());
    int osc_port = TestSketch.freePort();
    sketch.textfield_server_port_osc(String.valueOf(osc_port));
    assertTrue(sketch.project.app_server_osc.status_get());
    sketch.sendOsc("/mk/layer/enable", 2);
    TestSketch.waitFor(() -> sketch.project.layer_values[0][1] == 1);
  }

  @Test
  public void j09_program_changes_are_broadcast_to_clients() throws Exception {
    sketch = TestSketch.startOnFreePort();
    // The receiver stands in for a display client; commands broadcast to it are read back as text
    // with a timeout.
    try (TestSketch.Receiver display = new TestSketch.Receiver()) {
      sketch.project.client_connection_add("127.0.0.1", display.port(), "display");
      sketch.clickLayer(1, 0);
      // Program layer 1 is bit 0 of the layer value, so the broadcast carries 1.
      assertEquals("enableLayerCond 1 $0D", display.next(2000));
      sketch.clickLayer(0, 1);
      // A preview change is not broadcast; 200 ms without a datagram counts as none sent.
      assertNull(display.next(200));
      sketch.button_take();
      // Take swaps the grids, so the program holds layer 2, which is bit 1, and the value sent is
      // 2.
      assertEquals("enableLayerCond 2 $0D", display.next(2000));

      // Broadcast toggled off: a program change then sends nothing.
      sketch.button_app_broadcast_toggle();
      sketch.clickLayer(1, 2);
      assertNull(display.next(200));

      sketch.button_app_broadcast_toggle();
      sketch.menu_project_mode(1);
      sketch.button_layer_all_disable();
      // With every layer off, the value sent is 1073741824, which is 1 << 30, one bit above layer
      // 30 at 1 << 29; j14 expects 0 here once FORCE ALL LAYERS OFF is turned off.
      assertEquals("enableLayerCond 1073741824 $0D", display.next(2000));
    }
  }

  @Test
  public void j10_client_connections_from_the_network_tab_and_by_connect() throws Exception {
    sketch = TestSketch.startOnFreePort();
    Textfield ip = sketch.ui_elements.controls.get(Textfield.class, "textfield_client_ip");
    Textfield port = sketch.ui_elements.controls.get(Textfield.class, "textfield_client_port");
    Textfield name = sketch.ui_elements.controls.get(Textfield.class, "textfield_client_name");
    ip.setText("127.0.0.1");
    // 99999 is above the UDP port range, so no client is added.
    port.setText("99999");
    sketch.button_client_add();
    assertEquals(0, sketch.project.client_connections.size());
    port.setText("3039");
    name.setText("Display");
    sketch.button_client_add();
    assertEquals(1, sketch.project.client_connections.size());
    WoConditionalLayers.AppClient client = sketch.project.client_connections.get(0);
    assertEquals("Display", client.name);
    assertEquals(3039, client.port);

    // With client 0 selected, the port and name fields edit that client in place.
    sketch.menu_client_select(0);
    sketch.textfield_client_port("3041");
    assertEquals(3041, client.port);
    // The production button sets the port to 3040 and writes it into the port field; the display
    // button sets 3039.
    sketch.button_client_port_production();
    assertEquals(3040, client.port);
    assertEquals("3040", port.getText());
    sketch.button_client_port_display();
    assertEquals(3039, client.port);
    sketch.textfield_client_name("Stage");
    assertEquals("Stage", client.name);

    // Clear empties the fields, and delete removes the selected client, leaving none.
    sketch.button_client_textfields_clear();
    assertEquals("", ip.getText());
    sketch.button_client_delete();
    assertEquals(0, sketch.project.client_connections.size());

    try (TestSketch.Receiver display = new TestSketch.Receiver()) {
      // A bare connect over UDP adds the sender as a client named Localhost, and a disconnect
      // removes it again.
      TestSketch.send("connect", sketch.project.app_server_udp.port_get());
      TestSketch.waitFor(() -> sketch.project.client_connections.size() == 1);
      assertEquals("Localhost", sketch.project.client_connections.get(0).name);
      sketch.send("disconnect");
      TestSketch.waitFor(() -> sketch.project.client_connections.isEmpty());
    }
  }

  @Test
  public void j11_layer_names() {
    sketch = TestSketch.startOnFreePort();
    sketch.menu_layer_select(4);
    sketch.textfield_layer_name("Stage Left");
    assertEquals("Stage Left", sketch.project.layer_names[4]);
    // The name's machine form, lower case with an underscore for the space, maps back to layer id
    // 4.
    assertEquals(4, sketch.project.layer_machine_name_lookup.get("stage_left"));
    // A layer without a name shows the placeholder text, and selecting layer 4 again shows its
    // stored name.
    sketch.menu_layer_select(5);
    assertEquals("- Layer Name -", sketch.ui_elements.controls.get(Textfield.class, "textfield_layer_name").getText());
    sketch.menu_layer_select(4);
    assertEquals("Stage Left", sketch.ui_elements.controls.get(Textfield.class, "textfield_layer_name").getText());
  }

  @Test
  public void j12_layer_group_members_colour_behaviour_and_delete() {
    sketch = TestSketch.startOnFreePort();
    sketch.button_layergroup_add();
    sketch.textfield_layergroup_name("Singers");
    sketch.menu_layergroup_type(1); // Radio Buttons
    // The edit button enters mode 3, where grid 0 clicks change group membership instead of layer
    // values.
    sketch.button_layergroup_edit();
    assertEquals(3, sketch.project.operating_mode);
    sketch.clickLayer(0, 0);
    sketch.clickLayer(0, 1);
    sketch.clickLayer(0, 2);
    // A second click on layer id 2 removes it, so the group keeps ids 0 and 1 and grid 0 stays
    // empty.
    sketch.clickLayer(0, 2);
    sketch.button_layergroup_edit();
    assertEquals(0, sketch.project.operating_mode);
    WoConditionalLayers.LayerGroup group = sketch.project.layer_groups.get(0);
    assertEquals("Singers", group.name);
    assertArrayEquals(new int[] {0, 1}, group.get_layer_ids());
    assertArrayEquals(TestSketch.layers(), sketch.grid(0));

    sketch.button_layergroup_swatch();
    ColorWheel wheel = sketch.ui_elements.controls.get(ColorWheel.class, "colourwheel");
    assertTrue(wheel.isVisible());
    // Press and release are sent apart because the colour is read between them, while the wheel is
    // still open.
    sketch.mouse(processing.event.MouseEvent.PRESS, sketch.width / 2 - 100, 160);
    int picked = sketch.color(wheel.r(), wheel.g(), wheel.b());
    assertEquals(picked, group.get_colour());
    // The picked colour must differ from maker_brand, so the press changed the group colour rather
    // than leaving it at that value.
    assertNotEquals(sketch.ui.colour_get_by_name("maker_brand"), picked);
    sketch.mouse(processing.event.MouseEvent.RELEASE, sketch.width / 2 - 100, 160);
    assertFalse(wheel.isVisible());
    sketch.drawFrame();
    float[] corner = sketch.layerButton(0, 1);
    // After drawing, the group colour shows 10 px left of the member button's corner and 20 px
    // down.
    assertEquals(picked, sketch.g.get((int) corner[0] - 10, (int) corner[1] + 20));

    sketch.clickLayer(0, 0);
    // Radio type: enabling layer id 1 turns off the member at id 0, leaving only layer 2 on.
    sketch.clickLayer(0, 1);
    assertArrayEquals(TestSketch.layers(2), sketch.grid(0));

    sketch.button_layergroup_delete();
    assertTrue(sketch.project.layer_groups.isEmpty());
    // With the group deleted, layer id 0 turns on beside layer 2 instead of replacing it.
    sketch.clickLayer(0, 0);
    assertArrayEquals(TestSketch.layers(1, 2), sketch.grid(0));
  }

  @Test
  public void j13_presets_capture_recall_rename_update_delete() {
    sketch = TestSketch.startOnFreePort();
    sketch.clickLayer(0, 2);
    // Captures grid 0 with layer 3 on, clears it, then recalls preset 0 to bring layer 3 back.
    sketch.button_preset_capture_grid();
    sketch.button_layer_all_disable();
    sketch.menu_preset_recall(0);
    assertArrayEquals(TestSketch.layers(3), sketch.grid(0));

    sketch.menu_preset_edit(0);
    // Renaming also sets the machine name, lower case with an underscore for the space.
    sketch.textfield_preset_name("Intro Look");
    assertEquals("Intro Look", sketch.project.layer_presets.get(0).name);
    assertEquals("intro_look", sketch.project.layer_presets.get(0).machine_name);

    sketch.clickLayer(0, 5);
    sketch.button_preset_update();
    sketch.button_layer_all_disable();
    sketch.button_preset_recall();
    assertArrayEquals(TestSketch.layers(3, 6), sketch.grid(0));

    sketch.button_layer_all_disable();
    // recall_preset takes a 1-based number, so 1 recalls preset 0, which now holds layers 3 and 6.
    sketch.send("recall_preset 1");
    TestSketch.waitFor(() -> sketch.project.layer_values[0][5] == 1);

    sketch.button_preset_delete();
    assertTrue(sketch.project.layer_presets.isEmpty());

    // A new only preset can be picked from the Preset Recall menu: a click opens it, one recalls.
    sketch.button_preset_capture_grid();
    // The new preset captures layers 3 and 6, left on grid 0 by the UDP recall above.
    sketch.button_layer_all_disable();
    // The first click at the scaled Preset Recall position opens the menu, and the click 40 px
    // lower picks its first entry.
    float x = sketch.ui.get_scaled_size(sketch.ui_elements.grid_pane_alignments[0][0]) + 10;
    float y = sketch.ui.get_scaled_size(sketch.ui_elements.control_origin_y + 390) + 5;
    sketch.click(x, y);
    sketch.click(x, y + 40);
    assertArrayEquals(TestSketch.layers(3, 6), sketch.grid(0));
  }

  @Test
  public void j14_preference_toggles_on_the_settings_tab() throws Exception {
    sketch = TestSketch.startOnFreePort();
    // Row 0 turns A/B auto switching off: take then copies preview layer 1 to the program and the
    // preview keeps it.
    sketch.clickPreference(0); // A/B AUTO SWITCHING
    assertFalse(sketch.project.pref_take_auto_switch);
    sketch.clickLayer(0, 0);
    sketch.clickLayer(1, 1);
    sketch.button_take();
    assertArrayEquals(TestSketch.layers(1), sketch.grid(0));
    assertArrayEquals(TestSketch.layers(1), sketch.grid(1));

    sketch.clickPreference(1); // KEYBOARD SHORTCUTS
    assertFalse(sketch.project.pref_use_keyboard_shortcuts);
    // With shortcuts off, a space key above the pane no longer takes preview layer 4 to the
    // program.
    sketch.clickLayer(0, 3);
    sketch.mouseY = 10;
    sketch.key(32, ' ');
    assertArrayEquals(TestSketch.layers(1), sketch.grid(1));

    sketch.clickPreference(2); // FORCE ALL LAYERS OFF
    assertFalse(sketch.project.pref_force_all_layers_to_zero);
    try (TestSketch.Receiver display = new TestSketch.Receiver()) {
      sketch.project.client_connection_add("127.0.0.1", display.port(), "");
      sketch.menu_project_mode(1);
      sketch.button_layer_all_disable();
      // With FORCE ALL LAYERS OFF off, all layers disabled in mode 1 broadcast 0 instead of 1 <<
      // 30.
      assertEquals("enableLayerCond 0 $0D", display.next(2000));
    }
  }

  @Test
  public void j15_save_writes_the_project_file() throws Exception {
    sketch = TestSketch.startOnFreePort();
    // The space in the project name becomes a hyphen in the file name, which also carries the
    // current date.
    sketch.textfield_project_filename("My Show");
    sketch.clickLayer(1, 29);
    sketch.file_save_location_selected(folder.getRoot());
    File saved = new File(folder.getRoot(), "My-Show-" + sketch.get_current_date_string() + "-conditional_layers.xml");
    assertTrue(saved.isFile());
    XML xml = sketch.loadXML(saved.getAbsolutePath());
    assertEquals("My Show", xml.getString("name"));
    XML program = xml.getChild("grid_values").getChildren("grid")[1];
    // Layer 30 of the program grid is bit 29, so value_int is 1 << 29 and value_binary is 30
    // characters with layer 30 leftmost.
    assertEquals(1 << 29, program.getInt("value_int"));
    assertEquals("1" + "0".repeat(29), program.getString("value_binary"));
  }

  @Test
  public void j16_load_restores_the_saved_project() throws Exception {
    sketch = TestSketch.startOnFreePort();
    sketch.startOsc();
    // OSC is started and then toggled offline, so the load must restore it as offline.
    sketch.button_server_osc_toggle();
    sketch.clickLayer(0, 1);
    sketch.clickLayer(1, 6);
    sketch.project.client_connection_add("127.0.0.1", 3039, "Display");
    sketch.menu_layer_select(2);
    sketch.textfield_layer_name("Band");
    sketch.button_layergroup_add();
    sketch.menu_layergroup_type(2);
    sketch.project.current_layergroup.set_colour(sketch.color(10, 20, 30));
    // add_layer takes the 1-based number 9, which is stored as layer id 8, as asserted after the
    // load.
    sketch.project.current_layergroup.add_layer(9);
    sketch.button_preset_capture_grid();
    sketch.toggle_pref_force_all_layers_to_zero(false);
    sketch.toggle_pref_take_auto_switch(false);
    sketch.file_save_location_selected(folder.getRoot());
    int udp_port = sketch.project.app_server_udp.port_get();
    sketch.close();
    // The temporary folder is empty apart from this save, so the only file listed is the project.
    File saved = folder.getRoot().listFiles()[0];


    sketch = TestSketch.startOnFreePort();
    // A null file, as from a cancelled dialog, loads nothing and leaves the filepath at its
    // default.
    sketch.file_load_check(null); // the file dialog cancelled
    assertEquals("default_project_filepath", sketch.project.filepath);
    sketch.file_load_check(saved);
    assertArrayEquals(TestSketch.layers(2), sketch.grid(0));
    assertArrayEquals(TestSketch.layers(7), sketch.grid(1));
    assertEquals("Display", sketch.project.client_connections.get(0).name);
    assertEquals(3039, sketch.project.client_connections.get(0).port);
    // The second sketch started on another free port, so an equal port shows the saved UDP port
    // was restored.
    assertEquals(udp_port, sketch.project.app_server_udp.app_connection_udp.port());
    assertTrue(sketch.project.app_server_udp.status_get());
    assertFalse(sketch.project.app_server_osc.status_get());
    assertEquals("Band", sketch.project.layer_names[2]);
    WoConditionalLayers.LayerGroup group = sketch.project.layer_groups.get(0);
    assertArrayEquals(new int[] {8}, group.get_layer_ids());
    assertEquals(2, sketch.project.layer_groups.get(0).get_type());
    assertEquals(sketch.color(10, 20, 30), group.get_colour());
    assertEquals(0, sketch.project.layer_group_get_id_from_layer_id(8));
    assertArrayEquals(TestSketch.layers(2), sketch.project.layer_presets.get(0).value_array);
    assertFalse(sketch.project.pref_take_auto_switch);
    assertFalse(sketch.project.pref_force_all_layers_to_zero);

    // The toggle shows the loaded state: one click turns the preference back on.
    sketch.clickPreference(2);
    assertTrue(sketch.project.pref_force_all_layers_to_zero);
  }

  @Test
  public void j17_tabs_resize_and_messages() {
    sketch = TestSketch.startOnFreePort();
    // TAB moves to tab 1; tabs sit tab_width + 1 px apart, so x = 3 * (tab_width + 1) + 10 clicks
    // inside tab 3.
    sketch.key(TestSketch.TAB, '\t');
    assertEquals(1, sketch.ui.active_tab_id);
    int tab_width = sketch.ui_elements.tab_dimensions[0];
    sketch.click(3 * (tab_width + 1) + 10, sketch.ui_elements.pane_origin + 5);
    assertEquals(3, sketch.ui.active_tab_id);
    for (int i = 0; i < 2; i++) {
      // From tab 3, two TABs go to 4 and then wrap to 0 past the fifth tab.
      sketch.key(TestSketch.TAB, '\t');
    }
    assertEquals(0, sketch.ui.active_tab_id);

    // A size below 1280 by 720 is set back to 1280 by 720 when the frame is drawn, through the
    // surface's setSize.
    sketch.width = 1000;
    sketch.height = 600;
    sketch.drawFrame();
    assertEquals(1280, sketch.width);
    assertEquals(720, sketch.height);

    sketch.button_layergroup_add();
    sketch.project.current_layergroup.add_layer(6);
    sketch.project.current_layergroup.add_layer(7);
    sketch.width = 1600;
    sketch.height = 900;
    sketch.g.setSize(1600, 900);
    sketch.drawFrame();
    // 1600 / 1280 gives a window scale of 1.25, which layerButton applies through get_scaled_size.
    assertEquals(1.25f, sketch.ui.window_scale, 0.001f);
    float[] corner = sketch.layerButton(0, 6);
    int colour = sketch.project.current_layergroup.get_colour();
    // Layer ids 6 and 7 are in the group, so its colour shows both 5 px left of button 6 and 60 px
    // right of its corner, 25 px down.
    assertArrayEquals(new int[] {colour, colour}, new int[] {
        sketch.g.get((int) corner[0] - 5, (int) corner[1] + 25), sketch.g.get((int) corner[0] + 60, (int) corner[1] + 25)});
    // The scaled click still hits the last program button, layer id 29, which is layer number 30.
    sketch.clickLayer(1, 29);
    assertArrayEquals(TestSketch.layers(30), sketch.grid(1));

    sketch.textfield_project_filename("Tour");
    assertEquals("Project filename set: 'Tour'", sketch.ui.overlay_text);
  }

  @Test
  public void j18_author_button_opens_the_web_page() {
    sketch = TestSketch.startOnFreePort();
    // TestSketch overrides link to record the URL instead of opening a browser, so the test checks
    // the recorded text.
    sketch.click(sketch.ui_elements.grid_column_positions[15] + 5, sketch.ui_elements.grid_row_positions[2] + 5);
    assertEquals(sketch.web_button_url, sketch.linked);
    assertTrue(sketch.linked.startsWith(sketch.web_url + "/app/conditional_layer_utility/?version=1.1.0"));
  }
}
