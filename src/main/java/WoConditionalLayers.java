import hypermedia.net.UDP;
import java.util.Locale;

import oscP5.OscMessage;
import oscP5.OscP5;
import oscP5.OscProperties;
import oscP5.OscStatus;

import processing.core.PApplet;
import processing.core.PFont;
import processing.data.IntList;
import processing.data.XML;

public class WoConditionalLayers extends PApplet {

public class AppClient {

  int id;
  String ip_address;
  // name is arbitrary and set by user, but starts off as the client address
  String name;
  int port;

  AppClient (int new_id, String new_ip_address, int new_port) {
    id = new_id;
    ip_address = new_ip_address;
    port = new_port;
    set_name(check_local_ip(ip_address));
  }

  public String check_local_ip (String address) {
    if (address.equals("127.0.0.1")) {
      return "Localhost";
    } else {
      return address;
    }
  }

  public String get_address () {
    return ip_address;
  }

  public int get_port () {
    return port;
  }

  public void set_ip_address (String new_address) {
    // Input that fails the IPv4 check, or an unchanged address, is ignored without a message.
    if (is_ip4_address(new_address)) {
      if (! ip_address.equals(new_address)) {
        debug_output("Setting address for Client id: " + id);
        // update the lookup list
        project.client_ip_lookup_list.remove(ip_address); // remove old address
        // The name only follows the address while it still equals the old address text, so a name
        // set by the user is kept.
        if (name.equals(ip_address)) {
          set_name(check_local_ip(new_address));
        }
        ip_address = new_address;
        ui.message_display("Client connection " + get_number_from_id(id) + " address set to: " + ip_address);
        project.client_ip_lookup_list.add(ip_address, id);
        ui_elements.client_connections_menu_update();
      }
    }
  }

  public void set_name (String new_name) {
    new_name = sanitize_string(new_name);
    if (! new_name.equals("")) {
      name = new_name;
    } else {
      // An empty name after sanitizing falls back to the address, with loopback shown as
      // "Localhost".
      name = check_local_ip(ip_address);
    }
    ui.message_display("Renamed client connection " + get_number_from_id(id) + " as: " + name);
  }

  public void set_port (int new_port) {
    if (is_valid_port(new_port)) {
      port = new_port;
      ui.message_display("Client connection " + get_number_from_id(id) + " port set to: " + new_port);
    }
  }

  public XML xml_generate () {
    XML xml_client = new XML("client_connection");
    xml_client.setString("ip", ip_address);
    xml_client.setInt("port", port);
    xml_client.setString("name", name);
    return xml_client;
  }



}

public class AppServer {

  final int SERVER_UDP = 0;
  final int SERVER_OSC = 1;

  int id;
  int port;
  int type;
  Boolean status_active;

  OscP5 app_connection_osc; // needs to be accessible
  OscProperties osc_properties; // needs to be accessible
  UDP app_connection_udp;

  /**
   * Default ports are 50005 for UDP and 12000 for OSC. osc_properties exists only for the OSC
   * type, and other types keep port 0.
   */
  AppServer (int server_type) {
    type = server_type;
    status_active = false;
    switch (type) {
        case SERVER_UDP:
          port = 50005;
        break;
        case SERVER_OSC:
          osc_properties = new OscProperties();
          port = 12000;
          osc_properties.setListeningPort(port);
        break;
        default:
        break;
    }

  }

  /**
   * Each matching pattern overwrites network_message_contents, so a message yields at most one
   * command. Typetags must match exactly, and unmatched patterns or argument types are dropped.
   */
  public void oscEvent(OscMessage message) {

    debug_output("- - -");
    debug_output("Received new OSC message at : " + generate_timestamp());
    debug_output("OSC connection from: " + message.netAddress().address()+
          " port: " + message.netAddress().port()+
          " addrpattern: "+message.addrPattern()+
          " typetag: "+message.typetag());

    String network_message_contents = "";

    if (message.addrPattern().equals("/mk/layer/enable")) {
      if (message.checkTypetag("i")) {
        network_message_contents = "enable_layer " + message.get(0).intValue();
      }
      if (message.checkTypetag("s")) {
        // Any other string argument produces no command.
        if (sanitize_string(message.get(0).stringValue()).equals("all")) {
          network_message_contents = "enable_all";
        }
      }
    }

    if (message.addrPattern().equals("/mk/layer/enable/all")) {
      network_message_contents = "enable_all";
    }

    if (message.addrPattern().equals("/mk/layer/disable")) {
      if (message.checkTypetag("i")) {
        network_message_contents = "disable_layer " + message.get(0).intValue();
      }
      if (message.checkTypetag("s")) {
        if (sanitize_string(message.get(0).stringValue()).equals("all")) {
          network_message_contents = "disable_all";
        }
      }
    }

    if (message.addrPattern().equals("/mk/layer/disable/all")) {
      network_message_contents = "disable_all";
    }

    if (message.addrPattern().equals("/mk/layer/set")) {
      if (message.checkTypetag("ii")) {
        network_message_contents = "layer_set " + message.get(0).intValue() + " " + message.get(1).intValue();
      }
      // The T and F typetags carry no value, so only the layer index is read.
      if (message.checkTypetag("iT")) {
        network_message_contents = "layer_set " + message.get(0).intValue() + " true";
      }
      if (message.checkTypetag("iF")) {
        network_message_contents = "layer_set " + message.get(0).intValue() + " false";
      }
    }

    if (message.addrPattern().equals("/mk/layer/toggle")) {
      if (message.checkTypetag("i")) {
        network_message_contents = "toggle_layer " + message.get(0).intValue();
      }
    }

    if (message.addrPattern().equals("/mk/preset")) {
      if (message.checkTypetag("i")) {
        network_message_contents = "recall_preset " + message.get(0).intValue();
      }
    }

    if (message.addrPattern().equals("/mk/server/connect")) {
      // The client address comes from the sender of the packet, not from the message arguments.
      network_message_contents = "client_connect " + message.netAddress().address();
    }

    if (message.addrPattern().equals("/mk/server/disconnect")) {
      network_message_contents = "client_disconnect " + message.netAddress().address();
    }

    if (message.addrPattern().equals("/mk/server/test")) {

    }

    if (message.addrPattern().equals("/mk/take")) {
      network_message_contents = "take";
    }

    if (! network_message_contents.equals("")) {
      debug_output(network_message_contents);
      project.network_message_add(network_message_contents, message.netAddress().address(), message.netAddress().port(), 2);
    }
  }

  public void oscStatus(OscStatus osc_status) {
    debug_output("oscStatus: "+osc_status.id());
  }

  public void receive(byte[] data, String ip, int port) {
    // The bytes are decoded with the platform default charset.
    String message = new String(data);
    message = sanitize_string(message);

    debug_output("- - -");
    debug_output("Received new UDP message at : " + generate_timestamp());
    debug_output("received: "+message+" from "+ip+" on port "+port);

    if (! message.equals("")) {
      project.network_message_add(message, ip, port, 2);
    }

  }

  public int port_get () {
    return port;
  }

  public void port_set (int new_port) {
    if (is_valid_port(new_port)) {
      // Setting the same port does nothing, so no restart happens.
      if (new_port != port) {
        port = new_port;
        // For UDP, start() closes any existing socket itself before rebinding.
        if (type == SERVER_UDP) {
          start();
        }
        // OscP5 reads the port from osc_properties when it is created, so it has to be stopped,
        // updated and then restarted.
        if (type == SERVER_OSC) {
          stop();
          osc_properties.setListeningPort(port);
          start();
        }
      }
    }
  }

  public void port_set (String port_string) {
    port_string = sanitize_string(port_string);
    if (is_integer(port_string)) {
      port_set(Integer.valueOf(port_string).intValue());
    } else {
      debug_output("Error: UI Input for Port number does not appear to be an Integer.");
    }
  }

  public Boolean status_get () {
    return status_active;
  }

  public void status_toggle () {
    if (type == SERVER_UDP) {
      if (app_connection_udp != null) {
        if (! app_connection_udp.isListening()) {
          app_connection_udp.listen(true);
        } else {
          app_connection_udp.listen(false);
        }
        // The status mirrors the socket's actual listening state rather than the intended one.
        status_active = app_connection_udp.isListening();
      }
    }
    if (type == SERVER_OSC) {
      if (app_connection_osc != null) {
        // For OSC, the stored flag decides the action because the connection object is not
        // queried.
        if (status_active == true) {
          stop();
        } else {
          start();
        }
      } else {
        start();
      }
    }

    debug_output("Server type " + type + " toggling status to: " + status_active);
    ui_elements.network_status_controls_update();
  }

  public void start () {
    if (type == SERVER_UDP) {
      if (app_connection_udp != null) {
        app_connection_udp.listen(false);
        app_connection_udp.close();
      }
      // The previous socket is closed first so its port is released before a new one binds.
      app_connection_udp = new UDP(this, port);
      app_connection_udp.listen(true);
      status_active = app_connection_udp.isListening();
      debug_output("UDP server running on port "+app_connection_udp.port());
    }
    if (type == SERVER_OSC) {
      app_connection_osc = new OscP5(this, osc_properties);
      status_active = true;
    }
    ui_elements.network_status_controls_update();
  }

  public void stop () {
    if (type == SERVER_UDP) {
      if (app_connection_udp != null) {
        app_connection_udp.listen(false);
      }
    }
    if (type == SERVER_OSC) {
      if (app_connection_osc != null) {
        app_connection_osc.stop();
        app_connection_osc.dispose();
      }
    }
    // Cleared even when no connection existed, so the status reads inactive after any stop.
    status_active = false;
    ui_elements.network_status_controls_update();
  }

  public XML xml_generate () {
    XML xml_server = new XML("app_server");
    // The status is written as text, not as an int attribute.
    xml_server.setString("status", get_boolean_as_string(status_active));
    xml_server.setInt("port", port);
    if (type == SERVER_UDP) {
      xml_server.setString("type", "UDP");
    } else {
      xml_server.setString("type", "OSC");
    }
    return xml_server;
  }

}

public class LayerGroup {

  int id;
  String name;
  String machine_name;
  IntList layer_ids;
  int colour;
  int type;

  // group types
  final int DEFAULT = 0;
  final int RADIO = 1;
  final int LINKED = 2;
  final int TOGGLE = 3;
  final int LOCKED = 4;
  int type_enum_max = LOCKED;

  LayerGroup (int new_id) {
    layer_ids = new IntList();
    type = DEFAULT;
    id = new_id;
    set_name("");
    set_colour(ui.colour_get_by_name("maker_brand"));
  }

  public void debug () {
    String output = "LayerGroup " + id;
    debug_output(output);
    println(layer_ids);
  }

  public void add_layer (int layer_num_add) {
    if (is_valid_layer_num(layer_num_add)) {
      // Members are stored as ids converted from the layer number passed in, so add_layer and
      // remove_layer take numbers while layer_toggle_status takes an id.
      int layer_index = get_id_from_number(layer_num_add);
      // Adding an existing member does nothing, so the list never holds duplicates and the group
      // lookup is only set for new members.
      if (! layer_ids.hasValue(layer_index)) {
        layer_ids.append(layer_index);
        project.layer_group_lookup_set(layer_index, id);
        debug_output("Added layer Num (" + layer_num_add + ") to Layer Group " + id);
        ui_elements.layer_group_data_update();
      }
    } else {
      debug_output("Error: Cannot add invalid layer Num (" + layer_num_add + ") to Layer Group " + id);
    }
  }

  public void layer_toggle_status (int layer_id) {
    if (is_valid_layer_id(layer_id)) {
      if (! layer_ids.hasValue(layer_id)) {
        add_layer(get_number_from_id(layer_id));
      } else {
        remove_layer(get_number_from_id(layer_id));
      }
    }
  }

  public int get_colour () {
    return colour;
  }

  public int[] get_layer_ids () {
    // Sorting changes the stored list itself, so all later index-based reads of layer_ids see
    // ascending order.
    layer_ids.sort();
    return layer_ids.array();
  }

  public int get_member_count () {
    return layer_ids.size();
  }

  /**
   * The result is in layer_ids order, one entry per member, and is empty for a group with no
   * members.
   */
  public int[] get_member_status (int grid_source_id) {
    int group_member_count = layer_ids.size();
    int[] group_members_status = new int[group_member_count];
    int layer_id_check = 0;
    for (int i=0; i < group_member_count; i++) {
      layer_id_check = layer_ids.get(i);
      group_members_status[i] = project.layer_get_value(layer_id_check, grid_source_id);
    }
    return group_members_status;
  }

  public int get_type () {
    return type;
  }

  public int[] process_member_layers (int target_layer_id, boolean target_layer_status_future, int grid_source_id) {
    debug_output("Group type " + type + " process_member_layers for target_layer_id: " + target_layer_id + " to " + target_layer_status_future);

    // get_layer_ids() sorts layer_ids in place, and get_member_status() then reads layer_ids in
    // that same sorted order, so index i lines up across the id, current and future arrays.
    // Calling them in the other order could pair a status with the wrong layer.
    int[] group_member_ids = get_layer_ids(); // sorted list of global Layer IDs
    int[] group_members_status_current = get_member_status(grid_source_id);
    int[] group_members_status_future = new int[group_member_ids.length];
    // Equal to group_member_ids.length because both come from the same list.
    int group_member_count = layer_ids.size();

    for (int i=0; i < group_member_count; i++) {
      // Only the target's state depends on the request; every other member's state is derived from
      // the group type.
      if (group_member_ids[i] == target_layer_id) {
        // handle target layer_id, which sets whatever it is asked to
        if (type == LOCKED) {
          // keep target layer_id the same.
          group_members_status_future[i] = group_members_status_current[i]; // should already be same, but this normalises
        } else {
          group_members_status_future[i] = get_boolean_as_int(target_layer_status_future);
        }
        debug_output("Group Setting layer ID " + group_member_ids[i] + " from " + group_members_status_current[i] + " to " + group_members_status_future[i]);
      } else {
        // doesn't matter what we clicked, the rest of the members do something else
        switch (type) {
          case DEFAULT:
            // keep all other layers the same.
            group_members_status_future[i] = group_members_status_current[i];
          break;
          case RADIO:
            if (target_layer_status_future) {
              // turn off every other Radio Layer
              group_members_status_future[i] = get_boolean_as_int(toggle_status(target_layer_status_future));
            } else {
              // turning the target off also turns the other Radio Layers off
              group_members_status_future[i] = 0;
            }
          break;
          case LINKED:
            // set all linked layers to the same as target layer_id's future state.
            group_members_status_future[i] = get_boolean_as_int(target_layer_status_future);
          break;
          case TOGGLE:
            // toggle each other member from its current state.
            group_members_status_future[i] = toggle_status(group_members_status_current[i]);
          break;
          case LOCKED:
            // keep all other layers the same.
            group_members_status_future[i] = group_members_status_current[i];
          default:
          break;
        }
      }
    }
    return group_members_status_future;
  }

  public void remove_layer (int id_remove) {
    int index_remove;
    index_remove = get_id_from_number(id_remove);
    if (layer_ids.hasValue(index_remove)) {
      int search_index = -1;
      // Keeps the last match, but because add_layer rejects duplicates there is at most one.
      for (int i=0; i<layer_ids.size(); i++) {
        if (layer_ids.get(i) == index_remove) {
          search_index = i;
        }
      }
      if (search_index > -1) {
        layer_ids.remove(search_index);
        project.layer_group_lookup_unset(index_remove);
        debug_output("Removed layer id (" + id_remove + ") from Layer Group " + id);
        ui_elements.layer_group_data_update();
      }
    }
  }

  public void set_colour (int new_colour) {
    colour = new_colour;
    ui_elements.layer_group_data_update();
  }


  public void set_name (String new_name) {
    new_name = sanitize_string(new_name);
    if (! new_name.equals("")) {
      name = new_name;
    } else {
      // An empty name falls back to a one-based label, so id 0 becomes "Group 1".
      name = "Group "+(id+1);
    }
    // Rebuilt on every rename so it always follows the display name.
    machine_name = sanitize_network_string(name);
    ui.message_display("Renamed layer group " + get_number_from_id(id) + " as: " + name);
    ui_elements.layer_group_menu_update();
  }

  public void set_type (int new_type) {
    // Out-of-range values are ignored. type_enum_max must stay equal to the highest type constant
    // when a type is added.
    if (new_type >= DEFAULT && new_type <= type_enum_max) {
      type = new_type;
      debug_output("Layer Group " + id + " set Type to: " + type);
    }
  }

  public XML xml_generate () {
    XML xml_layergroup = new XML("layer_group");
    xml_layergroup.setString("name", name);
    xml_layergroup.setString("machine_name", machine_name);
    xml_layergroup.setInt("type", type);

    XML xml_colour = xml_layergroup.addChild("colour");
    // Splits the packed ARGB int into bytes, so 0xFF336699 is saved as a=255, r=51, g=102, b=153.
    xml_colour.setInt("a", (colour >> 24) & 0xFF);
    xml_colour.setInt("r", (colour >> 16) & 0xFF);
    xml_colour.setInt("g", (colour >> 8) & 0xFF);
    xml_colour.setInt("b", colour & 0xFF);

    XML xml_members = xml_layergroup.addChild("layers");
    for (int i = 0; i < layer_ids.size(); i++) {
      XML xml_layer = xml_members.addChild("layer");
      xml_layer.setInt("id", layer_ids.get(i));
    }
    return xml_layergroup;
  }


}

PApplet app = this;
Locale app_locale;

// Data
Project project = new Project();

UI ui = new UI();
UiElements ui_elements = new UiElements();

String app_title = "Conditional Layer Utility";
String app_version = "1.1.0";
String xml_version = "1.0";

// Web
int copyright_year_end = 2018;
String web_url = "https://conditional-layers.example";
String web_api_path = "app"; // no slashes
String web_button_url = web_url + "/" + web_api_path + "/" + sanitize_network_string(app_title) + "/?version=" + app_version;

Boolean debug_mode = false;

PFont font_display_ui;
PFont font_display_ui_title;


public void setup () {

  String welcome_message = "Welcome to " + app_title + " " + app_version;
  println(welcome_message);

  // screen
  if (frame != null) {
    surface.setResizable(true); // windows resize
  }

  frameRate(60);

  // frame, title and layers
  surface.setTitle(app_title + " " + app_version);

  // Forcing US makes number and text formatting independent of the system locale.
  Locale.setDefault(Locale.US);
  app_locale = Locale.getDefault();
  println("Using Locale: "+app_locale.getDisplayName()+" "+app_locale.toLanguageTag());

  println("Monitor resolution: "+displayWidth+"x"+displayHeight+", pixelDensity: "+displayDensity());

  font_display_ui = createFont("Verdana", 12, true);
  font_display_ui_title = createFont("Verdana", 18, true);


  // Init Vars
  project.init();

  // Must be run after base UI
  ui_elements.init();
  setup_ui_elements();

  ui.logo_image_create();

  // Only the UDP server starts at launch. OSC starts when its status is toggled.
  project.app_server_udp.start();

}

public void draw () {

  ui.check_frame_size();

  project.app_server_check_status();

  // graphics
  background(ui.colour_get_by_name("viewport_bg"));

  draw_ui_background();
  draw_layer_groups();
  draw_ui_pane();
  draw_message_overlay();
  draw_throbber();

}

public void keyPressed() {

  ui.keyboard_event(keyCode, true);

  // keep ESC from closing the sketch
  if (key == ESC) {
    key = 0;
  }

}

public void keyReleased() {

  if (key == 26) { // CTRL-Z without triggering textinputs
    debug_output("Keyboard UNDO.");
  }

  if (keyCode == TAB) {
    ui.tab_select_next();
  }

  ui.keyboard_event(keyCode, false);

}
}
