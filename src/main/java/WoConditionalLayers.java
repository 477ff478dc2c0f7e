import controlP5.Bang;
import controlP5.Button;
import controlP5.CallbackEvent;
import controlP5.CallbackListener;
import controlP5.CheckBox;
import controlP5.ColorWheel;
import controlP5.ControlEvent;
import controlP5.ControlFont;
import controlP5.ControlGroup;
import controlP5.ControlP5;
import controlP5.Controller;
import controlP5.ScrollableList;
import controlP5.Textarea;
import controlP5.Textfield;
import controlP5.Textlabel;
import controlP5.Toggle;

import hypermedia.net.UDP;

import java.io.File;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Locale;

import oscP5.OscMessage;
import oscP5.OscP5;
import oscP5.OscProperties;
import oscP5.OscStatus;

import processing.core.PApplet;
import processing.core.PFont;
import processing.core.PGraphics;
import processing.core.PVector;
import processing.data.IntDict;
import processing.data.IntList;
import processing.data.StringList;
import processing.data.XML;

/**
 * Holds every inner class and all shared state. Processing calls settings, then setup, then draw
 * once per frame. ControlP5 calls the handler methods whose names match control names, the key
 * events arrive through keyPressed and keyReleased, and the network libraries call back into
 * AppServer.
 */
public class WoConditionalLayers extends PApplet {

/**
 * One broadcast target: an address, a port and a display name. Its id always equals its index in
 * project.client_connections, because client_connection_renumber_ids rewrites ids after every
 * removal, and project.client_ip_lookup_list maps the address back to that id.
 */
public class AppClient {

  /**
   * Zero-based index in project.client_connections; messages show it as id + 1 through
   * get_number_from_id.
   */
  int id;
  String ip_address;
  // name is arbitrary and set by user, but starts off as the client address
  String name;
  int port;

  /**
   * The name is set through set_name, so a new client starts with its address, or "Localhost" for
   * the loopback address, as its name. Because set_name calls ui.message_display, building a
   * client also writes an overlay message.
   */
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

  /**
   * An address that fails is_ip4_address is rejected, and that check itself puts an error on the
   * overlay; an address equal to the current one changes nothing. The old lookup key is removed
   * before the new one is added, so the lookup never holds both addresses for one client.
   */
  public void set_ip_address (String new_address) {
    if (is_ip4_address(new_address)) {
      if (! ip_address.equals(new_address)) {
        debug_output("Setting address for Client id: " + id);
        // update the lookup list
        project.client_ip_lookup_list.remove(ip_address); // remove old address
        // The name only follows the address while it is still the default name of the old
        // address, so a name set by the user is kept.
        if (name.equals(check_local_ip(ip_address))) {
          set_name(check_local_ip(new_address));
        }
        // The address is replaced only after the name check, because that check compares the name
        // against the label of the old address.
        ip_address = new_address;
        ui.message_display("Client connection " + get_number_from_id(id) + " address set to: " + ip_address);
        // The new address is registered under the same id, keeping lookup and list index in step.
        project.client_ip_lookup_list.set(ip_address, id);
        ui_elements.client_connections_menu_update();
      }
    }
  }

  /**
   * sanitize_string trims and strips double quotes, so "  \"Desk\" " becomes "Desk". Text that
   * ends up empty falls back to the address label rather than leaving the name blank.
   */
  public void set_name (String new_name) {
    new_name = sanitize_string(new_name);
    if (! new_name.equals("")) {
      name = new_name;
    } else {
      name = check_local_ip(ip_address);
    }
    ui.message_display("Renamed client connection " + get_number_from_id(id) + " as: " + name);
  }

  /**
   * Ports outside 1 to 65535 fail is_valid_port, which shows an error message, and the stored port
   * is left as it was.
   */
  public void set_port (int new_port) {
    if (is_valid_port(new_port)) {
      port = new_port;
      ui.message_display("Client connection " + get_number_from_id(id) + " port set to: " + new_port);
    }
  }

  /**
   * Writes ip, port and name as attributes of one client_connection element;
   * file_load_client_connection reads the same three attributes back through
   * client_connection_add.
   */
  public XML xml_generate () {
    XML xml_client = new XML("client_connection");
    xml_client.setString("ip", ip_address);
    xml_client.setInt("port", port);
    xml_client.setString("name", name);
    return xml_client;
  }



}

/**
 * One listening endpoint, UDP or OSC depending on type. Each incoming message is reduced to a
 * plain text command and handed to project.network_message_add with source id 2, the NETWORK
 * source. status_active mirrors whether the endpoint is running and drives the status buttons
 * through ui_elements.network_status_controls_update.
 */
public class AppServer {

  /**
   * Same values as Project.SERVER_UDP and SERVER_OSC, which Project.init passes to the
   * constructor.
   */
  final int SERVER_UDP = 0;
  final int SERVER_OSC = 1;

  int id;
  int port;
  int type;
  /**
   * Boxed Boolean starting false; start, stop and status_toggle keep it in step with the socket.
   */
  Boolean status_active;

  OscP5 app_connection_osc; // needs to be accessible
  OscProperties osc_properties; // needs to be accessible
  UDP app_connection_udp;

  /**
   * Sets the default port for the type: 50005 for UDP and 12000 for OSC, the same numbers as
   * Project.app_port_udp and app_port_osc shown in the port textfields. No socket is opened here;
   * that waits for start().
   */
  AppServer (int server_type) {
    type = server_type;
    status_active = false;
    // For OSC the listening port is stored in osc_properties now, so that start() can build the
    // OscP5 object from those properties.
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
   * oscP5 calls this for each incoming message because start() passes this object to the OscP5
   * constructor. The address pattern and typetag are turned into the same text commands a UDP
   * client would send. Patterns that are not listed, or that come with another typetag, leave the
   * text empty, and the message is then dropped.
   */
  public void oscEvent(OscMessage message) {

    debug_output("- - -");
    debug_output("Received new OSC message at : " + generate_timestamp());
    debug_output("OSC connection from: " + message.netAddress().address()+
          " port: " + message.netAddress().port()+
          " addrpattern: "+message.addrPattern()+
          " typetag: "+message.typetag());

    String network_message_contents = "";

    // For example, /mk/layer/enable with int 3 gives "enable_layer 3", and with the string "all"
    // it gives "enable_all".
    if (message.addrPattern().equals("/mk/layer/enable")) {
      if (message.checkTypetag("i")) {
        network_message_contents = "enable_layer " + message.get(0).intValue();
      }
      if (message.checkTypetag("s")) {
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

    // With typetag ii, for example (4, 1), the text is "layer_set 4 1". OSC T and F typetags carry
    // a boolean with no data bytes, so only the first argument is read and the state is written as
    // the word true or false.
    if (message.addrPattern().equals("/mk/layer/set")) {
      if (message.checkTypetag("ii")) {
        network_message_contents = "layer_set " + message.get(0).intValue() + " " + message.get(1).intValue();
      }
      // "layer_set 4 true" later parses its third part through get_boolean_from_string, which
      // accepts "true".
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

    // The sender's own address becomes the argument, so network_client_connection adds or removes
    // the sender itself, using the sender's port from netAddress.
    if (message.addrPattern().equals("/mk/server/connect")) {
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

    // Only a non-empty command is queued. The source id 2 marks it as coming from the network, so
    // the grid it touches follows the operating mode.
    if (! network_message_contents.equals("")) {
      debug_output(network_message_contents);
      project.network_message_add(network_message_contents, message.netAddress().address(), message.netAddress().port(), 2);
    }
  }

  public void oscStatus(OscStatus osc_status) {
    debug_output("oscStatus: "+osc_status.id());
  }

  /**
   * The UDP library calls this for each datagram on the socket built in start(). The whole
   * datagram is treated as one command line such as "enable_layer 3" after trimming and quote
   * removal, and an empty result is ignored.
   */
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

  /**
   * Ignored when the port is invalid or unchanged. Each branch ends in start(), so changing the
   * port leaves the server running even if it was stopped before.
   */
  public void port_set (int new_port) {
    if (is_valid_port(new_port)) {
      if (new_port != port) {
        port = new_port;
        // For UDP, start() closes any existing socket and binds a new one on the new port.
        if (type == SERVER_UDP) {
          start();
        }
        // OSC reads its port from osc_properties, so the old OscP5 is stopped and disposed, the
        // properties are updated, and then a new OscP5 is built.
        if (type == SERVER_OSC) {
          stop();
          osc_properties.setListeningPort(port);
          start();
        }
      }
    }
  }

  /**
   * Entry point for the port textfields. Text that is not an integer is logged and ignored, while
   * a signed number such as "-5" parses and is then rejected by is_valid_port.
   */
  public void port_set (String port_string) {
    port_string = sanitize_string(port_string);
    if (is_integer(port_string)) {
      port_set(Integer.valueOf(port_string));
    } else {
      debug_output("Error: UI Input for Port number does not appear to be an Integer.");
    }
  }

  public Boolean status_get () {
    return status_active;
  }

  /**
   * For UDP this only switches listening on an existing socket, so before the first start() it
   * changes nothing. For OSC, when no OscP5 exists yet it always starts; otherwise the current
   * status_active decides between stop and start.
   */
  public void status_toggle () {
    if (type == SERVER_UDP) {
      if (app_connection_udp != null) {
        if (! app_connection_udp.isListening()) {
          app_connection_udp.listen(true);
        } else {
          app_connection_udp.listen(false);
        }
        status_active = app_connection_udp.isListening();
      }
    }
    // status_active is set by start() and stop() for OSC, so it is not read back from the library
    // here.
    if (type == SERVER_OSC) {
      if (app_connection_osc != null) {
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

  /**
   * Opens the endpoint on the current port and marks it active.
   */
  public void start () {
    if (type == SERVER_UDP) {
      // Any old UDP socket is closed before a new one is bound, so two sockets are never bound to
      // the same port from this object.
      if (app_connection_udp != null) {
        app_connection_udp.listen(false);
        app_connection_udp.close();
      }
      app_connection_udp = new UDP(this, port);
      app_connection_udp.listen(true);
      status_active = app_connection_udp.isListening();
      debug_output("UDP server running on port "+app_connection_udp.port());
    }
    // A fresh OscP5 is created from osc_properties each time, and status_active is set true
    // without querying the library.
    if (type == SERVER_OSC) {
      app_connection_osc = new OscP5(this, osc_properties);
      status_active = true;
    }
    ui_elements.network_status_controls_update();
  }

  /**
   * For UDP only listening is switched off. The socket object stays, so status_toggle can resume
   * it and network_broadcast_message can still call send on it. For OSC the library object is
   * stopped and disposed.
   */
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
    status_active = false;
    ui_elements.network_status_controls_update();
  }

  /**
   * Saves status as "true" or "false", the port, and the type. Any type other than UDP is written
   * as "OSC". file_load_server_setting matches on these exact strings.
   */
  public XML xml_generate () {
    XML xml_server = new XML("app_server");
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

/**
 * A set of layers that share a colour and a behaviour type. The type decides, in
 * process_member_layers, how a change to one member changes the others. add_layer and remove_layer
 * mirror membership into project.layer_id_group_lookup so that a layer id can find its group.
 */
public class LayerGroup {

  /**
   * Index in project.layer_groups; layer_group_delete renumbers it after a removal.
   */
  int id;
  String name;
  /**
   * Lower-case form of name with whitespace turned into underscores, derived in set_name.
   */
  String machine_name;
  /**
   * Holds zero-based layer ids, although add_layer and remove_layer take one-based layer numbers.
   */
  IntList layer_ids;
  int colour;
  int type;

  // group types
  final int DEFAULT = 0;
  /**
   * The order matches the type menu built in setup_ui_elements ("None", "Radio Buttons", "Linked",
   * "Toggle", "Locked"), because menu_layergroup_type passes the item index straight to set_type.
   */
  final int RADIO = 1;
  final int LINKED = 2;
  final int TOGGLE = 3;
  final int LOCKED = 4;
  /**
   * Upper bound used by set_type; DEFAULT (0) is the lower bound.
   */
  int type_enum_max = LOCKED;

  /**
   * set_name("") produces the default "Group n" name. The constructor needs ui to exist for the
   * colour lookup and the overlay messages.
   */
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

  /**
   * Takes a one-based number: add_layer(7) stores id 6 and sets lookup[6] to this group's id. A
   * layer already in the list is skipped, so duplicates cannot occur. Numbers outside 1 to
   * layer_count, such as 0, are only logged.
   */
  public void add_layer (int layer_num_add) {
    if (is_valid_layer_num(layer_num_add)) {
      int layer_index = get_id_from_number(layer_num_add);
      if (! layer_ids.hasValue(layer_index)) {
        layer_ids.append(layer_index);
        // The lookup entry is overwritten with this group. In edit mode
        // layer_control_group_lock_update locks buttons of layers that belong to other groups.
        project.layer_group_lookup_set(layer_index, id);
        debug_output("Added layer Num (" + layer_num_add + ") to Layer Group " + id);
        ui_elements.layer_group_data_update();
      }
    } else {
      debug_output("Error: Cannot add invalid layer Num (" + layer_num_add + ") to Layer Group " + id);
    }
  }

  /**
   * Receives the zero-based id of the clicked grid button in edit mode and converts it back to a
   * number, since add_layer and remove_layer expect numbers. Clicking a member removes it;
   * clicking a non-member adds it.
   */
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

  /**
   * Sorting happens on layer_ids itself, so every later index-based read of layer_ids sees
   * ascending order.
   */
  public int[] get_layer_ids () {
    layer_ids.sort();
    return layer_ids.array();
  }

  public int get_member_count () {
    return layer_ids.size();
  }

  /**
   * Reads each member's value from the given grid in the current order of layer_ids.
   * layer_get_value reads the preview row for 0 and the main row for any other id.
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

  /**
   * Returns the new value of every member, in the same ascending id order that check_group_status
   * copies from get_layer_ids. For example, in a RADIO group with ids [0, 6, 12], switching id 6
   * on gives [0, 1, 0]. In a TOGGLE group with current values [1, 0, 0], switching id 0 off gives
   * [0, 1, 1]. A LOCKED group returns the current values unchanged, the target included.
   */
  public int[] process_member_layers (int target_layer_id, boolean target_layer_status_future, int grid_source_id) {
    debug_output("Group type " + type + " process_member_layers for target_layer_id: " + target_layer_id + " to " + target_layer_status_future);

    // This call must come before get_member_status: it sorts layer_ids in place, so the status
    // array is read in the same order as group_member_ids.
    int[] group_member_ids = get_layer_ids(); // sorted list of global Layer IDs
    int[] group_members_status_current = get_member_status(grid_source_id);
    int[] group_members_status_future = new int[group_member_ids.length];
    int group_member_count = layer_ids.size();

    // Position i refers to the same layer in all three arrays because of the sort above.
    for (int i=0; i < group_member_count; i++) {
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
            // When the target is switched on, toggle_status(true) gives false, so every other
            // member becomes 0.
            if (target_layer_status_future) {
              // turn off every other Radio Layer
              group_members_status_future[i] = get_boolean_as_int(toggle_status(target_layer_status_future));
            } else {
              // turning the target off also turns the other Radio Layers off
              group_members_status_future[i] = 0;
            }
          break;
          // With ids [3, 9, 15], switching id 9 off sets all three to 0.
          case LINKED:
            // set all linked layers to the same as target layer_id's future state.
            group_members_status_future[i] = get_boolean_as_int(target_layer_status_future);
          break;
          // Other members flip from their own current value, not from the target's: current 1
          // gives 0.
          case TOGGLE:
            // toggle each other member from its current state.
            group_members_status_future[i] = toggle_status(group_members_status_current[i]);
          break;
          // With the target also held at its current value, a LOCKED group changes nothing.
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

  /**
   * Converts the number to an id, finds its position in layer_ids, removes it and resets the
   * lookup to GROUP_UNDEFINED. A number that is not a member changes nothing.
   */
  public void remove_layer (int layer_num_remove) {
    int index_remove;
    index_remove = get_id_from_number(layer_num_remove);
    if (layer_ids.hasValue(index_remove)) {
      int search_index = -1;
      // Because add_layer prevents duplicates, at most one position matches.
      for (int i=0; i<layer_ids.size(); i++) {
        if (layer_ids.get(i) == index_remove) {
          search_index = i;
        }
      }
      if (search_index > -1) {
        layer_ids.remove(search_index);
        project.layer_group_lookup_unset(index_remove);
        debug_output("Removed layer id (" + layer_num_remove + ") from Layer Group " + id);
        ui_elements.layer_group_data_update();
      }
    }
  }

  /**
   * Takes an ARGB int from Processing's color() and refreshes the group controls, including the
   * swatch button.
   */
  public void set_colour (int new_colour) {
    colour = new_colour;
    ui_elements.layer_group_data_update();
  }


  /**
   * An empty name becomes "Group n" with n = id + 1, for example "Group 3" for id 2. The machine
   * name is always rebuilt, so "Stage Left" gives "stage_left".
   */
  public void set_name (String new_name) {
    new_name = sanitize_string(new_name);
    if (! new_name.equals("")) {
      name = new_name;
    } else {
      name = "Group "+(id+1);
    }
    machine_name = sanitize_network_string(name);
    ui.message_display("Renamed layer group " + get_number_from_id(id) + " as: " + name);
    ui_elements.layer_group_menu_update();
  }

  /**
   * Values outside 0 to 4 are dropped without any message.
   */
  public void set_type (int new_type) {
    if (new_type >= DEFAULT && new_type <= type_enum_max) {
      type = new_type;
      debug_output("Layer Group " + id + " set Type to: " + type);
    }
  }

  /**
   * file_load_layer_group reads this element: name, type, a colour child and zero-based layer ids.
   */
  public XML xml_generate () {
    XML xml_layergroup = new XML("layer_group");
    xml_layergroup.setString("name", name);
    xml_layergroup.setString("machine_name", machine_name);
    xml_layergroup.setInt("type", type);

    XML xml_colour = xml_layergroup.addChild("colour");
    // The ARGB int is split into bytes. color(128, 30, 180) gives a 255, r 128, g 30 and b 180,
    // which file_load_colour recombines with color(r, g, b, a).
    xml_colour.setInt("a", (colour >> 24) & 0xFF);
    xml_colour.setInt("r", (colour >> 16) & 0xFF);
    xml_colour.setInt("g", (colour >> 8) & 0xFF);
    xml_colour.setInt("b", colour & 0xFF);

    // Ids are written zero-based; the loader converts each back with get_number_from_id before
    // calling add_layer.
    XML xml_members = xml_layergroup.addChild("layers");
    for (int i = 0; i < layer_ids.size(); i++) {
      XML xml_layer = xml_members.addChild("layer");
      xml_layer.setInt("id", layer_ids.get(i));
    }
    return xml_layergroup;
  }


}

/**
 * Sketch reference used from inner classes for ControlP5, createGraphics and setGraphics.
 */
PApplet app = this;
Locale app_locale;

// Data
Project project = new Project();

/**
 * Field initialisers run in order: project is built before ui, and ui before ui_elements, whose
 * constructor reads project.layer_count. The UI constructor can call display_colourpicker safely
 * because it returns at once while ready is false.
 */
UI ui = new UI();
/**
 * Its init and setup_ui_elements run later in setup, after project.init.
 */
UiElements ui_elements = new UiElements();

String app_title = "Conditional Layer Utility";
String app_version = "1.1.0";
/**
 * Written as the xml_version attribute of saved project files.
 */
String xml_version = "1.0";

// Web
int copyright_year_end = 2018;
String web_url = "https://conditional-layers.example";
String web_api_path = "app"; // no slashes
/**
 * Built once from the title, path and version. sanitize_network_string lowercases the title and
 * turns its spaces into underscores. button_author opens this address.
 */
String web_button_url = web_url + "/" + web_api_path + "/" + sanitize_network_string(app_title) + "/?version=" + app_version;

/**
 * When false, debug_output prints nothing and the layout-grid drawing in draw_ui_pane stays off.
 */
Boolean debug_mode = false;

PFont font_display_ui;
PFont font_display_ui_title;


/**
 * The order matters: fonts are created before ControlFonts are made from them, project.init
 * creates the servers and layer arrays before any UI reads them, ui_elements.init computes the
 * layout that setup_ui_elements places controls into, and the UDP server starts last because
 * start() updates status controls.
 */
public void setup () {

  String welcome_message = "Welcome to " + app_title + " " + app_version;
  println(welcome_message);

  // screen
  if (frame != null) {
    surface.setResizable(true); // windows resize
  }

  // Sets the frame rate, which also paces the overlay fade in draw_message_overlay.
  frameRate(60);

  // frame, title and layers
  surface.setTitle(app_title + " " + app_version);

  // The default locale is fixed, and its language tag is what file_save_data writes into the
  // locale attribute.
  Locale.setDefault(Locale.US);
  app_locale = Locale.getDefault();
  println("Using Locale: "+app_locale.getDisplayName()+" "+app_locale.toLanguageTag());

  println("Monitor resolution: "+displayWidth+"x"+displayHeight+", pixelDensity: "+displayDensity());

  // These PFont objects must exist before setup_ui_elements and move_controls build ControlFonts
  // from them.
  font_display_ui = createFont("Verdana", 12, true);
  font_display_ui_title = createFont("Verdana", 18, true);


  // Init Vars
  project.init();

  // Must be run after base UI
  ui_elements.init();
  // Creates every control and finishes by setting ui.ready, which opens up the UI update methods.
  setup_ui_elements();

  // Builds the masked logo image once; draw_logo only scales it.
  ui.logo_image_create();

  // Only the UDP server is started here; OSC stays off until toggled or switched on by a loaded
  // project file.
  project.app_server_udp.start();

}

/**
 * Runs once per frame. The window size is checked first so the layout is current before drawing,
 * then the UDP listening state is polled, then the layers are painted. Later drawing covers
 * earlier drawing, so the overlay and throbber sit on top.
 */
public void draw () {

  // A resize relayouts the whole UI through update_ui_dimensions.
  ui.check_frame_size();

  project.app_server_check_status();

  // graphics
  background(ui.colour_get_by_name("viewport_bg"));

  // Edit mode tint, group highlights, panes, message overlay and throbber follow in that order.
  draw_ui_background();
  draw_layer_groups();
  draw_ui_pane();
  draw_message_overlay();
  draw_throbber();

}

/**
 * Forwards key presses to the keyboard handler; only a release triggers a take.
 */
public void keyPressed() {

  ui.keyboard_event(keyCode, true);

  // keep ESC from closing the sketch
  if (key == ESC) {
    // Clearing key stops Processing from treating ESC as a request to quit.
    key = 0;
  }

}

public void keyReleased() {

  // 26 is the control character produced by Ctrl-Z, which distinguishes it from typed text; it is
  // only logged.
  if (key == 26) { // CTRL-Z without triggering textinputs
    debug_output("Keyboard UNDO.");
  }

  // TAB cycles through the tabs, wrapping after the last one.
  if (keyCode == TAB) {
    ui.tab_select_next();
  }

  // Passes the release to the shortcut handler, where space performs a take.
  ui.keyboard_event(keyCode, false);

}

// UDP/OSC server and client handling, communication protocol processing

  public class LayerPreset {
    /**
     * Snapshot of one grid's values under a name. The id equals the index in
     * project.layer_presets, and preset_delete keeps it that way.
     */
    int id; 
    String name;
    String machine_name;
    int[] value_array;

    /**
     * The value array is sized to layer_count and starts all zero, so a preset holds nothing until
     * set_array_value is called.
     */
    LayerPreset(int new_id) {
      // Later copies write into this array, so its length stays layer_count.
      value_array = new int[project.layer_count];
      id = new_id;
      set_name("Preset " + get_number_from_id(id));
      debug_output("Added new LayerPreset: " + id + ", " + name);
    }

    public void debug() {
      String output = "LayerPreset " + id + ": " + get_int_value() + " - " + get_binary_value();
      debug_output(output);
      println(value_array);
    }

    /**
     * Index 0 becomes the rightmost character. For example, [1, 0, 1, 0, ...] over 30 layers gives
     * 27 zeros followed by "101".
     */
    public String get_binary_value() {  
      return get_binary_string_from_array(value_array);
    }

    public int get_int_value() {  
      // Parses the binary text as unsigned base 2. Layers 1 and 3 on gives 5, and 30 digits fit an
      // int, up to 1073741823.
      return Integer.parseUnsignedInt(get_binary_value(), 2);
    }

    public void set_array_value(int[] new_value_array) {
      // Copies values into this preset's own array, so later changes to the grid row passed in
      // (layer_values_get returns the row itself) do not alter the preset.
      arrayCopy(new_value_array, value_array);
    }

    /**
     * Empty text falls back to "preset_" plus the zero-based id, for example "preset_2" for id 2;
     * non-empty text is trimmed and has quotes removed.
     */
    public void set_name(String new_name) {    
      new_name = sanitize_string(new_name);
      if (new_name.equals("") == false) {
        name = new_name;
      } else {
        name = "preset_" + id;
      }

      
      ui.message_display("Renamed preset " + get_number_from_id(id) + " as: " + name);
      // The machine name is rebuilt after every rename, so "Show Open" gives "show_open".
      machine_name = sanitize_network_string(name);
    }

    /**
     * Saves both forms of the value; file_load_layer_preset restores from value_binary.
     */
    public XML xml_generate() {
      XML xml_layerpreset = new XML("layer_preset");      
      xml_layerpreset.setString("name", name);
      xml_layerpreset.setString("machine_name", machine_name);
      xml_layerpreset.setString("value_binary", get_binary_value());
      xml_layerpreset.setInt("value_int", get_int_value());
      return xml_layerpreset;
    }
  }



  /**
   * Parse state of one text command. network_message_add builds it and calls process_message,
   * which splits the text, validates arguments by position, works out the affected layers, and
   * hands the result to project.network_command_dispatch. Status moves from RECEIVED to PROCESSED
   * to SENT, or to INVALID.
   */
  public class NetworkMessage {
    /**
     * id is the index in project.network_messages.
     */
    int id, status;
    final int INVALID = -1;
    final int RECEIVED = 0, PROCESSED = 1, SENT = 2;

    int source_id;  // Where the NetworkMessage originated from
    /**
     * PREVIEW and MAIN mark clicks on the preview and main grid buttons, and NETWORK marks
     * messages from the servers. The first two equal the grid row numbers, so source_id doubles as
     * the grid id for clicks.
     */
    final int PREVIEW = 0, MAIN = 1, NETWORK = 2;

    String message_raw;
    String source_ip;
    int source_port;

    String[] message_parts;
    /**
     * Index into the alias and argument tables of Project, set by argument 0.
     */
    int network_command_id;
    int layer_id;
    boolean layer_enabled;
    int layer_group_id;    
    int[] affected_layer_ids;  // Ids of the layers affected by this message
    int[] affected_layer_states_updated;   // Stores the affected layer statuses (needed for updating grid values later)

    /**
     * Set during validation; layer_set_value writes nothing unless both contains_valid_id and
     * contains_valid_status are true.
     */
    boolean contains_valid_command = false;
    boolean contains_valid_id = false;
    boolean contains_valid_status = false;

    /**
     * Required comes from Project.network_command_argument_count; validated counts accepted
     * arguments after the command word.
     */
    int argument_count_required;
    int argument_count_validated;

    /**
     * Wall-clock start for display, with millis-based start, end and duration for timing.
     */
    LocalDateTime timestamp_start;
    int millis_start, millis_end, millis_duration;

    /**
     * layer_id starts at -1 and stays there until argument 1 is validated.
     */
    NetworkMessage(int new_id, String new_message, String new_source_ip, int new_source_port, int new_source_id) {
      id = new_id;
      status = RECEIVED;
      message_raw = new_message;
      source_ip = new_source_ip;
      source_port = new_source_port;
      source_id = new_source_id;

      // -1 fails is_valid_layer_id, so an unvalidated message has no layer.
      layer_id = -1;

      // Counts of required and validated message arguments
      argument_count_required = 0;
      argument_count_validated = 0;

      set_time_start();
    }

    /**
     * Milliseconds from construction to the end of dispatch, since set_time_end runs in
     * network_command_dispatch.
     */
    public void calculate_duration() {
      millis_duration = millis_end - millis_start;
    }

    public int get_duration() {
      return millis_duration;
    }

    public String get_timestamp() {
      return timestamp_start.format(project.timestamp_formatter);
    }


    /**
     * Example: "set_layer 5" needs two arguments but validates one, so it becomes INVALID.
     * "enable_layer 5 off" validates two; the third part first sets layer_enabled false, and then
     * set_layer_status_from_command sets it true because the command is ENABLE_LAYER.
     */
    public void process_message() {      
      debug_output("Processing network_message: " + id + " " + message_raw);

      // Splits on single spaces into message_parts.
      process_message_parts();
      if (message_parts != null) {
        // Each part is checked by position: 0 is the command, 1 the layer, preset or address, and
        // 2 the state; further parts are ignored.
        for (int i = 0; i < message_parts.length; i++) {          
          validate_message_arguments(i);
        }

        debug_output("Message " + id + " contains " + message_parts.length + " parts, required arg count: " + argument_count_required + " Validated arg count: " + argument_count_validated);

        // Ensure that required valid arguments have been received
        if (argument_count_required > 0 && argument_count_validated < argument_count_required) {
          set_status(INVALID);
          debug_output("Error: Insufficient valid arguments supplied for Network Message id: " + id);
        } else {
          // All is good, continue processing the Network Message
          if (project.network_command_is_layer_related(network_command_id)) {
            set_layer_status_from_command();
            check_group_status();
          } else {
            // If not a standard layer command, check for enable / disable all
            if (network_command_id == project.ENABLE_ALL) {
              layer_enabled = true;
            }
            if (network_command_id == project.DISABLE_ALL) {
              layer_enabled = false;
            }
          }
        }

        // Validation may already have set INVALID even when the counts pass, for example for an
        // unknown command word (which has a required count of 0), and this check stops such a
        // message from being dispatched.
        if (status != INVALID) {          
          set_status(PROCESSED);
          project.network_command_dispatch(this);  // Send the now validated and processed message to be dispatched appropriately!
        } else {
          debug_output("Error: Invalid Network Message for message id: " + id);
        }
      } else {
        set_status(INVALID);
      }
    }

    /**
     * Fills affected_layer_ids and affected_layer_states_updated. A grouped layer yields every
     * member with the values from process_member_layers; an ungrouped layer yields only itself.
     */
    public void check_group_status() {
      if (is_valid_layer_id(layer_id)) {        
        layer_group_id = project.layer_group_get_id_from_layer_id(layer_id);
        // If the layer is part of a group, then retrieve the other layers in this group
        if (layer_group_id != project.GROUP_UNDEFINED) {
          LayerGroup layer_group = project.layer_groups.get(layer_group_id);
          int layer_group_member_count = layer_group.layer_ids.size();

          int[] group_updated_statuses;
          affected_layer_ids = new int[layer_group_member_count];
          affected_layer_states_updated = new int[layer_group_member_count];

          // The ids come from get_layer_ids in sorted order, the same order process_member_layers
          // uses for its result.
          arrayCopy(layer_group.get_layer_ids(), affected_layer_ids);

          // Grid clicks read their own grid. Network messages read the grid of the current mode,
          // so in MODE_LIVE (1) the group is evaluated against the main grid.
          int grid_id = source_id;
          if (source_id == NETWORK) {
            grid_id = project.operating_mode;
          }
          group_updated_statuses = layer_group.process_member_layers(layer_id, layer_enabled, grid_id);          
          arrayCopy(group_updated_statuses, affected_layer_states_updated);
        } else {
          // Not a group layer, so add it's own status down the list as usual
          affected_layer_ids = new int[1];
          affected_layer_ids[0] = layer_id;
          affected_layer_states_updated = new int[1];
          affected_layer_states_updated[0] = get_boolean_as_int(layer_enabled);
        }
      }
    }

    /**
     * Enable and disable fix the state directly. Toggle reads the layer's current value and
     * inverts it: 0 gives true and any positive value gives false, while -1 from an invalid id
     * marks the status invalid. SET_LAYER is left to argument 2.
     */
    public void set_layer_status_from_command() {
      if ( network_command_id == project.ENABLE_LAYER ) {
        layer_enabled = true;
        contains_valid_status = true;
      }    
      if ( network_command_id == project.DISABLE_LAYER ) {
        layer_enabled = false;
        contains_valid_status = true;
      }
      // The grid is chosen the same way as in check_group_status, so a toggle and its group
      // expansion read the same row.
      if ( network_command_id == project.TOGGLE_LAYER ) {
        int grid_source_id = source_id;
        if (source_id == NETWORK) {
          grid_source_id = project.operating_mode;
        }

        // layer_get_value returns -1 for an invalid id, which the check below treats as no valid
        // status.
        float layer_current_value = project.layer_get_value(layer_id, grid_source_id);
        if (layer_current_value >=0) {
          if (layer_current_value == 0) {
            layer_enabled = true;
          } else {
            layer_enabled = false;
          }
          contains_valid_status = true;
        } else {
          contains_valid_status = false;
        }
        debug_output("Toggling layer " + layer_id + " from " + layer_current_value + " to " + layer_enabled + ", status: " + contains_valid_status);
      }
    }

    public void set_layer_id(int processed_layer_id) {
      layer_id = processed_layer_id;
    }

    /**
     * Splitting on one space means a doubled space leaves an empty part: "enable_layer  3" gives
     * ["enable_layer", "", "3"], and the empty layer part fails validation.
     */
    public void process_message_parts() {
      // A message with no spaces yields a single part, the command word.
      String[] network_message_array = message_raw.split(" ");
      message_parts = new String[network_message_array.length];
      arrayCopy(network_message_array, message_parts);
    }

    public void set_status(int new_status) {
      status = new_status;
      if (status == INVALID) {
        debug_output("Network Message id " + id + " set status to: " + status);
      }
    }

    /**
     * Called from the constructor, so timing starts when the message is queued.
     */
    public void set_time_start() {
      timestamp_start = LocalDateTime.now();
      millis_start = millis();
    }

    /**
     * Called by network_command_dispatch after the command has run.
     */
    public void set_time_end() {
      millis_end = millis();
      calculate_duration();
    }

    /**
     * Validates one part by position. Commands with no entry in the argument table need 0
     * arguments, so extra parts never make them invalid.
     */
    public void validate_message_arguments(int arg_id) {
      if (message_parts.length > arg_id) {        
        switch (arg_id) {
          // The command is lowercased and spaces are turned into underscores before the alias
          // lookup, so "toggleCondition" matches "togglecondition".
          case 0: 
            String network_message_command = sanitize_string(message_parts[0]);
            contains_valid_command = is_valid_network_command(network_message_command);
            if (contains_valid_command) {
              network_command_id = get_network_command_id(network_message_command);
              // Sets the count that process_message compares against, for example 2 for SET_LAYER.
              argument_count_required = project.network_command_argument_count[network_command_id];
            } else {
              set_status(INVALID);
              debug_output("Network command failed validation (message part 0).");
            }
            break;
          // For layer commands, part 1 must be a layer number from 1 to layer_count; "3" becomes
          // id 2.
          case 1:
            // Layer number
            if (project.network_command_is_layer_related(network_command_id)) {

              contains_valid_id = is_valid_layer_num(message_parts[1]);
              if (contains_valid_id) {
                // Integer.valueOf cannot throw here because is_valid_layer_num has already parsed
                // the text.
                set_layer_id(get_id_from_number(Integer.valueOf(message_parts[1])));
                argument_count_validated ++;
              } else {
                set_status(INVALID);
              }
            } else {
              // Check for Server / Client IP commands
              if (network_command_id == project.CLIENT_CONNECT || network_command_id == project.CLIENT_DISCONNECT) {
                // A valid IPv4 argument is counted, and network_client_connection then uses it in
                // place of the sender's address; an invalid one only shows the overlay error.
                if (is_ip4_address(message_parts[1])) {
                  argument_count_validated ++;
                }
              }
              // Recall preset
              if (network_command_id == project.RECALL_PRESET) {
                // Preset numbers are one-based and must name an existing preset; "1" is valid once
                // at least one preset exists.
                contains_valid_id = is_valid_preset_num(message_parts[1]);
                if (contains_valid_id) {
                  // The zero-based preset index is kept in layer_id, which RECALL_PRESET dispatch
                  // passes to preset_recall.
                  set_layer_id(get_id_from_number(Integer.valueOf(message_parts[1])));
                  argument_count_validated ++;
                } else {
                  set_status(INVALID);
                }
              }
            }
            break; 
          // Part 2 is read for any command and always counts as validated.
          case 2:
            // An integer state is true when non-zero, so "2" gives true and "0" gives false. Other
            // text goes through get_boolean_from_string, where only "true" and "on" give true.
            if (is_integer(message_parts[2])) {
              layer_enabled = get_boolean_from_int(Integer.valueOf(message_parts[2]));
              contains_valid_status = true;
            } else {
              // Non integer
              layer_enabled = get_boolean_from_string(message_parts[2]);
              contains_valid_status = true;
            }
            // Counted even when the word matches nothing, since get_boolean_from_string then
            // returns false.
            argument_count_validated ++;
            break;    
          default:
          break;
        }        
      }
    }
  }

	// TODO - Add UI menu option to send preview layer states with Edit application command
	// TODO - Add LEDs to easily check network Rx and Tx activity with Edit application
	// TODO - Maybe do some flashing in GUI  when routinely updates data periodically from remote source - eg. multiline - save to and load from preset.
	// TODO - Each layer gets its own LED on & off command in Wilder - needs appropriate Software commands.

  class Project {
    /**
     * layer_count sizes every layer array and sets the width of the broadcast binary value, 30
     * bits.
     */
    int layer_count_max = 30, layer_count = layer_count_max;
    /**
     * Default project name, used in saved file names and as the fallback of filename_set.
     */
    String filepath = "default_project_filepath", filename = "project";
    /**
     * Row ids in layer_values: 0 preview, 1 main, 2 a scratch row used by perform_take and
     * layer_set_values_all. GRID_CURRENT is resolved through operating_mode in layer_values_get.
     */
    final int GRID_CURRENT = -1, GRID_PREVIEW = 0, GRID_MAIN = 1, GRID_COPY = 2;

    // Layer / group management
    int[][] layer_values;    
    /**
     * Layer chosen in the layer menu; the layer name textfield edits it.
     */
    int layer_id_current = -1;  // -1 is standard assumption for nothing selected    
    String[] layer_names;
    /**
     * Maps a layer's machine name to its id; layer_name_set keeps it in step with layer_names.
     */
    IntDict layer_machine_name_lookup;

    // Network communication 
    AppServer app_server_udp, app_server_osc;
    final int SERVER_UDP = 0, SERVER_OSC = 1;
    /**
     * app_broadcasting gates network_broadcast_message; app_listening turns false once the UDP
     * socket is found no longer listening.
     */
    Boolean app_broadcasting, app_listening;
    int app_port_udp = 50005, app_port_osc = 12000;
    /**
     * Named ports applied to the selected client by the PRODUCTION and DISPLAY buttons.
     */
    IntDict client_port_preset_list;
    ArrayList<AppClient> client_connections;
    /**
     * Address to client id, with one entry per address. Network connects are skipped for addresses
     * already present here.
     */
    IntDict client_ip_lookup_list;
    /**
     * Selected client edited by the client textfields; null when none is selected.
     */
    AppClient current_connection;

    // Where the layer information is coming from
    int operating_mode, operating_mode_previous;
    /**
     * MODE_EDIT is only entered through layer_group_edit, since the mode menu lists only the three
     * labels below.
     */
    final int MODE_PREVIEW = 0, MODE_LIVE = 1, MODE_NETWORK = 2, MODE_EDIT = 3;
    int operating_mode_enum_max = 3;
    /**
     * The menu item index equals the mode value, which menu_project_mode passes to
     * operating_mode_set.
     */
    String[] operating_mode_labels = {"Mode: Preview", "Mode: Live", "Mode: Network"};

    // Tracking of incoming Network Messages
    ArrayList<NetworkMessage> network_messages;
    /**
     * Millisecond-precision format used by generate_timestamp and NetworkMessage.get_timestamp.
     */
    DateTimeFormatter timestamp_formatter;


    // Conditional Layer Network Protocol of communication
    IntDict network_command_alias_list;
    /**
     * These ids index network_command_argument_count. ENABLE_LAYER to SET_LAYER are contiguous so
     * that network_command_is_layer_related can test a range.
     */
    final int CLIENT_CONNECT = 0, CLIENT_DISCONNECT = 1;
    final int ENABLE_LAYER = 2, DISABLE_LAYER = 3, TOGGLE_LAYER = 4, SET_LAYER = 5, ENABLE_ALL = 6, DISABLE_ALL = 7, TAKE = 8;
    final int RECALL_PRESET = 9;

    // Number of required arguments per network command
    int[] network_command_argument_count = new int[10];  
    {
      // This instance initialiser runs before the constructor body. Ids without an entry keep 0,
      // meaning no required arguments.
      network_command_argument_count[ENABLE_LAYER] = 1;
      network_command_argument_count[DISABLE_LAYER] = 1;
      network_command_argument_count[TOGGLE_LAYER] = 1;
      network_command_argument_count[SET_LAYER] = 2;
      network_command_argument_count[RECALL_PRESET] = 1;
    }


    // Group control
    ArrayList<LayerGroup> layer_groups;  // 0 Indexed group list
    /**
     * For each layer id, the group id or GROUP_UNDEFINED. Its length also defines the valid layer
     * id range in is_valid_layer_id, 0 to 29.
     */
    int[] layer_id_group_lookup;  
    final int GROUP_UNDEFINED = -1;
    /**
     * Selected group; colour swatch, group controls and edit mode act on it.
     */
    LayerGroup current_layergroup;

    // Preset layer lists
    ArrayList<LayerPreset> layer_presets;
    /**
     * Preset edited by the preset tab controls; null when none exists.
     */
    LayerPreset current_preset;

    // Preferences
    Boolean pref_take_auto_switch,
    pref_use_keyboard_shortcuts,
    pref_force_all_layers_to_zero;


    // Constructor
    Project() {      
      // Builds only what does not need ui or ui_elements, since project is created as a field
      // before those exist; servers, lookups and layer arrays come later in init.
      layer_names = new String[layer_count_max];
      layer_machine_name_lookup = new IntDict();
      // Millisecond-precision pattern for log timestamps.
      timestamp_formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
      operating_mode = MODE_PREVIEW;
      app_broadcasting = false;
      app_listening = true;
      network_messages = new ArrayList<NetworkMessage>();

      client_connections = new ArrayList<AppClient>();

      client_ip_lookup_list = new IntDict();    
      client_port_preset_list = new IntDict();
      // The preset names must match the strings passed by button_client_port_production and
      // button_client_port_display.
      client_port_preset_list.add("Production", 3040);
      client_port_preset_list.add("Display", 3039);

      network_command_alias_list = new IntDict();
      layer_groups = new ArrayList<LayerGroup>();

      // Filled with GROUP_UNDEFINED only by layer_group_lookup_init in init; until then every
      // entry is 0.
      layer_id_group_lookup = new int[layer_count_max];
      layer_presets = new ArrayList<LayerPreset>();
    }     
    
    // Methods


    public void init() {
      // Do the setup that is dependent on the global variables here
      // start application server
      app_server_udp = new AppServer(SERVER_UDP);  
      // The servers are built here and not in the constructor; start() refreshes UI controls, and
      // the UDP server is started later in setup.
      app_server_osc = new AppServer(SERVER_OSC);
      app_broadcasting = true;

      // The alias table must be filled before any message arrives, or every command word would
      // fail validation.
      network_command_alias_list_build();
      // layer_values is created here, so anything that reads grid values must run after init.
      layer_value_arrays_init();
      layer_group_lookup_init();

      // These preferences start true and can be replaced by a loaded project file.
      pref_take_auto_switch = true;
      pref_use_keyboard_shortcuts = true;
      pref_force_all_layers_to_zero = true;
    }

    /**
     * Flips app_broadcasting and recolours the broadcast buttons; sending is gated on this flag.
     */
    public void app_broadcast_toggle() {
      app_broadcasting = toggle_status(app_broadcasting);
      ui_elements.network_status_controls_update();
    }

    /**
     * Called every frame. It only acts while app_listening is still true, so a UDP socket that
     * stops listening is reported once.
     */
    public void app_server_check_status() {
      // Check if server is still listening
      if (app_server_udp.app_connection_udp != null) {
        // Only a drop is detected here; app_listening is not set back to true by this method.
        if (app_listening == true && app_server_udp.app_connection_udp.isListening() == false) {
          app_listening = app_server_udp.app_connection_udp.isListening();
          ui_elements.network_status_controls_update();
          debug_output("Error: Server no longer listening!");
        }
      }
    }

    // Networking 

    // Client methods 
    public void client_connection_add(String client_ip_address, int client_port, String client_name) {
      // Invalid addresses are rejected with an overlay message. The new id is the current list
      // size, so it equals the new index, and the port is not range-checked here.
      if (is_ip4_address(client_ip_address)) {
        // Computed before add, so the id and the list position agree.
        int new_id = client_connections.size();
        AppClient new_client = new AppClient(new_id, client_ip_address, client_port);
        // An empty name keeps the address label chosen by the constructor.
        new_client.set_name(client_name);
        client_connections.add(new_client);
        client_ip_lookup_list.set(client_ip_address, new_id);
        ui.message_display("Added new client " + get_number_from_id(new_id) + " with address: " + new_client.ip_address + ", port: " + new_client.port);
        ui_elements.client_connections_menu_update();
      }
    }

    /**
     * Removes the client at client_id and its address key, then renumbers and selects the last
     * client. Only the upper bound of client_id is checked.
     */
    public void client_connection_delete(String client_ip, int client_id) {      
      ui.message_display("Deleting client connection " + get_number_from_id(client_id) + ": " + client_ip);
      // An id at or past the end changes nothing, although the overlay message has already been
      // shown.
      if (client_id < client_connections.size()) {
        if (client_ip_lookup_list.hasKey(client_ip)) {
          client_ip_lookup_list.remove(client_ip);
        }

        // Removing by index shifts later clients down by one, which the renumber call below
        // corrects.
        client_connections.remove(client_id);
        // Keeps each client id, and its entry in the address lookup, equal to its list index after
        // a removal shifts later entries.
        client_connection_renumber_ids();
        // -1 selects the last remaining client, or null when the list is empty.
        client_connection_select(-1);
      }
    }

    /**
     * Unknown preset names do nothing. With no client selected, only the port textfield is
     * changed.
     */
    public void client_connection_port_set_preset_value(String preset_name) {
      if (client_port_preset_list.hasKey(preset_name)) {
        int new_port = client_port_preset_list.get(preset_name);

        if (current_connection != null) {
          // Update current client port 
          current_connection.set_port(new_port);
        }

        // Update UI textfield
        if (ui.ready) {
          // The textfield lookup is guarded by ui.ready because the control does not exist before
          // setup_ui_elements.
          ui_elements.controls.get(Textfield.class, "textfield_client_port").setText(str(new_port));
        }
      }
    }

    /**
     * Rewrites each client's id to its index and re-registers its address. For example, deleting
     * index 1 from [A, B, C] leaves [A, C] with ids 0 and 1, and C's address now maps to 1.
     */
    public void client_connection_renumber_ids() {
      int client_index = 0;  // Fix for connection removals
      for (AppClient client : client_connections) {
        client.id = client_index;
        client_ip_lookup_list.set(client.ip_address, client_index);
        client_index++;
      }
    }

    /**
     * A negative id selects the last client. A positive id past the end leaves the current
     * selection, though the menu and fields are still refreshed.
     */
    public void client_connection_select(int connection_id) {  // A negative id selects the last client
      if (connection_id < 0) {
        if (client_connections.size() > 0) {
          current_connection = client_connections.get (client_connections.size() - 1);
        } else {
          current_connection = null;
        }
      } else if (connection_id < client_connections.size()) {
        // The menu item value equals the client index, so menu_client_select can pass it straight
        // through.
        current_connection = client_connections.get (connection_id);
      }
      // Both updates return early until ui.ready is true.
      ui_elements.client_connections_menu_update();
      ui_elements.client_connection_control_update_values();
    }

    /**
     * Reads [ip, port, name] from the textfields. The port must parse as an integer and lie in 1
     * to 65535, and the address must pass is_ip4_address, before a client is added.
     */
    public void client_connection_ui_add() {
      String[] ui_values = ui_elements.get_client_connection_values();
      // validate data
      if (is_integer(ui_values[1])) {
        // Safe to convert because is_integer has just parsed the same text.
        int port_number = Integer.valueOf(ui_values[1]);
        if (is_ip4_address(ui_values[0]) && is_valid_port(port_number)) {
          // If so, Go! To the client add controller
          client_connection_add(ui_values[0], port_number, ui_values[2]);
          // The new client is last in the list, so -1 selects it.
          client_connection_select(-1);
        }       
      }
    }

    /**
     * Deletes the selected client; with none selected the button does nothing.
     */
    public void client_connection_ui_delete() {      
      if (current_connection != null) {
        client_connection_delete(current_connection.ip_address, current_connection.id);
      }
    }

    /**
     * Applies one textfield's value to the selected client. The fields are then refilled from the
     * stored client, so rejected input such as a bad port is replaced by the stored value.
     */
    public void client_connection_ui_update(String ui_element_name, String ui_element_value) {
      if (current_connection != null) {
        String ui_string_value = sanitize_string(ui_element_value);        

        if (ui_element_name.equals("textfield_client_ip")) {
          current_connection.set_ip_address(ui_string_value);
        }
        if (ui_element_name.equals("textfield_client_port")) {
          if (is_integer(ui_string_value)) {
            int port_number = Integer.valueOf(ui_string_value);
            current_connection.set_port(port_number);
          }
        }        
        if (ui_element_name.equals("textfield_client_name")) {
          current_connection.set_name(ui_string_value);
          ui_elements.client_connections_menu_update();
        }

        // Runs even when the setter rejected the value, restoring what is stored.
        ui_elements.client_connection_control_update_values();
      }
    }

    // Project 
    public void filename_set(String new_filename) {
      // An empty name after trimming falls back to "project".
      new_filename = sanitize_string(new_filename);
      if (new_filename.equals("")) {
        filename = "project";
      } else {
      filename = new_filename;
      }
      ui.message_display("Project filename set: '" + filename + "'");
    }
		/**
		 * Maps the mode to a grid row: PREVIEW gives 0, LIVE gives 1, NETWORK gives 1 (main) and
		 * EDIT gives 0 (preview). draw_layer_groups, move_controls and preset_recall use it.
		 */
		public int get_current_grid_id() {
			int grid_id = operating_mode;
			if (operating_mode == MODE_NETWORK) {
				grid_id = GRID_MAIN;
			}
			if (operating_mode == MODE_EDIT) {
				grid_id = GRID_PREVIEW;
			}
			return grid_id;
		}


		public void layer_group_add() {
			// Adds new layer group, selects it, and updates layer group menu.
			// New layer group ID is the current number of layer groups.
			int new_group_id = layer_groups.size();
			// The LayerGroup constructor names and colours the group, and its messages show the
			// new number.
			LayerGroup new_group = new LayerGroup(new_group_id);
			layer_groups.add(new_group);
			ui.message_display("Added new layer group " + get_number_from_id(new_group.id) + ": " + new_group.name);
			// Selecting the new group lets file_load_layer_group configure it through
			// current_layergroup right after this call.
			layer_group_select(new_group.id);
			ui_elements.layer_group_menu_update(); // TODO - Only needed if this new group is the first group (if not need menu addition only)
		}


		/**
		 * The removed group's layers are unset in the lookup before removal. The remaining groups
		 * are then renumbered and their layers rewritten; for example, deleting group 1 of 0, 1, 2
		 * turns old group 2 into group 1, and its layers' lookup entries become 1.
		 */
		public void layer_group_delete(int group_id) {
			if (group_id != GROUP_UNDEFINED && group_id < layer_groups.size()) {
				debug_output("layer_group_delete: " + group_id);
				ui.message_display("Deleted layer group " + get_number_from_id(group_id) + ": " + layer_groups.get(group_id).name);
				current_layergroup = null;
				// Iterates over a copy from array(), so the loop does not depend on layer_ids
				// while entries are unset.
				for (int layer_id : layer_groups.get(group_id).layer_ids.array()) {
					layer_group_lookup_unset(layer_id);
				}
				// Removing by index shifts later groups down, so their ids no longer match until
				// the loop below runs.
				layer_groups.remove(group_id);
				debug_output("Deleted layer group: " + group_id);
				// Keeps each group id, and the lookup entries of its layers, equal to its list index
				// after a removal shifts later entries.
				for (int i = 0; i < layer_groups.size(); i++) {
					// Every remaining group id is rewritten, even those before the removed index.
					layer_groups.get(i).id = i;
					for (int layer_id : layer_groups.get(i).layer_ids.array()) {
						layer_group_lookup_set(layer_id, i);
					}
				}
				// The last group becomes selected, or none when the list is empty.
				if (layer_groups.size() > 0) {
					current_layergroup = layer_group_get(layer_groups.size() - 1);
				}
				ui_elements.layer_group_menu_update(); // TODO - Remove menu list item instead
				ui_elements.layer_group_data_update();
			}
		}


		/**
		 * Switches between edit mode and the mode that was active before it. The name read here
		 * needs a selected group; the edit button is locked by layer_group_data_update when there
		 * is none.
		 */
		public void layer_group_edit() {
			if (operating_mode != MODE_EDIT) {
				ui.message_display("Editing layer group " + current_layergroup.name + " ...");
				operating_mode_set(MODE_EDIT);
			} else {
				// operating_mode_previous is saved by operating_mode_set, so this returns to the
				// pre-edit mode.
				operating_mode_set(operating_mode_previous);
			}
		}


		/**
		 * Returns null for GROUP_UNDEFINED or any id at or past the end.
		 */
		public LayerGroup layer_group_get(int group_id) {
			if (group_id != GROUP_UNDEFINED && group_id < layer_groups.size()) {
				return layer_groups.get(group_id);
			} else {
				return null;
			}
		}

		/**
		 * Reads the lookup only for ids 0 to 29.
		 */
		public int layer_group_get_id_from_layer_id(int check_layer_id) {
			if (is_valid_layer_id(check_layer_id)) {
				return layer_id_group_lookup[check_layer_id]; // Returns -1 if layer has no group or if layer ID not valid.
			} else {
				return GROUP_UNDEFINED;
			}
		}


		/**
		 * Returns the sorted member ids, or an empty array for GROUP_UNDEFINED.
		 */
		public int[] layer_group_get_members(int group_id) {
			if (group_id != GROUP_UNDEFINED) {
				LayerGroup layer_group = layer_group_get(group_id);
				int[] layer_group_ids = layer_group.get_layer_ids();
				debug_output("Group " + group_id + " contains " + layer_group_ids.length + " member layers ids: ");
				println(layer_group_ids);
				return layer_group_ids;
			} else {
				int[] layer_group_ids = {};
				return layer_group_ids;
			}
		}


		/**
		 * Reads statuses from the grid numbered by operating_mode, where any value other than 0
		 * reads the main row.
		 */
		public int[] layer_group_get_member_status(int group_id) {
			if (group_id != GROUP_UNDEFINED) {
				LayerGroup layer_group = layer_group_get(group_id);
				// Statuses come back in layer_ids order, which get_layer_ids keeps sorted.
				int[] layer_group_statuses = layer_group.get_member_status(operating_mode);
				debug_output("Group " + group_id + " contains " + layer_group_statuses.length + " member layers ids: ");
				return layer_group_statuses;
			} else {
				int[] layer_group_statuses = {};
				return layer_group_statuses;
			}
		}


		/**
		 * Marks every layer ungrouped; must run before any group is added.
		 */
		public void layer_group_lookup_init() {
			for (int i = 0; i < layer_id_group_lookup.length; i++) {
				layer_group_lookup_set(i, GROUP_UNDEFINED);
			}
		}


		/**
		 * Ids outside 0 to 29 are ignored. Any previous group for the layer is overwritten.
		 */
		public void layer_group_lookup_set(int layer_id, int group_id) {
			if (is_valid_layer_id(layer_id)) {
				// TODO: Handle if layer already a member of a group - read existing and remove from that group
				layer_id_group_lookup[layer_id] = group_id;
			}
		}


		/**
		 * Ids outside 0 to 29 are ignored.
		 */
		public void layer_group_lookup_unset(int layer_id) {
			if (is_valid_layer_id(layer_id)) {
				layer_id_group_lookup[layer_id] = GROUP_UNDEFINED;
			}
		}


		/**
		 * An out-of-range id sets the selection to null without refreshing the group controls.
		 */
		public void layer_group_select(int layergroup_id) {
			current_layergroup = layer_group_get(layergroup_id);
			if (current_layergroup != null) {
				debug_output("layer_group_select: " + current_layergroup.id + " - " + current_layergroup.name);
				ui_elements.layer_group_data_update();
			}
		}


		/**
		 * Returns 0 or 1 from the chosen grid, or -1 for an invalid id. Grid 0 reads the preview
		 * row, and every other id, including 2, 3 and -1, reads the main row.
		 */
		public int layer_get_value(int layer_id, int grid_source_id) {
			debug_output("layer_get_value for layer " + layer_id + " from grid id " + grid_source_id);
			int layer_value = -1;
			if (is_valid_layer_id(layer_id)) {
				// The grid id is a row number or an operating mode; only 0 maps to the preview
				// row.
				switch (grid_source_id) {
					case GRID_PREVIEW:
						layer_value = layer_values[0][layer_id];
						break;
					default:
						layer_value = layer_values[1][layer_id];
				}
				return layer_value;
			} else {
				debug_output("Error with get_layer_value for layer: " + layer_id);
				return layer_value;
			}
		}


		/**
		 * Ignores invalid ids and repeats of the current layer, refreshing the name field only on
		 * a real change.
		 */
		public void layer_id_set_current(int new_layer_id) {
			debug_output("layer_id_set_current: " + new_layer_id);
			if (is_valid_layer_id(new_layer_id) && new_layer_id != layer_id_current) {
				layer_id_current = new_layer_id;
				ui_elements.layer_name_textfield_update();
			}
		}


		/**
		 * The old machine name is removed from the lookup first. An empty new name therefore only
		 * drops the lookup entry and leaves layer_names unchanged.
		 */
		public void layer_name_set(int layer_id, String new_layer_name) {
			if (is_valid_layer_id(layer_id)) {
				/* Remove from machine name lookup */
				if (layer_names[layer_id] != null) {
					String current_name = sanitize_network_string(layer_names[layer_id]);
					if (layer_machine_name_lookup.hasKey(current_name)) {
						layer_machine_name_lookup.remove(current_name);
					}
				}
				/* If new name is not blank, set new name and add to machine name lookup */
				if (! new_layer_name.equals("")) {
					// Stored trimmed and without quotes: " Main Screen " becomes "Main Screen".
					layer_names[layer_id] = sanitize_string(new_layer_name);
					// The lookup key is derived from the stored name: "Main Screen" maps
					// "main_screen" to the layer id.
					layer_machine_name_lookup.set(sanitize_network_string(layer_names[layer_id]), layer_id);
					ui.message_display("Renamed layer " + get_number_from_id(layer_id) + " to: '" + new_layer_name + "'");
					ui_elements.layer_name_textfield_update();
				}
			}
		}


		/**
		 * Writes only layers that have a name, with zero-based ids, which file_load_layer_name
		 * reads back.
		 */
		public XML layer_name_xml_generate() {
			XML xml_layer_names = new XML("layer_names");
			for (int i = 0; i < layer_count; i++) {
				if (layer_names[i] != null) {
					XML xml_layer = xml_layer_names.addChild("layer");
					xml_layer.setInt("id", i);
					xml_layer.setString("name", layer_names[i]);
					xml_layer.setString("machine_name", sanitize_network_string(layer_names[i]));
				}
			}
			return xml_layer_names;
		}


		/**
		 * Fills the scratch row with one value, then copies it into the grid for the current mode.
		 * The preview row is used in preview mode and the main row in live or network mode, and
		 * live and network also broadcast. In edit mode no case matches, so neither grid changes.
		 */
		public void layer_set_values_all(Boolean layers_enabled) {
			debug_output("layer_set_values_all: " + layers_enabled + ", operating mode: " + operating_mode);
			// Row 2 is the scratch row, so preview and main stay untouched until the copy below.
			for (int layer_id = 0; layer_id < layer_count; layer_id++) {
				layer_values[2][layer_id] = get_boolean_as_int(layers_enabled);
			}
			// operating_mode decides the target row here, not get_current_grid_id.
			switch (operating_mode) {
				case MODE_PREVIEW:
					arrayCopy(layer_values[2], layer_values[0]);
					break;
				case MODE_LIVE:
				case MODE_NETWORK:
					arrayCopy(layer_values[2], layer_values[1]);
					network_broadcast_message();
					break;
				default: // error
					break;

			}
			// TODO: Check for & update conditional states for preview layer values.
			ui_elements.layer_control_values_update(); // Update all grid objects.
		}


		/**
		 * Writes each affected layer's new value into the target grid. Grid clicks write their own
		 * grid. Network messages write the grid numbered by operating_mode: mode 0 writes preview,
		 * modes 1 and 2 write main, and mode 3 matches no case, so nothing is written.
		 */
		public void layer_set_value(NetworkMessage network_message) {
			debug_output("layer_set_value for message: " + network_message.id + " layer_id: " + network_message.layer_id + ", value: " + network_message.layer_enabled);
			if (network_message.contains_valid_id) {
				if (network_message.contains_valid_status) {
					int affected_layer_count = network_message.affected_layer_ids.length;
					// Starts from the mode and is replaced below for grid clicks.
					int target_grid_id = operating_mode;
					// Sources 0 and 1 are the preview and main grid buttons; only NETWORK (2)
					// follows the mode.
					if (network_message.source_id < 2) {
						target_grid_id = network_message.source_id;
					}
					for (int i = 0; i < affected_layer_count; i++) {
						debug_output("Grid " + target_grid_id + " layer_set_value (" + (i + 1) + " of " + affected_layer_count + ") for layer id: " + network_message.affected_layer_ids[i] + " to " + network_message.affected_layer_states_updated[i]);
						switch (target_grid_id) {
							case 0:
								layer_values[0][network_message.affected_layer_ids[i]] = network_message.affected_layer_states_updated[i];
								break;
							case 1:
							case 2: // Edit grid array
								layer_values[1][network_message.affected_layer_ids[i]] = network_message.affected_layer_states_updated[i];
								break;
							default: // error
								break;
						}
					}
					// Only writes to the main row are broadcast; preview changes stay local.
					if (target_grid_id == 1 || target_grid_id == 2) {
						network_broadcast_message(); // Sends edit grid layer enabled states to Wilder
					}
					ui_elements.layer_control_values_update(); // Update all grid objects.
				} else {
					debug_output("Error: layer_set_value Layer status is not valid: " + network_message.layer_id);
				}
			} else {
				debug_output("Error: layer_set_value Layer ID is not valid: " + network_message.layer_id);
			}
		}


		/**
		 * Three rows of layer_count values: 0 preview, 1 main, 2 scratch.
		 */
		public void layer_value_arrays_init() {
			/*
			  Initialise arrays to contain binary on/off values for layers in each grid.
			 */
			layer_values = new int[3][layer_count];
			for (int control_grid = 0; control_grid < 3; control_grid++) {
				for (int layer_id = 0; layer_id < layer_count; layer_id++) {
					layer_values[control_grid][layer_id] = 0;
				}
			}
		}

		/**
		 * For example, a preview grid with layers 1 and 2 on gives value_binary ending in "11" and
		 * value_int 3. file_load_grid_value reads the binary text back into the row numbered by
		 * id.
		 */
		public XML layer_values_xml_generate(int grid_id) {
			XML xml_grid_value = new XML("grid");
			xml_grid_value.setInt("id", grid_id);
			xml_grid_value.setString("name", ui_elements.layer_grid_names[grid_id]);
			// get_binary_string_from_array puts layer 1 at the rightmost digit.
			String binary_value = get_binary_string_from_array(layer_values[grid_id]);
			xml_grid_value.setString("value_binary", binary_value);
			xml_grid_value.setInt("value_int", get_int_from_binary_string(binary_value));
			return xml_grid_value;
		}


		/**
		 * Returns the row array itself, not a copy, so writing into the result changes the grid.
		 * For GRID_CURRENT, preview mode gives the preview row and any other mode, edit included,
		 * gives the main row.
		 */
		public int[] layer_values_get(int grid_id) {
			int[] grid_values;
			// Any id other than GRID_CURRENT indexes layer_values directly, so it must be 0, 1 or
			// 2.
			if (grid_id == GRID_CURRENT) {
				switch (operating_mode) {
					case MODE_PREVIEW:
						grid_values = layer_values[0];
						break;
					default:
						grid_values = layer_values[1];
				}
			} else {
				grid_values = layer_values[grid_id];
			}
			return grid_values;
		}


		/**
		 * Copies preview into main, used as part of a take.
		 */
		public void layer_values_update_main() {
			arrayCopy(layer_values[0], layer_values[1]);
			ui_elements.layer_control_values_update(); // Update all grid objects.
		}


		/**
		 * Copies main back into preview for the copy button.
		 */
		public void layer_values_update_preview() {
			arrayCopy(layer_values[1], layer_values[0]);
			ui_elements.layer_control_values_update(); // Update all grid objects.
		}


		/**
		 * Broadcasts only in live or network mode, where the main grid is the one being edited.
		 */
		public void network_broadcast_check() {
			// Broadcast data automatically if in layer/preview mode.
			if (operating_mode == MODE_LIVE || operating_mode == MODE_NETWORK) { // TODO: Not in layer/preview mode? - needs to manually pass bin value / int
				network_broadcast_message();
			}
		}


		/**
		 * Binary text of a grid, with layer 1 as the last digit.
		 */
		public String layer_values_get_binary_string(int grid_id) {
			int[] grid_values_array = layer_values_get(grid_id);
			return get_binary_string_from_array(grid_values_array);
		}


		/**
		 * Sends the main grid as decimal text to every client. For example, main layers 1 and 3 on
		 * gives binary ending "101", value 5, and the text "enableLayerCond 5 $0D". Nothing is
		 * sent while app_broadcasting is false.
		 */
		public void network_broadcast_message() {
			if (app_broadcasting) {
				// Always the main row, whatever the operating mode.
				String binary_string = layer_values_get_binary_string(GRID_MAIN); // Edit grid layer states // TODO - Should this check operating mode first?
				int binary_int_value = get_int_from_binary_string(binary_string);
				// 1073741824 is 2^30, one bit above the 30 layer bits 0 to 29, so it cannot equal
				// any grid value; with this preference on a client never receives 0.
				if (binary_int_value == 0 && pref_force_all_layers_to_zero) {
					binary_int_value = 1073741824; // bit 30 enabled (all lower bits are off)
				}
				debug_output("IntValue from Binary: " + binary_int_value);
				debug_output("Binary: " + binary_string);
				// Command word, decimal value and the literal trailing text form one line sent
				// as-is.
				String message = "enableLayerCond " + binary_int_value + " $0D";
				debug_output("Network broadcast at: " + generate_timestamp() + " : " + message); // TODO: Do we need to save broadcast outgoing messages?
				debug_output("Broadcasting to " + client_connections.size() + " client IP addresses");
				String client_ip_address = "";
				// The loop sends nothing when client_connections is empty.
				for (AppClient client : client_connections) {
					debug_output("Broadcasting to " + client.name + ": " + message);
					client_ip_address = client.get_address();
					// The same text goes by UDP to every known client on the client's own port, one
					// send per entry in client_connections.
					app_server_udp.app_connection_udp.send(message, client_ip_address, client.get_port());
				}
			}
		}


		/**
		 * Takes the address from the validated argument, or otherwise from the sender. A known
		 * address with a disconnect command is deleted, and an unknown address with a connect
		 * command is added; other combinations do nothing.
		 */
		public void network_client_connection(NetworkMessage network_message) {
			String connection_address = network_message.source_ip;
			// argument_count_validated is above 0 only when part 1 passed is_ip4_address.
			if (network_message.argument_count_validated > 0) {
				connection_address = network_message.message_parts[1]; // Client IP address sent as argument.
			}
			debug_output("network_client_connection: " + network_message.network_command_id + " from: " + connection_address);
			// Fails for a malformed argument, which was not counted, so the check only guards the
			// sender's address.
			if (is_ip4_address(connection_address)) { // client_ip String
				// A known address is never added again, so repeated connects do not create
				// duplicates.
				if (client_ip_lookup_list.hasKey(connection_address)) {
					if (network_message.network_command_id == CLIENT_DISCONNECT) { // Only disconnect client if this is a disconnect command.
						int client_id = client_ip_lookup_list.get(connection_address);
						client_connection_delete(connection_address, client_id);
					}
				} else {
					if (network_message.network_command_id == CLIENT_CONNECT) {
						// The sender's port is used even when the address came from the argument,
						// and the empty name gives the default address label.
						client_connection_add(connection_address, network_message.source_port, "");
					}
				}
			} else {
				debug_output("Error: Client IP does not appear to be valid IP4 address.");
			}
		}


		/**
		 * Every key is lower-case with underscores, because get_network_command_id and
		 * is_valid_network_command lowercase the incoming word before the lookup. Adding a new
		 * spelling means adding a lower-case key here.
		 */
		public void network_command_alias_list_build() {
			network_command_alias_list.set("client_connect", CLIENT_CONNECT);
			network_command_alias_list.set("clientconnect", CLIENT_CONNECT);
			network_command_alias_list.set("connect", CLIENT_CONNECT);
			// Disconnect
			network_command_alias_list.set("client_disconnect", CLIENT_DISCONNECT);
			network_command_alias_list.set("clientdisconnect", CLIENT_DISCONNECT);
			network_command_alias_list.set("disconnect", CLIENT_DISCONNECT);
			// Enable Layer
			network_command_alias_list.set("enable_layer", ENABLE_LAYER);
			network_command_alias_list.set("enablelayer", ENABLE_LAYER);
			network_command_alias_list.set("layer_enable", ENABLE_LAYER);
			network_command_alias_list.set("layerenable", ENABLE_LAYER);
			network_command_alias_list.set("enable_condition", ENABLE_LAYER);
			network_command_alias_list.set("enablecondition", ENABLE_LAYER);
			// Disable Layer
			network_command_alias_list.set("disable_layer", DISABLE_LAYER);
			network_command_alias_list.set("disablelayer", DISABLE_LAYER);
			network_command_alias_list.set("layer_disable", DISABLE_LAYER);
			network_command_alias_list.set("layerdisable", DISABLE_LAYER);
			network_command_alias_list.set("disable_condition", DISABLE_LAYER);
			network_command_alias_list.set("disablecondition", DISABLE_LAYER);
			// Toggle Layer
			network_command_alias_list.set("toggle_layer", TOGGLE_LAYER);
			network_command_alias_list.set("togglelayer", TOGGLE_LAYER);
			network_command_alias_list.set("layer_toggle", TOGGLE_LAYER);
			network_command_alias_list.set("layertoggle", TOGGLE_LAYER);
			network_command_alias_list.set("toggle_condition", TOGGLE_LAYER);
			network_command_alias_list.set("togglecondition", TOGGLE_LAYER);
			// Set Layer
			network_command_alias_list.set("set_layer", SET_LAYER);
			network_command_alias_list.set("setlayer", SET_LAYER);
			network_command_alias_list.set("layer_set", SET_LAYER);
			network_command_alias_list.set("layerset", SET_LAYER);
			network_command_alias_list.set("set_condition", SET_LAYER);
			network_command_alias_list.set("setcondition", SET_LAYER);
			// Enable all Layers / All Layers On
			network_command_alias_list.set("enable_all", ENABLE_ALL);
			network_command_alias_list.set("enableall", ENABLE_ALL);
			// Disable all Layers / All Layers Off
			network_command_alias_list.set("disable_all", DISABLE_ALL);
			network_command_alias_list.set("disableall", DISABLE_ALL);
			// Take
			network_command_alias_list.set("take", TAKE);
			// Recall a preset
			network_command_alias_list.set("recall_preset", RECALL_PRESET);
			network_command_alias_list.set("recallpreset", RECALL_PRESET);
			network_command_alias_list.set("preset_recall", RECALL_PRESET);
			network_command_alias_list.set("presetrecall", RECALL_PRESET);
			network_command_alias_list.set("preset", RECALL_PRESET);
		}


		/**
		 * Routes a processed message by command id; enable and disable of all layers both pass the
		 * parsed layer_enabled flag.
		 */
		public void network_command_dispatch(NetworkMessage network_message) {
			debug_output("Dispatching command for network message: " + network_message.id);
			// Abandon command if any error or unrecognised
			if (network_message.contains_valid_command) {
				// Ids arrive only after contains_valid_command was set, so they come from the
				// alias table.
				switch (network_message.network_command_id) {
					case CLIENT_CONNECT:
					case CLIENT_DISCONNECT:
						network_client_connection(network_message);
						break;
					case ENABLE_LAYER:
					case DISABLE_LAYER:
					case TOGGLE_LAYER:
					case SET_LAYER:
						layer_set_value(network_message);
						break;
					// ENABLE_ALL and DISABLE_ALL both pass the message's layer_enabled flag, so the on or
					// off value comes from the parsed message, not from the case.
					case ENABLE_ALL: // Enable all Layers / All Layers On
						layer_set_values_all(network_message.layer_enabled);
						break;
					case DISABLE_ALL: // Disable all Layers / All Layers Off
						layer_set_values_all(network_message.layer_enabled);
						break;
					case TAKE: // Take
						perform_take();
						break;
					case RECALL_PRESET: // Recall a preset
						preset_recall(network_message.layer_id);
						break;
				}
				// Any valid command is marked completed (SENT), even if its id matches no
				// case.
				network_message.set_time_end();
				network_message.set_status(network_message.SENT);
			} else {
				debug_output("Invalid network command: " + network_message.network_command_id);
			}
		}


		/**
		 * True only for ids 2 to 5 (enable, disable, toggle, set).
		 */
		public Boolean network_command_is_layer_related(int command_id) {
			if (command_id >= ENABLE_LAYER && command_id <= SET_LAYER) {
				return true;
			} else {
				return false;
			}
		}


		/**
		 * The new id is the list size, so ids equal list positions. Processing runs immediately in
		 * the caller, so by the time this returns the command has already changed the grids.
		 */
		public void network_message_add(String message, String source_ip, int source_port, int source_id) {
			int new_message_id = network_messages.size();
			debug_output("Added new network message " + new_message_id + " at : " + generate_timestamp());
			NetworkMessage new_message = new NetworkMessage(new_message_id, message, source_ip, source_port, source_id);
			network_messages.add(new_message);
			// Parsing, validation, group expansion and dispatch all happen inside this call.
			new_message.process_message();
		}

		// declare a method for setting the operating mode of the main project
		public void operating_mode_set( int new_project_mode) {
		
			// a simple case, but there's additional logic to call 
			// so might as well dress it up a bit
			if (new_project_mode <= operating_mode_labels.length) {
				// The bound check compares against the label count, 3, so values 0 to 3 pass,
				// including MODE_EDIT, while 4 is rejected. Setting the current mode again does
				// nothing.
				if (new_project_mode != operating_mode) {
					
					// Saved so that layer_group_edit can return to it when editing ends.
					operating_mode_previous = operating_mode;
					operating_mode = new_project_mode;
					debug_output("Project set_operating_mode: "+operating_mode+" (from "+operating_mode_previous+")");
					// Preview mode lets both grids be clicked. Live hides and locks the preview
					// grid. Network locks both grids and the layer-wide controls. Edit shows and
					// unlocks the preview grid for membership clicks and locks the main grid.
					switch (operating_mode) {
						case MODE_PREVIEW:
							ui_elements.enable_layer_grid_controls(0,true);
							ui_elements.display_layer_grid_controls(0,true);
							ui_elements.enable_layer_grid_controls(1,true);
							ui_elements.enable_take_button(true);
							ui_elements.enable_layer_controls(true);
							break;
						case MODE_LIVE:
							ui_elements.enable_layer_grid_controls(0,false);
							ui_elements.display_layer_grid_controls(0,false);
							ui_elements.enable_layer_grid_controls(1,true);
							ui_elements.enable_take_button(false);
							ui_elements.enable_layer_controls(true);
							break;
						case MODE_NETWORK:
							ui_elements.enable_layer_grid_controls(0,false);
							ui_elements.display_layer_grid_controls(0,false);
							ui_elements.enable_layer_grid_controls(1,false);
							ui_elements.enable_take_button(false);
							ui_elements.enable_layer_controls(false);
							break;
						case MODE_EDIT:
							ui_elements.enable_layer_grid_controls(0,true);
							ui_elements.display_layer_grid_controls(0,true);
							ui_elements.enable_layer_grid_controls(1,false);
							ui_elements.enable_take_button(false);
							ui_elements.enable_layer_controls(false);
							break;
					}
				// Broadcasting is off while the menu value is set, so ControlP5 does not call
				// menu_project_mode back with the same mode.
				ui_elements.dropdownlist_project_mode.setBroadcast(false).setValue(operating_mode).setOpen(false).setBroadcast(true);
					// Also hides the preview data label in edit mode, after
					// display_layer_grid_controls has just shown it.
					ui_elements.update_all_controls();
				}
			}
			
		}
		
		// perform a live "take"
		public void perform_take() {
			// With auto switch on, main and preview are swapped: old main goes to scratch, preview
			// goes to main, and scratch goes to preview. For example, preview 01 and main 10 end
			// as main 01 and preview 10. With auto switch off, preview is copied to main and stays
			// as it is.
			if (pref_take_auto_switch == true) {
				arrayCopy(layer_values[1],layer_values[2]);
			}
			// Copies preview into main and refreshes the grid colours.
			layer_values_update_main();
			if (pref_take_auto_switch == true) {
				// Restores the old main into preview from the scratch copy made before main was
				// overwritten.
				arrayCopy(layer_values[2],layer_values[0]);
				ui_elements.layer_control_values_update();
			}
			// Always broadcasts, whatever the mode, when app_broadcasting is on.
			network_broadcast_message();
		}
		
		// set a preference against the main project
		public void preference_toggle(String pref_name, Boolean pref_status) {
			// Keys are the toggle control names that the toggle_pref_* handlers pass in; unknown
			// names change nothing.
			if (pref_name.equals("toggle_pref_force_all_layers_to_zero")) {
				pref_force_all_layers_to_zero = pref_status;
			}	
			if (pref_name.equals("toggle_pref_take_auto_switch")) {
				pref_take_auto_switch = pref_status;
			}
			if (pref_name.equals("toggle_pref_use_keyboard_shortcuts")) {
				pref_use_keyboard_shortcuts = pref_status;
			}
		}		
		
		
		// add a layer preset with the currently selected values
		public void preset_add() {
			// The new preset becomes current, and its id is its index. Its values start at all
			// zero.
			int preset_id = layer_presets.size();
			current_preset = new LayerPreset(preset_id);
			layer_presets.add(current_preset);	
			ui.message_display("Added new preset ("+get_number_from_id(current_preset.id)+") : "+current_preset.name);
			ui_elements.preset_menus_update();	
			ui_elements.preset_data_update();
		}

		// add a layer preset with the currently selected values & then capture the current values in this grid
		public void preset_capture_grid() {
			// preset_add sets current_preset, which the next line then fills.
			preset_add();
			// Copies the grid of the current mode: preview in preview mode, main otherwise.
			current_preset.set_array_value(layer_values_get(GRID_CURRENT));  
		}	
		
		// delete the current layer preset (not all of the presets)
		public void preset_current_delete() {
			// Needs a current preset; preset_data_update locks the delete button when there is
			// none.
			ui.message_display("Deleted preset ("+get_number_from_id(current_preset.id)+") : "+current_preset.name);
			int remove_id = current_preset.id;
			current_preset = null;
			// preset_delete keeps each preset id equal to its list index after the removal.
			preset_delete(remove_id);
			// The last preset becomes current after deletion, or none when the list is empty.
			if (layer_presets.size() > 0) {
				// set the current preset to be the last one in the list
				current_preset = layer_presets.get( (layer_presets.size()-1) );
			}
			// update the UI
			ui_elements.preset_menus_update();
			ui_elements.preset_data_update();
		}
		
		// set the current preset display values
		public void preset_current_select(int preset_id) {
			// Negative or out-of-range ids leave the selection unchanged.
			if (preset_id >= 0) {
				if (preset_id < layer_presets.size()) {
					current_preset = layer_presets.get(preset_id);
					debug_output("preset_current_select: "+current_preset.id+" - "+current_preset.name);
					ui_elements.preset_data_update();
				}
			}
		}	
		
		// set the current preset value to the current relevant grid
		public void preset_current_update() {	
			// Overwrites the current preset with the grid of the current mode.
			current_preset.set_array_value(layer_values_get(GRID_CURRENT));	 
			ui.message_display("Updated Preset ("+get_number_from_id(current_preset.id)+").");
		}
				
		// re-load a layer preset
		public void preset_recall(int preset_id) {
			// Takes a zero-based index; a network "preset 1" arrives here as 0.
			if ((preset_id >= 0) && (preset_id < layer_presets.size())) {
				LayerPreset recall_preset = layer_presets.get(preset_id);
				// The target row comes from get_current_grid_id: preview in preview and edit
				// modes, main in live and network modes.
				arrayCopy(recall_preset.value_array,layer_values[get_current_grid_id()]);
				// then broadcast and update the UI with the new values
				network_broadcast_check();
				ui_elements.layer_control_values_update();
			} else {
				debug_output("Error: Invalid Preset ID ("+preset_id+") supplied.");
			}
		}
		
		/**
		 * Removes by index and renumbers every remaining preset's id to its position.
		 */
		public void preset_delete(int preset_id) {
			debug_output("preset_delete: "+preset_id);
			// Only the upper bound is checked.
			if (preset_id < layer_presets.size()) {
				layer_presets.remove(preset_id);
				// Keeps each preset id equal to its list index after a removal shifts later entries.
				for (int i = 0; i < layer_presets.size(); i++) {
					layer_presets.get(i).id = i;
				}
			}			
		}
		
		
		// re-initialise the project, by removing all clients / groups / presets / layer names
		public void reset_project() {
		
			// remove any client connections
			for (int i = (client_connections.size()-1); i>=0; i--){
				// Walks backwards from the end; each delete renumbers the remaining clients, so
				// the client at i still has id i.
				current_connection = client_connections.get(i);
				client_connection_delete(current_connection.ip_address,current_connection.id);
			}
			
			// remove any layer groups
			for (int i = (layer_groups.size()-1); i>=0; i--) {
				// Backwards order again, so the group at i keeps id i after the renumber in
				// layer_group_delete.
				current_layergroup = layer_groups.get(i);
				layer_group_delete(current_layergroup.id);
			}			
			
			// reset any layer presets
			for (int i = (layer_presets.size()-1); i>=0; i--) {
				// Presets are removed directly, without messages or renumbering, since the list
				// ends empty.
				current_preset = null;
				layer_presets.remove(i);
			}					
			
			// reset the layer name values
			layer_names = new String[layer_count_max];
			
			// reset the machine name lookup
			layer_machine_name_lookup.clear();
			
			// update the UI elements
			 ui_elements.update_all_controls();
		}
		
		/**
		 * In edit mode a grid click toggles the layer's membership in the selected group.
		 * Otherwise it becomes the text "toggleCondition n" and goes through the same message
		 * pipeline as network input. For example, a click on "grid_main_4" sends "toggleCondition
		 * 5" with source 1.
		 */
		public void update_layer_value_from_ui(String ui_control_element_name, int ui_control_element_id) {
			if (operating_mode == MODE_EDIT) {
				current_layergroup.layer_toggle_status(ui_control_element_id);
			} else {
				// The length check makes sure characters 5 to 8 exist for
				// get_grid_name_from_control.
				if (ui_control_element_name.length() > 8) {
					// Characters 5 to 8 of "grid_prev_3" give "prev".
					String grid_name = get_grid_name_from_control(ui_control_element_name);
					int source_id = 0;
					// Only the two layer grids produce messages; other control names fall through.
					if ((grid_name.equals(ui_elements.layer_grid_names[0])) || (grid_name.equals(ui_elements.layer_grid_names[1]))) {
						if (grid_name.equals(ui_elements.layer_grid_names[1])) {
							source_id = 1;
						}
						// The text uses the one-based layer number, which validation converts back
						// to an id.
						String ui_message = "toggleCondition "+get_number_from_id(ui_control_element_id);
						// Port 0 and the loopback address mark a local origin; the source id
						// selects the grid.
						network_message_add(ui_message,"127.0.0.1",0,source_id);
					}
				}
			}
		}
		
		
	}
	/**
	 * Processing calls this by name from selectInput; a null file means the dialog was cancelled.
	 */
	public void file_load_check(File project_filepath_input) {
		if (project_filepath_input != null) {
			project.filepath = project_filepath_input.getAbsolutePath();
			file_load_xml();
		}
	}
	
	// read the existing Project settings from an XML file
	// the existing Project is reset before the XML settings are read
	public void file_load_xml() {
	
		// Set true only after every section has been read.
		Boolean loading_completed = false;
		debug_output("load_project_file: "+project.filepath);
		ui.message_display("Loading Project file ...");
		// close the colour picker, and other windows, otherwise they temporarily hang around in the new grid
		ui.display_colourpicker(false);

	    XML xml_project_file;
	    // The path set by file_load_check.
	    xml_project_file = loadXML(project.filepath);
		
	    // Parse Project Settings from the XML
		if (xml_project_file != null) {
		
			// check the XML version and locale
			if (xml_project_file.hasAttribute("xml_version")) {
				// The version and locale are only logged; the name is taken when the file carries
				// an xml_version.
				debug_output("Loaded project file with XML version: "+xml_project_file.getString("xml_version"));
				debug_output("XML file has locale: "+xml_project_file.getString("locale"));
				// Replaces the project name used in later saves.
				project.filename = xml_project_file.getString("name");
			}

			// clear all existing components
			project.reset_project();
			// The panes stop being drawn while the project is rebuilt, since draw_ui_pane checks
			// ui.active.
			ui.active = false;
			
			// read through the preferences
			XML[] project_prefs = xml_project_file.getChild("project_preferences").getChildren("setting");
			// Preferences are read first. The saved operating mode is always 0, so the project
			// returns to preview mode before grids are loaded.
			debug_output("Loading project_prefs: found "+project_prefs.length+" settings.");
			if (project_prefs.length > 0) {
				for (int i=0; i < project_prefs.length; i++) {
					file_load_preference(project_prefs[i]);
				}
			} else {
				ui.message_display("Error loading Project preferences.");
			}
			
			// read through the grid values
			XML[] grid_values = xml_project_file.getChild("grid_values").getChildren("grid");
			// Each grid element overwrites the row named by its id.
			debug_output("Loading grid_values: found "+grid_values.length+" settings.");
			if (grid_values.length > 0) {
				for (int i=0; i < grid_values.length; i++) {
					file_load_grid_value(grid_values[i]);
				}
			} else {
				ui.message_display("Error loading Grid values.");
			}
			
			// read through the client connections
			XML[] client_connections = xml_project_file.getChild("project_clients").getChildren("client_connection");
			// Clients are added through client_connection_add, which checks the address.
			debug_output("Loading client_connections: found "+client_connections.length+" clients.");
			if (client_connections.length > 0) {
				for (int i=0; i < client_connections.length; i++) {
					file_load_client_connection(client_connections[i]);
				}
			} else {
				ui.message_display("Error loading client connections.");
			}
			
			// read through the server settings
			XML[] server_settings = xml_project_file.getChild("project_servers").getChildren("app_server");
			// Each server setting may rebind and start or stop a server.
			debug_output("Loading server_settings: found "+server_settings.length+" servers.");
			if (server_settings.length > 0) {
				for (int i=0; i < server_settings.length; i++) {
					file_load_server_setting(server_settings[i]);
				}
			} else {
				ui.message_display("Error loading server settings.");
			}	
	
			// read through the layer names
			XML[] layer_names = xml_project_file.getChild("layer_names").getChildren("layer");
			// Names are restored before groups, in file order.
			debug_output("Loading layer_names: found "+layer_names.length+" layers.");
			if (layer_names.length > 0) {
				for (int i=0; i < layer_names.length; i++) {
					file_load_layer_name(layer_names[i]);
				}
			} else {
				ui.message_display("Error loading layer names.");
			}
			
			// read through the layer groups
			XML[] layer_groups = xml_project_file.getChild("layer_groups").getChildren("layer_group");
			// Each group is added and selected in turn, then named, typed, coloured and filled.
			debug_output("Loading layer_groups: found "+layer_groups.length+" groups.");
			if (layer_groups.length > 0) {
				for (int i=0; i < layer_groups.length; i++) {
					file_load_layer_group(layer_groups[i]);
				}
			} else {
				ui.message_display("Error loading layer groups.");
			}
						
			// read through the layer presets
			XML[] layer_presets = xml_project_file.getChild("layer_presets").getChildren("layer_preset");
			// Each preset is added, named and filled from its binary value.
			debug_output("Loading layer_presets: found "+layer_presets.length+" presets.");
			if (layer_presets.length > 0) {
				for (int i=0; i < layer_presets.length; i++) {
					file_load_layer_preset(layer_presets[i]);
				}
			} else {
				ui.message_display("Error loading layer presets.");
			}		

			// report that the load is completed
			loading_completed = true;
		
	    } else {
			// Nothing was reset, so the existing project stays.
			ui.message_display("Error loading Project XML file.");
	    }
		
		// update the UI elements, if the file was loaded successfully
		if (loading_completed) {
			// Reached only when the file was read, with ui.active restored below.
			ui.message_display("Project file loaded successfully.");
			// Panes are drawn again from the next frame.
			ui.active = true;
			// Refreshes menus and controls from the rebuilt project once the UI exists.
			if (ui.ready) { 
				ui_elements.update_all_controls();
			}
		}
	}
	
	
	/**
	 * Passes the saved ip, port and name straight to client_connection_add.
	 */
	public void file_load_client_connection(XML client_connection) {

		debug_output("Parsing client connection: "+client_connection.getString("ip")+", "+client_connection.getInt("port")+", "+client_connection.getString("name"));
		// An invalid saved address is skipped with an overlay message.
		project.client_connection_add(client_connection.getString("ip"),client_connection.getInt("port"),client_connection.getString("name"));
	}
	
	
	/**
	 * Missing r, g or b attributes read as -1 and select the fallback colour; a missing alpha
	 * reads as 255. For example, r 128, g 30, b 180 with no a gives an opaque colour.
	 */
	public int file_load_colour(XML colour_data) {
		int r = colour_data.getInt("r",-1);
		int g = colour_data.getInt("g",-1);
		int b = colour_data.getInt("b",-1);
		// Defaults to opaque when the file has no alpha.
		int a = colour_data.getInt("a",255);
		debug_output("Parsing Colour: r:"+r+",g:"+g+",b:"+b+",a:"+a);
		// Values above 255 are passed through to color() unchanged.
		if ((r >= 0) && (g >= 0) && (b >= 0) && (a >= 0)) {
			return color(r,g,b,a);
		} else {
			// The name requested here is not among those set in colours_add_defaults, so
			// colour_get_by_name returns the accent colour.
			return ui.colour_get_by_name("jdoe");
		}

	}
	
	
	/**
	 * Restores one grid row from its saved binary text.
	 */
	public void file_load_grid_value(XML grid_value) {
		// Id 0 is preview and 1 is main; the row is indexed directly with this value.
		int grid_id = grid_value.getInt("id");
		debug_output("Parsing grid id: "+grid_id+" "+grid_value.getString("name")+" = "+grid_value.getString("value_binary")+", "+grid_value.getString("value_int"));
		// An empty value leaves the row at the state it had before.
		if (!grid_value.getString("value_binary").equals("")) {
			// The last character becomes layer 1, and digits beyond layer_count are dropped.
			int[] binary_array = get_array_from_binary_string(grid_value.getString("value_binary"));
			// then update the relevant bank with the new original values
			arrayCopy(binary_array,project.layer_values[grid_id]);
		}		
	}
	
	
	/**
	 * Skips groups without a name or with a negative type. layer_group_add makes the new group
	 * current, so the following calls configure it.
	 */
	public void file_load_layer_group(XML layer_group) {
		XML[] group_member_layers = layer_group.getChild("layers").getChildren("layer");
		XML[] group_colour = layer_group.getChildren("colour");
		debug_output("Parsing group: "+layer_group.getString("name")+" with "+group_member_layers.length+" layers");
		
		String group_name = layer_group.getString("name");
		// getInt returns 0 when the attribute is missing, which gives a DEFAULT group.
		int group_type = layer_group.getInt("type");
		if (group_name != null) {
			if (group_type >= 0) {
				// The new group starts with the default name and colour until the saved values are
				// applied.
				project.layer_group_add();				
				project.current_layergroup.set_name(layer_group.getString("name"));
				project.current_layergroup.set_type(group_type);

				// Each colour child is applied in order, so the last one wins.
				for (int i=0; i < group_colour.length; i++) {
					project.current_layergroup.set_colour(file_load_colour(group_colour[i]));
				}
				
				int layer_id = -1;
				if (group_member_layers.length > 0) {
					for (int i=0; i < group_member_layers.length; i++) {
						layer_id = group_member_layers[i].getInt("id");
						// Saved ids are zero-based, while add_layer takes numbers, hence the +1
						// conversion.
						project.current_layergroup.add_layer(get_number_from_id(layer_id));
					}
				}
			}
		}
	}	
	

	/**
	 * Invalid ids are skipped; an empty saved name leaves the layer unnamed.
	 */
	public void file_load_layer_name(XML layer_name) {
		int layer_id = layer_name.getInt("id");
		debug_output("Parsing name for layer id: "+layer_id+" "+layer_name.getString("name")+" = "+layer_name.getString("machine_name"));
		// Ids 0 to 29 only.
		if (is_valid_layer_id(layer_id)) {
			project.layer_name_set(layer_id,layer_name.getString("name"));
		}
	}
	

	/**
	 * A preset without value_binary is skipped; with it, a new preset is added, named and filled.
	 */
	public void file_load_layer_preset(XML layer_preset) {	
		
		debug_output("Parsing layer preset: "+layer_preset.getString("name")+" = "+layer_preset.getString("value_binary"));
		// The binary text alone restores the values.
		String value_binary = layer_preset.getString("value_binary");
		layer_preset.getInt("value_int");
		if (value_binary != null) {
			// Makes the new preset current so the following lines fill it.
			project.preset_add();
			project.current_preset.set_name(layer_preset.getString("name"));
			// The result is always layer_count long, matching the preset's array.
			int[] value_array = get_array_from_binary_string(value_binary);
			project.current_preset.set_array_value(value_array);
		}	
		
	}
	

	/**
	 * Applies one saved setting by id; unknown ids and empty content change nothing. The
	 * preference toggles are refreshed after every setting.
	 */
	public void file_load_preference(XML preference) {	
		
		String pref_name = preference.getString("id");
		debug_output("Parsing preference: "+pref_name+", "+preference.getString("type")+" = "+preference.getContent());
		// Empty content skips the setting and keeps the current value.
		if (!preference.getContent().equals("")) {
			if (pref_name.equals("app_broadcasting")) {
				project.app_broadcasting = get_boolean_from_string(preference.getContent());
			}
			if (pref_name.equals("operating_mode")) {
				// getIntContent(0) gives 0 for non-numeric content; operating_mode_set ignores a
				// value equal to the current mode.
				project.operating_mode_set(preference.getIntContent(0));
			}
			if (pref_name.equals("pref_force_all_layers_to_zero")) {
				project.pref_force_all_layers_to_zero = get_boolean_from_string(preference.getContent());
			}
			if (pref_name.equals("pref_take_auto_switch")) {
				project.pref_take_auto_switch = get_boolean_from_string(preference.getContent());
			}	
			if (pref_name.equals("pref_use_keyboard_shortcuts")) {
				project.pref_use_keyboard_shortcuts = get_boolean_from_string(preference.getContent());
			}
		}

		// update the UI elements
		ui_elements.project_preference_toggle_controls_update();
		
	}
	
	
	/**
	 * A setting without a type is skipped. port_set restarts the server if the port changed, and
	 * the saved status then decides between start and stop.
	 */
	public void file_load_server_setting(XML server_setting) {
		debug_output("Parsing server setting: "+server_setting.getString("type")+", "+server_setting.getInt("port")+", "+server_setting.getString("status"));
		String server_type = server_setting.getString("type");
		if (server_type != null) {
			int server_port = server_setting.getInt("port");
			// Only "true" and "on" count as active.
			Boolean server_active = get_boolean_from_string(server_setting.getString("status"));
			if (server_type.equals("UDP")) {
				// An unchanged port does not restart the server; the start below rebinds it
				// anyway.
				project.app_server_udp.port_set(server_port);
				if (server_active) {
					project.app_server_udp.start();
				} else {
					project.app_server_udp.stop();
				}
			}
			if (server_type.equals("OSC")) {
				project.app_server_osc.port_set(server_port);
				if (server_active) {
					project.app_server_osc.start();
				} else {
					project.app_server_osc.stop();
				}
			}
		}
	}
	

	// get & handle a save location from the User
	public void file_save_location_selected(File selection) {
		// Processing calls this by name from selectFolder, passing null when the dialog was
		// cancelled.
		if (selection == null) {
			debug_output("Project save window was closed or the user hit cancel.");
		} else {
			// The separator is added here, so file_save_data can append the file name directly.
			String project_filepath_folder = selection.getAbsolutePath()+"/";
			debug_output("User selected folder: "+project_filepath_folder);
			file_save_data(project_filepath_folder);
		}
	}


    /* *********************************************************************** */
    /* Main save, load and reset project functions */

    public void file_save_data(String project_filepath_folder) {
        // Builds one XML tree from preferences, grids, clients, servers, names, groups and
        // presets, then writes it into the given folder.
        ui.message_display("Saving Project file ...");

        // Create XML to save project data to
        XML xml_project = new XML("conditional_layer_project");

        // Save XML data version & date
        xml_project.setString("xml_version", xml_version);
        // Written alongside xml_version; the loader only logs the version.
        xml_project.setString("app_version", app_version);
        // Holds the two-digit year, month and day from get_current_date_string.
        xml_project.setString("generated_ddmmyy", get_current_date_string());

        // Save project name
        xml_project.setString("name", project.filename);

        // Save Locale as language tag (e.g. en-US)
        xml_project.setString("locale", app_locale.toLanguageTag());

        // Save project preferences
        xml_project.addChild(generate_project_xml());

        // Save layer grid values to xml
        XML xml_grid_values = xml_project.addChild("grid_values");
        // Only preview (0) and main (1) are saved; the scratch row is not.
        for (int grid_id = 0; grid_id <=1; grid_id++) {
          xml_grid_values.addChild(project.layer_values_xml_generate(grid_id));
        }

        // Save client connections to xml
        XML xml_project_clients = xml_project.addChild("project_clients");
        for (AppClient client : project.client_connections) {
          xml_project_clients.addChild(client.xml_generate());
        }

        // Save server connections to xml
        XML xml_project_servers = xml_project.addChild("project_servers");

        // Each server element is written only when its object exists.
        if (project.app_server_udp != null) xml_project_servers.addChild(project.app_server_udp.xml_generate());

        if (project.app_server_osc != null) xml_project_servers.addChild(project.app_server_osc.xml_generate());

        // Save layer names
        xml_project.addChild(project.layer_name_xml_generate());

        // Save layer groups to xml
        XML xml_layer_groups = xml_project.addChild("layer_groups");
        for (LayerGroup group : project.layer_groups) {
          xml_layer_groups.addChild(group.xml_generate());
        }

        // Save layer presets to xml
        XML xml_project_presets = xml_project.addChild("layer_presets");
        for (LayerPreset preset : project.layer_presets) {
          xml_project_presets.addChild(preset.xml_generate());
        }

        // Generate project filename
        String project_filename_temp = project.filename + " " + get_current_date_string();
        // Every whitespace character becomes a hyphen: a project named "My Show" is saved as
        // "My-Show-" plus the six-digit date and "-conditional_layers.xml".
        String project_filename = project_filename_temp.replaceAll("\\s","-") + "-conditional_layers.xml";
        String project_filepath = project_filepath_folder + project_filename;

        debug_output("Saving project file to: " + project_filepath);

        // Save XML to project folder
        // Show message to User
        if (saveXML(xml_project, project_filepath)) {
          ui.message_display("Project file successfully saved to: " + project_filepath);
        } else {
          ui.message_display("Error saving Project XML file to: " + project_filepath);
        }
    }

    /**
     * Each setting is an element with id, type and text content; file_load_preference matches on
     * the id.
     */
    public XML generate_project_xml() {
      // Create xml element for project preferences
      XML xml_project_preferences = new XML("project_preferences");

      // App Broadcasting
      XML xml_pref = xml_project_preferences.addChild("setting");
      xml_pref.setString("id", "app_broadcasting");
      xml_pref.setString("type", "boolean");
      xml_pref.setContent(get_boolean_as_string(project.app_broadcasting));

      // Operating Mode (always saved as 0)
      xml_pref = xml_project_preferences.addChild("setting");
      xml_pref.setString("id", "operating_mode");
      xml_pref.setString("type", "integer");
      // Loading this value returns the project to preview mode.
      xml_pref.setContent(Integer.toString(0));

      // Take all layers off on new cue take
      xml_pref = xml_project_preferences.addChild("setting");
      xml_pref.setString("id", "pref_force_all_layers_to_zero");
      xml_pref.setString("type", "boolean");
      xml_pref.setContent(get_boolean_as_string(project.pref_force_all_layers_to_zero));

      // perform auto take on cue create
      xml_pref = xml_project_preferences.addChild("setting");
      xml_pref.setString("id", "pref_take_auto_switch");
      xml_pref.setString("type", "boolean");
      xml_pref.setContent(get_boolean_as_string(project.pref_take_auto_switch));

      // default to using keyboard shortcuts
      xml_pref = xml_project_preferences.addChild("setting");
      xml_pref.setString("id", "pref_use_keyboard_shortcuts");
      xml_pref.setString("type", "boolean");
      xml_pref.setContent(get_boolean_as_string(project.pref_use_keyboard_shortcuts));

      return xml_project_preferences;
    }

    /* =================================== */

    class UI {
        /**
         * False until setup_ui_elements has created every control; most update methods return
         * early while it is false.
         */
        Boolean ready;
        /**
         * Cleared during file loading so draw_ui_pane skips the panes.
         */
        Boolean active;
        /**
         * When true, draw_throbber shows the spinner.
         */
        Boolean file_operation_in_progress;
        /**
         * Minimum window size, the same 1280 by 720 that settings opens with; check_frame_size
         * never lets the window shrink below it.
         */
        int min_stage_width;
        int min_stage_height;
        int current_stage_width;
        int current_stage_height;
        /**
         * Only read by calculate_reciprocal_scale: 20 gives 1 / 0.2 = 5.
         */
        float stage_scale;
        /**
         * Current size ratio to the minimum stage, used by get_scaled_size for every control.
         */
        float window_scale;
        /**
         * Which target the colour wheel edits; 0 is the current layer group.
         */
        int swatch_target_id;
        IntDict colours;
        int active_tab_id;
        String overlay_text;
        /**
         * Milliseconds the overlay stays at full opacity before it fades.
         */
        int overlay_duration = 3000;
        int overlay_timer;
        int overlay_opacity;
        PGraphics logo_image;
        PGraphics logo_image_mask;
        PVector logo_image_dimensions = new PVector(400.0f, 200.0f);

        /**
         * Sets defaults only; controls do not exist yet, so nothing here touches ui_elements.
         */
        UI() {
            ready = false;
            active = true;
            colours = new IntDict();
            colours_add_defaults();
            min_stage_width = 1280;
            min_stage_height = 720;
            current_stage_width = min_stage_width;
            current_stage_height = min_stage_height;
            stage_scale = 20.0f;
            window_scale = 1.0f;
            swatch_target_id = 0;
            active_tab_id = 0;
            // display_colourpicker returns early because ready is still false.
            display_throbber(false, "");
        }

        // Keep the window at least at the minimum stage size and relayout the UI after a resize
        public void check_frame_size() {
            // Acts only when the window size changed since the last frame.
            if (width != current_stage_width || height != current_stage_height) {
                if (width >= min_stage_width && height >= min_stage_height) {
                    current_stage_width = width;
                    current_stage_height = height;
                } else {
                    // For example, a window dragged to 1000 by 800 is set back to 1280 by 800.
                    current_stage_width = max(min_stage_width, width);
                    current_stage_height = max(min_stage_height, height);
                    surface.setSize(current_stage_width, current_stage_height);
                }
                // Recalculates scale, pane height, tabs, layout grid and positions in one pass.
                update_ui_dimensions();
                // Points ControlP5 at the sketch again after the size change.
                ui_elements.controls.setGraphics(app, 0, 0);
            }
        }

        /**
         * Named ARGB colours used by the drawing code and controls. colour_get_by_name falls back
         * to app_accent for any other name.
         */
        public void colours_add_defaults() {
            colours.set("app_accent", color(255, 102, 0));
            colours.set("ui_pane_bg_dark", color(50, 50, 50, 255));
            colours.set("ui_pane_bg_edit", color(40, 25, 25, 255));
            colours.set("viewport_bg", color(64, 60, 60, 255));
            colours.set("outline", color(120, 120, 120, 255));
            colours.set("preview", color(20, 160, 20, 255));
            colours.set("program", color(160, 20, 20, 255));
            colours.set("button_status_warning", color(255, 0, 0, 255));
            colours.set("button_status_ok", color(0, 255, 0, 255));
            colours.set("button_status_disable", color(120, 120, 120, 255));
            colours.set("ui_pane_line", color(20, 20, 20, 255));
            colours.set("ui_label", color(225, 225, 255, 255));
            colours.set("ui_mouse_info", color(225, 225, 255, 128));
            colours.set("info_text", color(255));
            colours.set("info_background", color(0, 0, 0, 100));
            colours.set("ui_layer_active", color(100, 100, 255, 255));
            colours.set("ui_layer_enabled", color(0, 180, 0, 255));
            colours.set("ui_layer_disabled", color(180, 0, 0, 255));
        }

        // Falls back to the accent colour for unknown names
        public int colour_get_by_name(String colour_name) {
            if (colours.hasKey(colour_name)) {
                return colours.get(colour_name);
            }
            return colours.get("app_accent");
        }

        /**
         * Only swatch 0 has a source, the current group's colour; other ids, or no selected group,
         * give the accent colour.
         */
        public int colour_get_from_swatch_id(int swatch_id) {
            int colour = colours.get("app_accent");
            switch (swatch_id) {
                case 0:
                    if (project.current_layergroup != null) {
                        colour = project.current_layergroup.get_colour();
                    }
                    break;
                default:
                    break;
            }
            return colour;
        }

        /**
         * Remembers the target and flips the colour wheel's visibility.
         */
        public void colour_swatch_clicked(int swatch_id) {
            debug_output("Colour Swatch clicked with swatch id: " + swatch_id);
            swatch_target_id = swatch_id;
            if (get_colourpicker_visibility()) {
                display_colourpicker(false);
            } else {
                display_colourpicker(true);
            }
        }

        /**
         * Target 0 recolours the current group. Targets 2 to 4 store colours under names that
         * colours_add_defaults does not set.
         */
        public void colour_update_from_swatch(int picked_color) {
            switch (swatch_target_id) {
                case 0:
                    if (project.current_layergroup != null) {
                        project.current_layergroup.set_colour(picked_color);
                    }
                    break;
                // Adds or replaces a named entry in the shared colour table.
                case 2:
                    colours.set("grid_line_pixel", picked_color);
                    break;
                case 3:
                    colours.set("surface_stroke", picked_color);
                    break;
                case 4:
                    colours.set("grid_line_physical", picked_color);
                    break;
                default:
                    break;
            }
        }

        // Action ids: 2 hides the picker, 100 applies the picked colour
        public void colourpicker_event(int action_id) {
            // The wheel's RGB is read on every event, although only action 100 uses it.
            int colourpicker_r = ui_elements.controls.get(ColorWheel.class, "colourwheel").r();
            int colourpicker_g = ui_elements.controls.get(ColorWheel.class, "colourwheel").g();
            int colourpicker_b = ui_elements.controls.get(ColorWheel.class, "colourwheel").b();
            // Alpha is always 255, so picked colours are opaque.
            int new_colour = color(colourpicker_r, colourpicker_g, colourpicker_b, 255);
            switch (action_id) {
                case 2:
                    display_colourpicker(false);
                    break;
                case 100:
                    colour_update_from_swatch(new_colour);
                    break;
                default:
                    break;
            }
        }

        /**
         * Starting a file operation hides the colour wheel so it does not stay on screen; the
         * label is not used.
         */
        public void display_throbber(Boolean status, String file_operation_label) {
            if (status) {
                display_colourpicker(false);
            }
            file_operation_in_progress = status;
        }

        /**
         * Does nothing before ui.ready, when the wheel does not exist yet. Showing the wheel first
         * loads the colour of the current swatch target.
         */
        public void display_colourpicker(Boolean visible) {
            if (ready) {
                if (visible) {
                    ui_elements.controls.get(ColorWheel.class, "colourwheel")
                            .setRGB(colour_get_from_swatch_id(swatch_target_id));
                    ui_elements.controls.get(ColorWheel.class, "colourwheel").show();
                } else {
                    ui_elements.controls.get(ColorWheel.class, "colourwheel").hide();
                }
            }
        }

        public Boolean get_colourpicker_visibility() {
            return ui_elements.controls.get(ColorWheel.class, "colourwheel").isVisible();
        }

        /**
         * For example, at 1920 by 1080 window_scale is 1.5, so a size of 40 becomes 60.
         */
        public int get_scaled_size(int original_size) {
            return round(original_size * ui.window_scale);
        }

        public int get_scaled_size(float original_size) {
            return round(original_size * ui.window_scale);
        }

        public void grid_control_rollover(String ui_control_element_name, int ui_control_element_id,
                int controlp5_action_id) {
            if (ui_control_element_name.length() > 8) {
                get_grid_name_from_control(ui_control_element_name);
            }
        }

        /**
         * Keys are ignored while the mouse is over the bottom pane. Space performs a take on
         * release only, and only when keyboard shortcuts are enabled.
         */
        public void keyboard_event(int key_code, Boolean key_active) {
            // Presumably so typing a space in a textfield there does not trigger a take; the code
            // only checks the mouse position.
            if (!ui_elements.mouse_within_ui_pane()) {
                switch (key_code) {
                    // Space bar performs a take on key release
                    case 32:
                        // key_active is false on release, so holding space triggers one take.
                        if (project.pref_use_keyboard_shortcuts && !key_active) {
                            project.perform_take();
                        }
                        break;
                    default:
                        break;
                }
            }
        }

        // Draws the "CL" logo and masks it with a grid of squares
        public void logo_image_create() {
            // 400 by 200 canvas: a dark background with large white "CL" text drawn from the
            // bottom centre.
            ui.logo_image = createGraphics(round(ui.logo_image_dimensions.x), round(ui.logo_image_dimensions.y));
            ui.logo_image.beginDraw();
            ui.logo_image.fill(ui.colour_get_by_name("ui_pane_bg_dark"));
            ui.logo_image.noStroke();
            ui.logo_image.rectMode(CORNER);
            ui.logo_image.rect(0.0f, 0.0f, ui.logo_image_dimensions.x, ui.logo_image_dimensions.y);
            ui.logo_image.fill(255);
            ui.logo_image.translate(ui.logo_image_dimensions.x / 2.0f, ui.logo_image_dimensions.y - 10.0f);
            ui.logo_image.textAlign(CENTER);
            ui.logo_image.textSize(ui.logo_image_dimensions.y * 1.25f);
            ui.logo_image.text("CL", 0.0f, 0.0f);
            ui.logo_image.endDraw();

            // Black mask with white squares; only pixels under the squares stay visible in the
            // logo.
            ui.logo_image_mask = createGraphics(round(ui.logo_image_dimensions.x), round(ui.logo_image_dimensions.y));
            ui.logo_image_mask.beginDraw();
            ui.logo_image_mask.noStroke();
            ui.logo_image_mask.fill(0);
            ui.logo_image_mask.noStroke();
            ui.logo_image_mask.rectMode(CORNER);
            ui.logo_image_mask.rect(0.0f, 0.0f, ui.logo_image_dimensions.x, ui.logo_image_dimensions.y);
            ui.logo_image_mask.fill(255);
            // An 8 by 8 division gives cells of 50 by 25 pixels.
            int[] grid_size = {8, 8};
            PVector grid_dimensions = new PVector(ui.logo_image_dimensions.x / grid_size[0],
                    ui.logo_image_dimensions.y / grid_size[1]);
            // The whole pattern is shifted right by 80% of a cell, 40 pixels.
            ui.logo_image_mask.translate(grid_dimensions.x * 0.8f, 0.0f);
            // The loops run 0 to 8 inclusive, drawing 9 by 9 squares, each 80% of a cell: 40 by
            // 20.
            for (int i = 0; i <= grid_size[0]; i++) {
                for (int j = 0; j <= grid_size[1]; j++) {
                    ui.logo_image_mask.rect(grid_dimensions.x * i, grid_dimensions.y * j,
                            grid_dimensions.x * 0.8f, grid_dimensions.y * 0.8f);
                }
            }
            ui.logo_image_mask.endDraw();
            // Applies the mask to the logo once; draw_logo reuses the result.
            ui.logo_image.mask(ui.logo_image_mask);
        }

        /**
         * Also logs the text. The overlay shows it at full opacity and starts the fade timer
         * again.
         */
        public void message_display(String message_string) {
            debug_output(message_string);
            overlay_text = message_string;
            overlay_timer = millis();
            overlay_opacity = 255;
        }

        /**
         * Processing calls file_save_location_selected with the chosen folder, or null.
         */
        public void project_select_save_folder() {
            selectFolder("Select folder for Project file:", "file_save_location_selected");
        }

        public void select_export_folder() {
            selectFolder("Select folder for Exports:", "export_folder_selected");
        }

        public void select_project_save_folder() {
            selectFolder("Select folder for Project file:", "project_save_folder_selected");
        }

        public void set_active(Boolean status) {
            active = status;
            debug_output("UI active status: " + active);
        }

        /**
         * The id indexes tab_name_labels, whose first column is the ControlP5 tab name.
         */
        public void set_active_tab_id(int tab_id) {
            active_tab_id = tab_id;
            debug_output("set_active_tab_id: " + active_tab_id);
            ui_elements.controls.getTab(ui_elements.tab_name_labels[active_tab_id][0]).bringToFront();
        }

        // Cycles to the next tab, wrapping round to the first
        public void tab_select_next() {
            // With five tabs, id 4 wraps to 0.
            int next_tab_id = active_tab_id + 1;
            if (next_tab_id >= ui_elements.tab_name_labels.length) {
                set_active_tab_id(0);
            } else {
                set_active_tab_id(next_tab_id);
            }
        }

        /**
         * The order matters: the scale comes first, the pane height sets pane_origin, the tab
         * height feeds the layout grid, and move_controls places everything last.
         */
        public void update_ui_dimensions() {
            // The smaller ratio keeps the layout inside the window: 1920 by 900 gives min(1.5,
            // 1.25) = 1.25.
            window_scale = min(width / parseFloat(min_stage_width), height / parseFloat(min_stage_height));
            ui_elements.calculate_ui_pane_height();
            ui_elements.calculate_tab_dimensions();
            ui_elements.resize_tabs();
            ui_elements.calculate_control_layout_grid();
            ui_elements.move_controls();
        }
    }

    /**
     * ControlP5's general event hook. Only tab events act, updating the active tab id; controller
     * and group events are logged.
     */
    public void controlEvent(ControlEvent theEvent) {
      if (ui.ready ) {
        if (theEvent.isController()) {

          Controller ui_control_element = theEvent.getController();
          final String ui_control_element_name = ui_control_element.getName();
          final int ui_control_element_id = theEvent.getController().getId();

          debug_output("UI controller event from: " + ui_control_element_name + " with ID : " + ui_control_element_id);

          // Detect Tab PID
          if (theEvent.isTab()) {
            // Tab ids are set from the tab_name_labels index in setup_ui_elements, so they can be
            // passed to set_active_tab_id.
            debug_output("Got a controller event from tab : " + theEvent.getTab().getName() + " with id " + theEvent.getTab().getId());

            // Set ui.active_tab based on the actual active tab
            ui.set_active_tab_id(theEvent.getTab().getId());

            // Stops after a tab event so it is not treated as a control.
            return;
          }

        } else if (theEvent.isTab()) {
          debug_output("got an event from tab : " + theEvent.getTab().getName() + " with id " + theEvent.getTab().getId());

          // Set ui.active_tab based on the actual active tab
          ui.set_active_tab_id(theEvent.getTab().getId());

          return;
        }

        // An event from a group e.g. scrollList
        else  {
          // Group events, such as those from scrollable lists, are only logged.
          ControlGroup ui_control_group = theEvent.getGroup();

          debug_output("UI Group event from group: "+ui_control_group.getName() + ", ID " + theEvent.getGroup().getId());
        }
      }
    }

    /* *********************************************************************** */
    /* App broadcasting options */

    public void button_app_broadcast_toggle() {
        // Each button_* method has the name of a control created in setup_ui_elements, and
        // ControlP5 calls it when that control fires.
        project.app_broadcast_toggle();
    }

    /* *********************************************************************** */
    /* Client connection functions */

    /*
    * UI controls
    */
    // Add/update button

    public void button_client_add() {
        // Reads the client textfields and adds a client if they validate.
        project.client_connection_ui_add();
    }

    // Delete button

    public void button_client_delete() {
        project.client_connection_ui_delete();
    }

    public void button_client_textfields_clear() {
        ui_elements.client_connection_controls_clear();
    }

    public void button_client_port_production() {
        project.client_connection_port_set_preset_value("Production");
    }

    public void button_client_port_display() {
        project.client_connection_port_set_preset_value("Display");
    }

    /* *********************************************************************** */
    // Layers and Layer Groups

    /*
    * Layer navigation via ui methods
    */
    public void button_layer_all_enable() {
      // Writes every layer of the current mode's grid; edit mode changes nothing.
      project.layer_set_values_all(true);
    }

    public void button_layer_all_disable() {
      project.layer_set_values_all(false);
    }

    public void button_copy_main_to_preview() {
      project.layer_values_update_preview();
    }

    /* *********************************************************************** */
    /*
    * Layergroup navigation via ui methods
    */
    public void button_layergroup_add() {
        project.layer_group_add();
    }

    public void button_layergroup_delete() {
        if (project.current_layergroup != null) {
            project.layer_group_delete(project.current_layergroup.id);
        }
    }

/**
 * Every handler below is named after a control; the menu ones receive the item value given to
 * addItem.
 */
public void button_layergroup_edit() { project.layer_group_edit(); }
public void button_layergroup_swatch() { ui.colour_swatch_clicked( 0 ); }
public void button_author() { link( web_button_url ); }
public void button_preset_capture_grid() { project.preset_capture_grid(); }
public void button_preset_delete() { project.preset_current_delete(); }
/**
 * Uses the current preset; preset_data_update locks this button when there is none.
 */
public void button_preset_recall() { project.preset_recall( project.current_preset.id ); }
public void button_preset_update() { project.preset_current_update(); }
public void button_project_load() { selectInput( "Please choose a Conditional Layers project file", "file_load_check" ); }
public void button_project_save() { ui.project_select_save_folder(); }
public void button_server_osc_toggle() { project.app_server_osc.status_toggle(); }
public void button_server_udp_toggle() { project.app_server_udp.status_toggle(); }
public void button_take() { project.perform_take(); }
/**
 * The item value equals the client's index in client_connections.
 */
public void menu_client_select( int menu_id ) { project.client_connection_select( menu_id ); }
public void menu_layer_select( int menu_id ) { project.layer_id_set_current( menu_id ); }
public void menu_layergroup_select( int menu_id ) { project.layer_group_select( menu_id ); }
/**
 * The item index is the group type: 1 selects RADIO.
 */
public void menu_layergroup_type( int menu_id ) { if( project.current_layergroup != null ) project.current_layergroup.set_type( menu_id ); }
public void menu_preset_edit( int menu_id ) { project.preset_current_select( menu_id ); }
public void menu_preset_recall( int menu_id ) { project.preset_recall( menu_id ); }
/**
 * Items 0 to 2 map to the preview, live and network modes.
 */
public void menu_project_mode( int menu_id ) { project.operating_mode_set( menu_id ); }
/**
 * ControlP5 passes the textfield's text when Enter is pressed; port_set parses and validates it.
 */
public void textfield_server_port_udp( String ui_text ) { project.app_server_udp.port_set( ui_text ); }
public void textfield_server_port_osc( String ui_text ) { project.app_server_osc.port_set( ui_text ); }
public void textfield_client_ip( String ui_text ) { project.client_connection_ui_update( "textfield_client_ip", ui_text ); }
public void textfield_client_port( String ui_text ) { project.client_connection_ui_update( "textfield_client_port", ui_text ); }
public void textfield_client_name( String ui_text ) { project.client_connection_ui_update( "textfield_client_name", ui_text ); }
/**
 * With no layer selected, layer_id_current is -1, which layer_name_set ignores.
 */
public void textfield_layer_name( String ui_text ) { project.layer_name_set( project.layer_id_current, ui_text ); }
public void textfield_layergroup_name( String ui_text ) { if( project.current_layergroup != null ) project.current_layergroup.set_name( ui_text ); }
/**
 * Refreshes both preset menus so the new name appears.
 */
public void textfield_preset_name( String ui_text ) { project.current_preset.set_name( ui_text ); ui_elements.preset_menus_update(); ui_elements.preset_data_update(); }
public void textfield_project_filename( String ui_text ) { project.filename_set( ui_text ); }
/**
 * The string passed is the key that preference_toggle matches.
 */
public void toggle_pref_force_all_layers_to_zero( boolean toggle_status ) { project.preference_toggle( "toggle_pref_force_all_layers_to_zero", toggle_status );  }
public void toggle_pref_take_auto_switch( boolean toggle_status ) { project.preference_toggle( "toggle_pref_take_auto_switch", toggle_status );  }
public void toggle_pref_use_keyboard_shortcuts( boolean toggle_status ) { project.preference_toggle( "toggle_pref_use_keyboard_shortcuts", toggle_status );  }


/**
 * Callback events from controls. Only action id 2 on a control whose id is a valid layer id
 * changes a grid; the layer grid buttons carry their layer id as control id.
 */
public void controlEvent( CallbackEvent theEvent ) {

	if( ui.ready ) {

		Controller ui_control_element = theEvent.getController();
		String ui_control_element_name = ui_control_element.getName();
		int ui_control_element_id = theEvent.getController().getId();
		int event_action_id = theEvent.getAction();
		
		
		// Action ids 6 and 7 on grid buttons are passed to the rollover handler.
		if( is_valid_layer_id( ui_control_element_id ) ) {
			if( event_action_id == 6 || event_action_id == 7 )
				ui.grid_control_rollover( ui_control_element_name, ui_control_element_id, event_action_id );
		}

		// Only action id 2 is handled below.
		switch( theEvent.getAction() ) {
			// layer grid buttons
			case 2:
				// The id check keeps other controls from being treated as layer buttons.
				if( is_valid_layer_id( ui_control_element_id ) )
					project.update_layer_value_from_ui( ui_control_element_name, ui_control_element_id );
				break;

			default:
				break;
		}
	}
}




/*--------------------------------------------------------------------------------
	DRAW BACKGROUND
--------------------------------------------------------------------------------*/			

public void draw_ui_background() {

	// operating mode 3: tinted background on left half
	if( project.operating_mode == project.MODE_EDIT ) {

		// Shades the left half, where the preview grid is used to pick group members.
		pushStyle();
			fill( ui.colour_get_by_name( "ui_pane_bg_edit" ) );
			rectMode( CORNER );
			// Half the window width covers the left grid pane.
			rect( 0, 0, width / 2, height );
		popStyle();
		
	}
}




/*--------------------------------------------------------------------------------
	DRAW GRID PANE AND TAB PANE
--------------------------------------------------------------------------------*/			

public void draw_ui_pane() {

	// Skipped while ui.active is false, during file loading.
	if( ui.active ) {
	
		// background
			fill( ui.colour_get_by_name( "ui_pane_bg_dark" ) );
			stroke( 0 );
			rectMode( CORNER );
			// The centre strip starts at 540 and is 200 wide, both scaled.
			rect( ui.get_scaled_size( 540 ), 0, ui.get_scaled_size( 200 ), height );
			// The bottom pane spans the full width from pane_origin.
			rect(  0, ui_elements.get_ui_pane_origin(), width, ui_elements.pane_height );
			
			
		// debugging layout grid
			Boolean draw_ui_layout_grid = false;
			if( debug_mode && draw_ui_layout_grid ) {
			
				pushStyle();
					int grid_size = ui.get_scaled_size( 20 );
					noFill();
					stroke( 75 );
					
					for( int x = 0; x < width; x+=grid_size ) {
						line( x, 0, x, ui_elements.get_ui_pane_origin() );
						for( int y = 0; y < ui_elements.get_ui_pane_origin(); y+=grid_size )
							line( 0, y, width, y );
					}
					
			// ui_elements.control_origin_y
					stroke( 50, 100, 150 );
				line( 0, ui_elements.control_origin_y, width, ui_elements.control_origin_y );
				popStyle();
				
			// UI pane grid
				pushStyle();
					stroke( 180, 80, 20, 120 );
					for( int i = 0; i < ui_elements.grid_row_positions.length; i++ ) {
						int row_pos = ui_elements.grid_row_positions[ i ];
						line( 0, row_pos, width, row_pos );
					}
					
					for( int i = 0; i < ui_elements.grid_column_positions.length; i++ ) {
						line( ui_elements.grid_column_positions[ i ], ui_elements.grid_origin[ 1 ], ui_elements.grid_column_positions[ i ], height );
					}
					
			// layer grid value pane edges
			
					stroke( 200, 100, 50, 200 );
					line( width / 2, ui_elements.grid_origin[ 1 ], width / 2, height );
					
					for( int i = 0; i < 3; i++ ) {
			// draw alignment edges of first grid pane
						line( ui.get_scaled_size( ui_elements.grid_pane_alignments[ 0 ][ i ] ), 0, ui.get_scaled_size( ui_elements.grid_pane_alignments[ 0 ][ i ] ), height );
			// draw alignment edges of second grid pane
						line( ui.get_scaled_size( ui_elements.grid_pane_alignments[ 1 ][ i ] ), 0, ui.get_scaled_size( ui_elements.grid_pane_alignments[ 1 ][ i ] ), height );
					}
				popStyle();
			}
			// end if_debug
		
	// draw grid outlines
		pushStyle();
			noFill();
			stroke( ui.colour_get_by_name( "outline" ) );
			// Half the 30-pixel spacing, so each outline wraps the buttons with a 15-pixel margin.
			float outline_offset = ui_elements.layer_grid_button_spacing /2;
			// Grid 0 is outlined in the preview colour, grid 1 in the program colour.
			for( int i = 0; i < 2; i++ ) {
				if( i == 0 ) stroke( ui.colour_get_by_name( "preview" ) );
				else stroke( ui.colour_get_by_name( "program" ) );

				rect( 
					ui.get_scaled_size( ui_elements.layer_grid_origins[ i ].x - outline_offset ), 
					ui.get_scaled_size( ui_elements.layer_grid_origins[ i ].y - outline_offset ), 
					ui.get_scaled_size( ui_elements.grid_controls_dimensions[ 0 ] ), 
					ui.get_scaled_size( ui_elements.grid_controls_dimensions[ 1 ] ) 
				);
			}
			
			stroke( ui.colour_get_by_name( "outline" ) );
			// Three scaled boxes in the centre column behind the network, copy and take controls.
			rect( ui.get_scaled_size( 560 ), ui.get_scaled_size( ui_elements.control_origin_y - 20 ), ui.get_scaled_size( 160 ), ui.get_scaled_size( 160 ) );
			rect( ui.get_scaled_size( 560 ), ui.get_scaled_size( ui_elements.control_origin_y + 160 ), ui.get_scaled_size( 160 ), ui.get_scaled_size( 120 ) );
			rect( ui.get_scaled_size( 560 ), ui.get_scaled_size( ui_elements.control_origin_y + 350 ), ui.get_scaled_size( 160 ), ui.get_scaled_size( 110 ) );
		popStyle();
		
		
	// draw text and info panels
		
			stroke( ui.colour_get_by_name( "ui_label" ), 100 );
			strokeWeight( 1 );
		// Only the first tab shows the logo.
		switch( ui.active_tab_id ) {
			case 0:
				draw_logo();
				break;
			case 1:
			case 2:
			case 3:
			case 4:
			default: break;
		}
		
			
	// draw tab panel lines
		stroke( ui.colour_get_by_name( "ui_pane_line" ), 255 );
		// Positions come from move_controls for the active tab; lines start 42 pixels below the
		// pane grid origin.
		for( int i = 0; i < ui_elements.divider_positions[ ui.active_tab_id ].length; i++ ) {
			line( ui_elements.divider_positions[ ui.active_tab_id ][ i ], ui_elements.grid_origin[ 1 ] + 42, ui_elements.divider_positions[ ui.active_tab_id ][ i ], height );
		}
		
				
	// update colour swatches
		ui_elements.colour_swatches_update();
	}
}
	



/*--------------------------------------------------------------------------------
	DRAW MESSAGE OVERLAY
--------------------------------------------------------------------------------*/

public void draw_message_overlay() {
		
	// Waits for ui.ready because overlay_text is set by message_display.
	if( ui.ready ) {

		// fade out overlay once its display duration has passed
		int time_elapsed = millis() - ui.overlay_timer;
		// After 3000 ms the opacity drops by 4 per frame: at 60 frames per second, 255 takes about
		// 64 frames, roughly one second.
		if( time_elapsed > ui.overlay_duration ) {
			if( ui.overlay_opacity > 0 ) ui.overlay_opacity -= 4;
			else ui.overlay_opacity = 0;
		}
		
		// draw overlay panel if has text to show and opacity greater than 0
		if( ui.overlay_opacity > 0 ) {
			// Empty text draws nothing.
			if( !ui.overlay_text.equals( "" ) ) {
				pushStyle();
					rectMode( CORNER );
					// The panel background is 40% of the text opacity, 102 at full opacity.
					fill( ui.colour_get_by_name( "info_background" ), ui.overlay_opacity * 0.4f );
					noStroke();
					pushMatrix();
						// The strip sits just above the bottom pane, data_overlay_height (28)
						// tall.
						translate( 0, ui_elements.pane_origin - ui_elements.data_overlay_height );
						rect( 0,0, width, ui_elements.data_overlay_height );
						fill( ui.colour_get_by_name( "info_text" ), ui.overlay_opacity );
						textFont( font_display_ui, 12 );
						textAlign( LEFT, CENTER );
						text( ui.overlay_text, ui_elements.data_overlay_height, ui_elements.data_overlay_height * 0.4f );
					popMatrix();
				popStyle();
			}
		}
	}
}


/*--------------------------------------------------------------------------------
	DRAW LAYER GROUPS
		draw group colour backgrounds and button outlines behind
		each group's layers in the current layer grid
--------------------------------------------------------------------------------*/			
public void draw_layer_groups() {

	// Draws a coloured square behind each grouped layer's button in the current grid, then a dark
	// square just larger than the button, so each grouped button shows a coloured frame. Buttons
	// of ungrouped layers get no frame.
	int group_count = project.layer_groups.size();
	// Edit and preview modes highlight the preview grid, and live and network modes the main grid.
	int grid_id = project.get_current_grid_id();
	// 40 plus 30 = 70 scaled: the group colour fills the full cell.
	int rect_size = ui.get_scaled_size( ui_elements.layer_grid_button_size + ui_elements.layer_grid_button_spacing );
	
	// 42 scaled: slightly larger than the 40-pixel button.
	int button_size = ui.get_scaled_size( ui_elements.layer_grid_button_size + 2 );
	// Integer halving of the 40-pixel button gives 20, scaled with the window: the offset from a
	// button's corner to its centre for rectMode CENTER.
	float button_half_size = ui.get_scaled_size( ui_elements.layer_grid_button_size / 2 );

	int group_colour = ui.colour_get_by_name( "ui_pane_line" );
	int outline_colour = ui.colour_get_by_name( "ui_pane_line" );
		
	pushStyle();
		noStroke();
		// CENTER mode centres each square on the given point, which is a button corner plus half a
		// button.
		rectMode( CENTER );
		for( int i = 0; i < group_count; i++ ) {
			LayerGroup group = project.layer_groups.get( i );
			group_colour = group.get_colour();
			
			int[] layer_ids = group.layer_ids.array();
			// Layer ids index layer_grid_positions, so id 6 sits at (0, 70), the first column of
			// the second row.
			for( int j = 0; j < layer_ids.length; j++ ) {
				fill( group_colour );
				// draw background of group button
				rect(	ui.get_scaled_size( ui_elements.layer_grid_origins[ grid_id ].x + ui_elements.layer_grid_positions[ layer_ids[ j ] ].x ) + button_half_size,
						ui.get_scaled_size( ui_elements.layer_grid_origins[ grid_id ].y + ui_elements.layer_grid_positions[ layer_ids[ j ] ].y ) + button_half_size,
						rect_size, rect_size );
				fill( outline_colour );
				// draw outline button
				rect( ui.get_scaled_size( ui_elements.layer_grid_origins[ grid_id ].x + ui_elements.layer_grid_positions[ layer_ids[ j ] ].x ) + button_half_size,
						ui.get_scaled_size( ui_elements.layer_grid_origins[ grid_id ].y + ui_elements.layer_grid_positions[ layer_ids[ j ] ].y ) + button_half_size,
						button_size, button_size );

			}
		}
	popStyle();
}






public void draw_logo() {
	
	// At window_scale 1 the 400 by 200 logo is drawn at 144 by 72.
	float logo_scale = ui.window_scale * 0.36f;
	image( ui.logo_image, ui_elements.grid_column_positions[ 3 ], ui_elements.grid_row_positions[ 0 ], ui.logo_image_dimensions.x * logo_scale, ui.logo_image_dimensions.y * logo_scale );

}



/*--------------------------------------------------------------------------------
DRAW THROBBER
Draw spinning throbber while a file operation is in progress
--------------------------------------------------------------------------------*/

public void draw_throbber() {

	// Draws only while file_operation_in_progress is true.
	if( ui.file_operation_in_progress ) {

		int viewport_centre_x = round( width / 2 );
		// Centre of the area above the bottom pane, one third of the way down.
		int viewport_centre_y = round( ( height - ui_elements.pane_height ) / 3 );

		int box_size = 175;
		int box_corner_radius = 25;
		int segment_count = 8;
		// 175 / 3 is integer division, 58, so the dots are 58 pixels wide.
		int segment_size = round( box_size / 3 );
		float segment_alpha = 0F;
		// 360 / 8 is 45 degrees between dots.
		float segment_degrees = 360 / segment_count;
		// The angle advances one degree every 2 ms, so one full sweep takes 720 ms.
		int base_angle = ( millis() / 2 ) % 360;
		
		rectMode( CENTER );
		fill( 0F, 0F, 0F, 150F );
		stroke( ui.colour_get_by_name( "janedoe" ) );

		pushMatrix();
			translate( viewport_centre_x, viewport_centre_y );
			rect( 0, 0, box_size, box_size, box_corner_radius );
			
			for( int i = 0; i < segment_count; i++ ) {
				// Each dot's alpha follows a sine offset by its position, mapped to 0 to 120, so
				// the bright spot travels around the ring.
				segment_alpha = map( sin( radians( base_angle - segment_degrees * i ) ), -1F, 1F, 0F, 120F );
				pushMatrix();
					rotate( radians( segment_degrees ) * i );
					// Dots sit 43.75 pixels from the centre, a quarter of the box size.
					translate( box_size * -0.25f, 0 );
					noStroke();
					fill( 255F, 102F, 0F, segment_alpha );
					ellipse(0, 0, segment_size, segment_size);
				popMatrix();
			}

			fill( 255 );
			textAlign( CENTER );
			textSize( box_corner_radius );
			text( "Thinking...", 0, box_corner_radius * .33f );
		popMatrix();
	}
}



/*--------------------------------------------------------------------------------

		UI ELEMENTS

			ControlP5 controls, layout dimensions and layer grid positions

--------------------------------------------------------------------------------*/
		



public class UiElements {

	/*--------------------------------------------------------------------------------
	 ControlP5 controls and objects
	 --------------------------------------------------------------------------------*/
	ControlP5  controls;
	/**
	 * Off-screen canvas the size of the window at init.
	 */
	PGraphics controls_image;
	CheckBox checkboxes_main;
	CheckBox checkboxes_preview;
	ScrollableList dropdownlist_client_select;
	ScrollableList dropdownlist_layer_select;
	ScrollableList dropdownlist_layergroup_select;
	ScrollableList dropdownlist_layergroup_type;
	ScrollableList dropdownlist_preset_recall;
	ScrollableList dropdownlist_preset_edit;
	ScrollableList dropdownlist_project_mode;
	
	
	
	/*--------------------------------------------------------------------------------
	 UI LAYOUT
	 --------------------------------------------------------------------------------*/

	/* user interface elements */
	int 			pane_height_default = 50; 					// default height of ControlP5 UI pane
	/**
	 * Recomputed by calculate_ui_pane_height to at least 22% of the window height.
	 */
	int 			pane_height = pane_height_default;			// height of ControlP5 UI pane
	/**
	 * y of the pane top, the window height minus pane_height.
	 */
	int 			pane_origin;								// y coordinate of UI pane
	int 			centre_pane_width;							// width of central pane

	/**
	 * y of the top of the layer grids and centre controls, 80 before scaling.
	 */
	int 			control_origin_y = 40 * 2;						// starting height for control row
	int 			data_overlay_height = 20 + 8;					// height of message overlay
	int 			grid_pane_width;

	/* intra-control layout */
	final int 		ALIGN_LEFT = 0;
	final int 		ALIGN_CENTRE = 1;
	final int 		ALIGN_RIGHT = 2;
	/**
	 * Per grid: left edge, centre and right edge of the grid within its pane.
	 */
	int[][] 		grid_pane_alignments;
	int[] 			grid_controls_dimensions = new int[ 2 ];

	/* UI elements: tab panels */

	int 			tab_count;
	int[] 			tab_dimensions = new int [ 2 ];
	int 			tab_caption_margin_left = 12;
	/**
	 * tab_count is still 0 when this initialiser runs, so the array is empty; the constructor
	 * rebuilds it with one row per tab.
	 */
	int[][] 		divider_positions = new int[ tab_count ][ 0 ];			// set per tab in constructor

	/**
	 * The first column is the ControlP5 tab name ("default" is ControlP5's built-in tab); the
	 * second is the caption. The row index is also the tab id.
	 */
	String[][] 		tab_name_labels = { 													// each entry is name and label
											{ "default", "Conditional Layer Utility" }, 
											{ "group_network", "Network" },
											{ "group_layergroups", "Layers and Groups" },
											{ "group_presets", "Presets" },
											{ "group_help", "Settings" }
					};

	int 			tab_height_default = 25;

	/* UI elements: controls on main window  */
	int 			control_width_default = 20;
	int 			control_height_default = 20;
	int 			control_height = 20;
	int 			control_grid_width_default;
	int 			control_grid_height_default = 40;
	int 			toggle_width_default = 18;

	int 			label_offset_x_default = 10;
	int 			label_offset_y_default = -22;

	/* UI elements: layer grids */
	String			layer_grid_button_name_stem = "grid";
	PVector[]		layer_grid_origins;
	PVector[]		layer_grid_positions;
	int 			layer_grid_button_size = 40;
	int 			layer_grid_button_spacing = 30;
	int				layer_grid_column_count = 6;
	/**
	 * 30 / 6 gives 5 rows.
	 */
	int				layer_grid_row_count = floor( project.layer_count / layer_grid_column_count );					// layer count / column count

	/**
	 * Used in button names such as "grid_prev_3". Both names are four characters, which
	 * get_grid_name_from_control relies on.
	 */
	String[]		layer_grid_names = { 
										"prev", 
										"main" 
																				};
	/**
	 * Layers fill a row left to right before moving down.
	 */
	Boolean			layer_grid_layout_order_rows_first = true;

	/* UI grid */

	int[] 			grid_origin = new int[ 2 ];
	/**
	 * 64 columns: at 1280 wide each is 20 pixels.
	 */
	int 			grid_columns = 64;
	int 			grid_rows = 3;
	int[] 			grid_column_positions = new int[ grid_columns ];
	int[] 			grid_row_positions = new int[ grid_rows ];
	float 			grid_row_height;

    int				colourpicker_size = 300;


	/* ControlP5-related UI aspects */
	ControlFont		ui_font_tabs;

	/**
	 * Runs as a field initialiser before setup. The grid origins set here are replaced by
	 * calculate_grid_control_origins in init.
	 */
	UiElements() {
		grid_pane_alignments = new int [ layer_grid_names.length ][ 3 ];

		tab_count = tab_name_labels.length;
		divider_positions = new int[ tab_count ][ 0 ];

		ui_font_tabs = new ControlFont( font_display_ui, tab_height_default / 2 );

		layer_grid_origins = new PVector[ layer_grid_names.length ];
		// Placeholder origin, replaced once the pane positions are known.
		layer_grid_origins[ 0 ] = new PVector( 70, control_origin_y );
		layer_grid_origins[ 1 ] = new PVector( 810, control_origin_y );
		layer_grid_positions = new PVector[ project.layer_count ];
	}

	/**
	 * Builds the ControlP5 instance and computes the layout before setup_ui_elements creates
	 * controls.
	 */
	public void init() {

		controls = new ControlP5( app );
		// Created at the window size at init time.
		controls_image = app.createGraphics( width, height, JAVA2D );

		/* default centre pane width */
		centre_pane_width = 200;
		// pane_origin must be set before calculate_control_layout_grid uses it, and tab_dimensions
		// must be set first too.
		calculate_ui_pane_height();
		calculate_tab_dimensions();
		calculate_layer_grid_positions();
		calculate_control_layout_grid();
		// grid_controls_dimensions feeds calculate_grid_pane_positions, whose alignments feed
		// calculate_grid_control_origins, so these three must stay in this order.
		calculate_grid_control_dimensions();
		calculate_grid_pane_positions();
		calculate_grid_control_origins();


	}




	/**
	 * Unscaled offset of each layer's button from its grid origin, used for both grids.
	 */
	public void calculate_layer_grid_positions() {


		// initialise to default columns first layout
		int[] checkbox_layout_order = new int[2]; checkbox_layout_order[ 0 ] = 0; checkbox_layout_order[ 1 ] = 1;
		int checkbox_layout_dimension = layer_grid_column_count;

		if( layer_grid_layout_order_rows_first ) { checkbox_layout_order[ 0 ] = 1; checkbox_layout_order[ 1 ] = 0; }

		// 40 plus 30 = 70 pixels between button corners.
		int checkbox_offset = layer_grid_button_size + layer_grid_button_spacing;

		PVector grid_position = new PVector( 0, 0 );

		for( int i = 0; i < project.layer_count; i++ ) {
			// For id 13, column 13 % 6 = 1 and row 2, giving (70, 140).
			grid_position.x = i % checkbox_layout_dimension * checkbox_offset;
			grid_position.y = (floor( i / checkbox_layout_dimension ) * checkbox_offset );
			layer_grid_positions[ i ] = new PVector( grid_position.x, grid_position.y );
		}


	}



        /**
         * Splits the width into 64 column positions and places three rows below the pane top. At
         * 1280 by 720 the pane starts at 562, so the rows fall at 602, 642 and 682.
         */
        public void calculate_control_layout_grid() {
            // width / grid_columns is integer division: 1300 gives 20.
            float column_width = width / grid_columns;
            for (int i=0; i<grid_columns; i++) {
                grid_column_positions[i] = round(i * column_width);
            }

            // UI pane originates from bottom of window, but origin is specified from its top corners
            float tab_height_difference = tab_dimensions[1] - tab_height_default;

            grid_origin[0] = 0; // align left edge with left edge of window
            // Taller tabs push the grid down by the extra tab height.
            grid_origin[1] = round(pane_origin + tab_height_difference);

            // 40 pixels per row at scale 1.
            grid_row_height = round(control_grid_height_default * ui.window_scale);
            for (int i=0; i<grid_rows; i++) {
                grid_row_positions[i] = grid_origin[1] + round(grid_row_height * (i+1));
            }
        }

        /**
         * 6 columns by 70 gives 420 wide, and 5 rows by 70 gives 350 tall.
         */
        public void calculate_grid_control_dimensions() {
            grid_controls_dimensions[0] = ((layer_grid_button_size + layer_grid_button_spacing)
                                                * layer_grid_column_count);
            grid_controls_dimensions[1] = ((layer_grid_button_size + layer_grid_button_spacing)
                                                * layer_grid_row_count);
 
        }


        /**
         * At 1280 wide the preview centre is 270, so its origin x is 270 − 210 + 15 = 75; the main
         * centre 1010 gives 815. Both grids start at y 75.
         */
        public void calculate_grid_control_origins() {
            layer_grid_origins[0].x = (grid_pane_alignments[0][1] - (grid_controls_dimensions[0] / 2)
                                       + (layer_grid_button_spacing / 2)); // top-left x
            // Five pixels above control_origin_y.
            layer_grid_origins[0].y = control_origin_y-5; // top-left y
 
            layer_grid_origins[1].x = (grid_pane_alignments[1][1] - (grid_controls_dimensions[0] / 2)
                                       + (layer_grid_button_spacing / 2)); // top-left x
            layer_grid_origins[1].y = control_origin_y-5; // same top-left y
        }

        /**
         * Each grid pane is half of the width left after the 200-pixel centre pane.
         */
        public void calculate_grid_pane_positions() {
            // (1280 − 200) / 2 = 540.
            grid_pane_width = (width - centre_pane_width) / 2;

            int grid_pane_width_half = (grid_controls_dimensions[0] / 2);

            // left-hand (preview) grid pane
            int centre_alignment = (ui_elements.grid_pane_width / 2); // precompute offset
            grid_pane_alignments[0][0] = centre_alignment - grid_pane_width_half;
            grid_pane_alignments[0][1] = centre_alignment;
            grid_pane_alignments[0][2] = centre_alignment + grid_pane_width_half;
            
            // right-hand (main) grid pane
            centre_alignment = width - (ui_elements.grid_pane_width / 2);
            // Mirrors the left pane: at 1280 wide the main grid spans 800 to 1220 around centre
            // 1010.
            grid_pane_alignments[1][0] = centre_alignment - grid_pane_width_half;
            grid_pane_alignments[1][1] = centre_alignment;
            grid_pane_alignments[1][2] = centre_alignment + grid_pane_width_half;
        }

        /**
         * The pane is at least 50 pixels tall, or 22% of the height: 720 gives floor(158.4) = 158.
         */
        public void calculate_ui_pane_height() {
            pane_height = max((pane_height_default), floor(height * 0.22F)); // pane takes up at least 22% of window height
            pane_origin = height - pane_height;  // y coordinate of pane top
        }

        /**
         * Width is the window split evenly among the tabs: (1280 − 5) / 5 = 255.
         */
        public void calculate_tab_dimensions() {
            tab_dimensions[0] = floor((width - tab_count) / tab_count); // tab width
            tab_dimensions[1] = round(tab_height_default * ui.window_scale); // tab height

            // Tab captions use half the tab height as font size.
            ui_font_tabs = new ControlFont(font_display_ui, tab_dimensions[1] / 2);
        }

        /**
         * Applies the tab size and font to every tab by name.
         */
        public void resize_tabs() {
            for (int i=0; i<tab_name_labels.length; i++) {
                controls.getTab(tab_name_labels[i][0]).setWidth(tab_dimensions[0]).setHeight(tab_dimensions[1]);
                controls.getTab(tab_name_labels[i][0]).getCaptionLabel().setFont(ui_font_tabs);
            }
        }

        /**
         * Shows or hides all of a grid's buttons and its binary/integer label.
         */
        public void display_layer_grid_controls(int grid_id, Boolean display_grid) {
            debug_output("display_layer_grid_controls for grid " + grid_id + ": " + display_grid);
            String control_name = "";

            for (int layer_id=0; layer_id<project.layer_count; layer_id++) {
                 control_name = layer_grid_button_name_stem + "_" 
                                + layer_grid_names[grid_id] + "_" + str(layer_id);
                ui_elements.controls.get(Bang.class, control_name).setVisible(display_grid);
            }
            String grid_label_name = "label_data_" + layer_grid_names[grid_id];
            controls.get(Textlabel.class, grid_label_name).setVisible(display_grid);
        }

        /**
         * Locks or unlocks all of a grid's buttons; locked buttons ignore clicks.
         */
        public void enable_layer_grid_controls(int grid_id, Boolean grid_enabled) {
            debug_output("enable_layer_grid_controls for grid " + grid_id + ": " + grid_enabled);
            String control_name = "";

            for (int layer_id=0; layer_id<project.layer_count; layer_id++) {
                 
                control_name = layer_grid_button_name_stem + "_" 
                                + layer_grid_names[grid_id] + "_" + str(layer_id);
                // Names follow the "grid_<name>_<id>" pattern used when the buttons were created.
                ui_elements.controls.get(Bang.class, control_name).setLock(!grid_enabled);
            }
        }

        // Preset recall, preset capture and layer-wide enable/disable controls
        public void enable_layer_controls(Boolean controls_enabled) {
            debug_output("enable_layer_controls: " + controls_enabled);
            dropdownlist_preset_recall.setVisible(controls_enabled).setLock(!controls_enabled);
            controls.get(Button.class, "button_preset_capture_grid").setVisible(controls_enabled).setLock(!controls_enabled);
            controls.get(Button.class, "button_layer_all_enable").setVisible(controls_enabled).setLock(!controls_enabled);
            controls.get(Button.class, "button_layer_all_disable").setVisible(controls_enabled).setLock(!controls_enabled);
        }

        /**
         * TAKE and the copy button are locked together: both are only usable in preview mode.
         */
        public void enable_take_button(Boolean take_enabled) {
            controls.get(Button.class, "button_take").setLock(!take_enabled);
            controls.get(Button.class, "button_copy_main_to_preview").setLock(!take_enabled);
        }

        /**
         * Drops the first character and parses the rest: "c12" gives 12.
         */
        public int get_checkbox_id_from_name(String control_name) {
            return Integer.valueOf(control_name.substring(1));
        }

        /**
         * Returns [ip, port, name], trimmed and without quotes, or three empty strings before
         * ui.ready.
         */
        public String[] get_client_connection_values() {

            String[] ui_values = {"", "", ""};

            if (ui.ready) {
                ui_values[0] = sanitize_string(controls.get(Textfield.class, "textfield_client_ip").getText());
                ui_values[1] = sanitize_string(controls.get(Textfield.class, "textfield_client_port").getText());
                ui_values[2] = sanitize_string(controls.get(Textfield.class, "textfield_client_name").getText());
            }

            return ui_values;
        }

        /**
         * Column width times a count: at 20 pixels per column, 2.5 gives 50.
         */
        public int get_grid_width(float grid_cell_count) {
            return round(grid_column_positions[1] * grid_cell_count);
        }

        /**
         * Returns (0, 0) for an id outside the two grids.
         */
        public int[] get_layer_grid_origin_coordinates(int grid_id) {
            int[] grid_coordinates = new int[2]; // returns a new coordinate pair
            if ( (grid_id >= 0) && (grid_id < layer_grid_names.length) ) {
                grid_coordinates[0] = round( layer_grid_origins[grid_id].x );
                grid_coordinates[1] = round( layer_grid_origins[grid_id].y );
            }
            return grid_coordinates;
        }

        public int get_ui_pane_origin() {
            return pane_origin;
        }

        /**
         * True when the mouse is at or below the pane top.
         */
        public boolean mouse_within_ui_pane() {
            if (mouseY >= pane_origin) {
                return true;
            } else {
                return false;
            }
        }

		/**
		 * set positions and alignment of all ui elements
		 */
		public void move_controls() {
			// Places and sizes every control for the current window scale. The preset and
			// all-on/off controls go under whichever grid get_current_grid_id names, so they move
			// between panes when the mode changes.
			ControlFont ui_font = new ControlFont(font_display_ui, round(12 * ui.window_scale));
			ControlFont ui_font_title = new ControlFont(font_display_ui_title, round(18 * ui.window_scale));
			
			// The row from this call indexes grid_pane_alignments below.
			int current_grid_id = project.get_current_grid_id();
			
			int control_alignment_offset_l = - round((grid_controls_dimensions[0] / 2));
			int control_alignment_offset_r = round(layer_grid_button_spacing / 2);
			
			// 590 scaled sits inside the 540 to 740 centre strip.
			int centre_alignment = ui.get_scaled_size(590);
			
			// tab headings
			int title_position_y = ui.get_scaled_size(control_origin_y - 60);
			
			int current_tab_id = 0;
			
			int grid_width = round(grid_column_positions[1]);
			int grid_height = round(grid_row_height);
			
			int control_vpos = 0;
			int control_height = ui.get_scaled_size(22);
			int dropdown_width = ui.get_scaled_size(100);
			int dropdown_width_wide = ui.get_scaled_size(80);
			
			int dropdown_width_narrow = ui.get_scaled_size(60);
			int dropdown_width_dbl = ui.get_scaled_size(120);
			
			int button_width = 0;
			int button_height = ui.get_scaled_size(30);
			
			int label_position_x = 0;
			int label_position_y = -2 * control_height;
			
			int textarea_position_top = ui.get_scaled_size(-22);
			int textarea_position_left = ui.get_scaled_size(-6);
			
			// The tab bar is moved to the pane top.
			controls.getWindow().setPositionOfTabs(0, pane_origin);
			resize_tabs();
			
			String control_name = "";
			int layer_grid_control_size = ui.get_scaled_size(layer_grid_button_size);
			
			PVector layer_grid_position = new PVector();
			
			// Each button is placed at its grid origin plus its layer offset, scaled: at scale 1,
			// main grid id 7 sits at (815 + 70, 75 + 70) = (885, 145).
			for (int layer_id = 0; layer_id < project.layer_count; layer_id++) {
				
				// one button per grid for each layer
				for (int grid_index = 0; grid_index < layer_grid_names.length; grid_index++ ) {
					control_name = layer_grid_button_name_stem + "_" + layer_grid_names[grid_index] + "_" + str(layer_id);
					
					// The origin and offset are added before scaling, so the whole grid scales
					// together.
					layer_grid_position.x = ui.get_scaled_size(layer_grid_origins[grid_index].x + layer_grid_positions[layer_id].x);
					layer_grid_position.y = ui.get_scaled_size(layer_grid_origins[grid_index].y + layer_grid_positions[layer_id].y);
					
					controls.get(Bang.class, control_name).setSize(layer_grid_control_size, layer_grid_control_size).setPosition(layer_grid_position.x, layer_grid_position.y);
				}
			}
			
			controls.get(Textlabel.class, "label_header_preview").setPosition(ui.get_scaled_size(225), title_position_y).setFont(ui_font_title);
			controls.get(Textlabel.class, "label_header_program").setPosition(ui.get_scaled_size(960), title_position_y).setFont(ui_font_title);
			controls.get(Textlabel.class, "label_header_network").setPosition(centre_alignment, title_position_y).setFont(ui_font_title);
			
			controls.get(Textlabel.class, "label_controls_network_receive").setPosition(centre_alignment + ui.get_scaled_size(10), ui.get_scaled_size(control_origin_y - 10)).setFont(ui_font);
			controls.get(Textlabel.class, "label_controls_network_send").setPosition(centre_alignment + ui.get_scaled_size(16), ui.get_scaled_size(control_origin_y + 60)).setFont(ui_font);
			
			controls.get(Button.class, "button_server_udp_status").setPosition(centre_alignment - get_grid_width(0.5F), ui.get_scaled_size(control_origin_y + 20)).setSize(get_grid_width(2.5F), button_height).setFont(ui_font);
			controls.get(Button.class, "button_server_osc_status").setPosition(centre_alignment + get_grid_width(3), ui.get_scaled_size(control_origin_y + 20)).setSize(get_grid_width(2.5F), button_height).setFont(ui_font);
			
			// Centred: half the 120-pixel width to the left of the window centre.
			controls.get(Button.class, "button_app_broadcast_status").setPosition(width / 2 - dropdown_width_dbl / 2, ui.get_scaled_size(control_origin_y + 90)).setSize(dropdown_width_dbl, button_height).setFont(ui_font);
			
			// The list height is six columns wide, which sets the room for open items.
			dropdownlist_project_mode.setPosition(centre_alignment - get_grid_width(1.5F), ui.get_scaled_size(control_origin_y + 300)).setWidth(ui.get_scaled_size(160)).setHeight(get_grid_width(6)).setBarHeight(button_height).setItemHeight(control_height).setFont(ui_font).setLock(false);
			
			controls.get(Button.class, "button_take").setPosition(width / 2 - dropdown_width_dbl / 2, ui.get_scaled_size(control_origin_y + 370)).setSize(dropdown_width_dbl, ui.get_scaled_size(70)).setFont(ui_font_title);
			controls.get(Button.class, "button_copy_main_to_preview").setPosition(width / 2 - dropdown_width_dbl / 2, ui.get_scaled_size(control_origin_y + 180)).setSize(dropdown_width_dbl, button_height).setFont(ui_font);
			
			// set up the bottom panel controls
			control_vpos = ui.get_scaled_size(control_origin_y + 355);
			controls.get(Textlabel.class, "label_data_prev").setPosition(ui.get_scaled_size(grid_pane_alignments[0][0] + 10), control_vpos).setFont(ui_font);
			controls.get(Textlabel.class, "label_data_main").setPosition(ui.get_scaled_size(grid_pane_alignments[1][0] + 10), control_vpos).setFont(ui_font);
			
			control_vpos = ui.get_scaled_size(control_origin_y + 390);
			
			// Follows the current grid: under preview in preview and edit modes, under main
			// otherwise.
			dropdownlist_preset_recall.setPosition(ui.get_scaled_size(grid_pane_alignments[current_grid_id][0]), control_vpos).setWidth(ui.get_scaled_size(160)).setHeight(get_grid_width(6)).setBarHeight(button_height).setItemHeight(control_height).setFont(ui_font).setLock(false);
			controls.get(Button.class, "button_preset_capture_grid").setPosition(ui.get_scaled_size(grid_pane_alignments[current_grid_id][0] + 170), control_vpos).setSize(dropdown_width_wide, button_height).setFont(ui_font);
			
			button_width = ui.get_scaled_size(70);
			// Right-aligned to the grid's right edge.
			controls.get(Button.class, "button_layer_all_enable").setPosition(ui.get_scaled_size(grid_pane_alignments[current_grid_id][2]) - button_width, control_vpos).setSize(button_width, button_height).setFont(ui_font);
			controls.get(Button.class, "button_layer_all_disable").setPosition(ui.get_scaled_size(grid_pane_alignments[current_grid_id][2]-150), control_vpos).setSize(button_width, button_height).setFont(ui_font);
			
			
			// *** HOMEPAGE TAB ***
			current_tab_id = 0;
			// Each tab's dividers are rebuilt on every layout, so repeated calls do not accumulate
			// entries.
			divider_positions[current_tab_id] = new int[0]; // reset dividers
			
			controls.get(Textlabel.class, "label_app_version").setPosition(grid_width / 2, grid_row_positions[2]).setFont(ui_font);
			divider_positions[current_tab_id] = append(divider_positions[current_tab_id], grid_column_positions[14]);
			
			controls.get(Textlabel.class, "label_app_about").setPosition(grid_column_positions[15], grid_row_positions[0]).setFont(ui_font);
			controls.get(Button.class, "button_author").setPosition(grid_column_positions[15], grid_row_positions[2]).setSize(dropdown_width, round(button_height * 0.75F)).setFont(ui_font);
			divider_positions[current_tab_id] = append(divider_positions[current_tab_id], grid_column_positions[28]);
			
			controls.get(Textarea.class, "textarea_licence").setPosition(grid_column_positions[29], grid_row_positions[0]).setSize(get_grid_width(22), control_height * 5).setFont(ui_font).setLineHeight(ui.get_scaled_size(16));
			divider_positions[current_tab_id] = append(divider_positions[current_tab_id], grid_column_positions[51]);
			
			controls.get(Textlabel.class, "label_project_save").setPosition(grid_column_positions[53], grid_row_positions[0]).setFont(ui_font);
			controls.get(Button.class, "button_project_load").setPosition(grid_column_positions[53], grid_row_positions[2]).setSize(dropdown_width_wide, control_height).setFont(ui_font);
			
			controls.get(Button.class, "button_project_save").setPosition(grid_column_positions[58], grid_row_positions[2]).setSize(dropdown_width_wide, control_height).setFont(ui_font);
			
			controls.get(Textfield.class, "textfield_project_filename").setPosition(grid_column_positions[53], grid_row_positions[1]).setSize(get_grid_width(9), control_height).setFont(ui_font);
			controls.get(Textfield.class, "textfield_project_filename").getCaptionLabel().getStyle().marginLeft = label_position_x;
			controls.get(Textfield.class, "textfield_project_filename").getCaptionLabel().getStyle().marginTop = label_position_y;
			
			
			// *** NETWORK TAB ***
			current_tab_id = 1;
			divider_positions[current_tab_id] = new int[0]; // reset dividers
			
			controls.get(Textlabel.class, "label_server_reception").setPosition(grid_column_positions[2], grid_row_positions[0]).setFont(ui_font);
			
			
			controls.get(Textfield.class, "textfield_server_port_udp").setPosition(grid_column_positions[2], grid_row_positions[2]).setSize(get_grid_width(3), control_height).setFont(ui_font);
			controls.get(Textfield.class, "textfield_server_port_udp").getCaptionLabel().getStyle().marginLeft = label_position_x;
			controls.get(Textfield.class, "textfield_server_port_udp").getCaptionLabel().getStyle().marginTop = label_position_y;
			
			controls.get(Button.class, "button_server_udp_toggle").setPosition(grid_column_positions[2], grid_row_positions[1]).setSize(get_grid_width(3), control_height).setFont(ui_font);
			
			controls.get(Textfield.class, "textfield_server_port_osc").setPosition(grid_column_positions[6], grid_row_positions[2]).setSize(get_grid_width(3), control_height).setFont(ui_font);
			controls.get(Textfield.class, "textfield_server_port_osc").getCaptionLabel().getStyle().marginLeft = label_position_x;
			controls.get(Textfield.class, "textfield_server_port_osc").getCaptionLabel().getStyle().marginTop = label_position_y;
			
			controls.get(Button.class, "button_server_osc_toggle").setPosition(grid_column_positions[6], grid_row_positions[1]).setSize(get_grid_width(3), control_height).setFont(ui_font);
			divider_positions[current_tab_id] = append(divider_positions[current_tab_id], grid_column_positions[11]);
			
			
			// NETWORK SENDING PANE
			controls.get(Textlabel.class, "label_server_sending").setPosition(grid_column_positions[13], grid_row_positions[0]).setFont(ui_font);
			controls.get(Button.class, "button_app_broadcast_toggle").setPosition(grid_column_positions[13], grid_row_positions[1]).setSize(get_grid_width(3), control_height).setFont(ui_font);
			controls.get(Textlabel.class, "label_client_count").setPosition(grid_column_positions[13], grid_row_positions[2]).setFont(ui_font);
			divider_positions[current_tab_id] = append(divider_positions[current_tab_id], grid_column_positions[20]);
			
			dropdownlist_client_select.setPosition(grid_column_positions[22], grid_row_positions[0]).setWidth(get_grid_width(10)).setHeight(get_grid_width(6)).setBarHeight(control_height).setItemHeight(control_height).setFont(ui_font).setLock(false);
			
			
			controls.get(Textfield.class, "textfield_client_ip").setPosition(grid_column_positions[22], grid_row_positions[1]).setSize(get_grid_width(6), control_height).setFont(ui_font);
			controls.get(Textfield.class, "textfield_client_ip").getCaptionLabel().getStyle().marginLeft = label_position_x;
			controls.get(Textfield.class, "textfield_client_ip").getCaptionLabel().getStyle().marginTop = label_position_y;
			
			controls.get(Textfield.class, "textfield_client_port").setPosition(grid_column_positions[29], grid_row_positions[1]).setSize(get_grid_width(3), control_height).setFont(ui_font);
			controls.get(Textfield.class, "textfield_client_port").getCaptionLabel().getStyle().marginLeft = label_position_x;
			controls.get(Textfield.class, "textfield_client_port").getCaptionLabel().getStyle().marginTop = label_position_y;
			
			controls.get(Textfield.class, "textfield_client_name").setPosition(grid_column_positions[33], grid_row_positions[1]).setSize(get_grid_width(10), control_height).setFont(ui_font);
			controls.get(Textfield.class, "textfield_client_name").getCaptionLabel().getStyle().marginLeft = label_position_x;
			controls.get(Textfield.class, "textfield_client_name").getCaptionLabel().getStyle().marginTop = label_position_y;
			
			controls.get(Button.class, "button_client_add").setPosition(grid_column_positions[44], grid_row_positions[1]).setSize(dropdown_width_narrow, control_height).setFont(ui_font);
			controls.get(Button.class, "button_client_delete").setPosition(grid_column_positions[48], grid_row_positions[1]).setSize(dropdown_width_narrow, control_height).setFont(ui_font);
			
			controls.get(Button.class, "button_client_textfields_clear").setPosition(grid_column_positions[22], grid_row_positions[2]).setSize(get_grid_width(6), control_height).setFont(ui_font);
			controls.get(Button.class, "button_client_port_display").setPosition(grid_column_positions[29], grid_row_positions[2]).setSize(dropdown_width_narrow, control_height).setFont(ui_font);
			
			controls.get(Button.class, "button_client_port_production").setPosition(grid_column_positions[33], grid_row_positions[2]).setSize(dropdown_width, control_height).setFont(ui_font);
			
			
			// *** LAYER TAB ***
			
			current_tab_id = 2;
			divider_positions[current_tab_id] = new int[0]; // reset dividers
			
			dropdownlist_layer_select.setPosition(grid_column_positions[2], grid_row_positions[0]).setWidth(get_grid_width(8)).setHeight(get_grid_width(6)).setBarHeight(ui.get_scaled_size(25)).setItemHeight(control_height).setFont(ui_font).setLock(false);
			
			controls.get(Textfield.class, "textfield_layer_name").setPosition(grid_column_positions[2], grid_row_positions[1]).setSize(get_grid_width(8), control_height).setFont(ui_font);
			controls.get(Textlabel.class, "label_layer_name_machine").setPosition(grid_column_positions[2], grid_row_positions[2]).setFont(ui_font);
			divider_positions[current_tab_id] = append(divider_positions[current_tab_id], grid_column_positions[12]);
			
			dropdownlist_layergroup_select.setPosition(grid_column_positions[14], grid_row_positions[0]).setWidth(get_grid_width(9)).setHeight(get_grid_width(6)).setBarHeight(control_height).setItemHeight(control_height).setFont(ui_font).setLock(false);
			
			controls.get(Button.class, "button_layergroup_add").setPosition(grid_column_positions[14], grid_row_positions[1]).setSize(dropdown_width, control_height).setFont(ui_font);
			controls.get(Button.class, "button_layergroup_delete").setPosition(grid_column_positions[20], grid_row_positions[1]).setSize(dropdown_width_narrow, control_height).setFont(ui_font);
			
			controls.get(Button.class, "button_layergroup_edit").setPosition(grid_column_positions[24], grid_row_positions[1]).setSize(dropdown_width, control_height).setFont(ui_font);
			controls.get(Textlabel.class, "label_layergroup_member_count").setPosition(grid_column_positions[24], grid_row_positions[2]).setFont(ui_font);
			
			controls.get(Textfield.class, "textfield_layergroup_name").setPosition(grid_column_positions[30], grid_row_positions[1]).setSize(get_grid_width(10), control_height).setFont(ui_font);
			controls.get(Textfield.class, "textfield_layergroup_name").getCaptionLabel().getStyle().marginLeft = label_position_x;
			controls.get(Textfield.class, "textfield_layergroup_name").getCaptionLabel().getStyle().marginTop = label_position_y;
			controls.get(Textlabel.class, "label_layergroup_name_machine").setPosition(grid_column_positions[30], grid_row_positions[2]).setFont(ui_font);
			
			dropdownlist_layergroup_type.setPosition(grid_column_positions[41], grid_row_positions[1]).setWidth(get_grid_width(10)).setHeight(get_grid_width(4)).setBarHeight(control_height).setItemHeight(control_height).setFont(ui_font).setLock(false);
			
			controls.get(Button.class, "button_layergroup_swatch").setPosition(grid_column_positions[55], grid_row_positions[1]).setSize(get_grid_width(1), control_height).setFont(ui_font);
			controls.get(Button.class, "button_layergroup_swatch").getCaptionLabel().getStyle().marginLeft = get_grid_width(2) * -1;
			
			// Centred horizontally, 10 pixels from the top.
			controls.get(ColorWheel.class, "colourwheel").setPosition(width / 2 - colourpicker_size / 2, 10);
			
			
			// *** PRESET TAB ***
			current_tab_id = 3;
			divider_positions[current_tab_id] = new int[0]; // reset dividers
			
			// PRESET EDIT PANE
			dropdownlist_preset_edit.setPosition(grid_column_positions[2], grid_row_positions[0]).setWidth(get_grid_width(10)).setHeight(get_grid_width(6)).setBarHeight(control_height).setItemHeight(control_height).setFont(ui_font).setLock(false);
			
			controls.get(Textfield.class, "textfield_preset_name").setPosition(grid_column_positions[13], grid_row_positions[1]).setSize(get_grid_width(10), control_height).setFont(ui_font);
			controls.get(Textfield.class, "textfield_preset_name").getCaptionLabel().getStyle().marginLeft = label_position_x;
			controls.get(Textfield.class, "textfield_preset_name").getCaptionLabel().getStyle().marginTop = label_position_y;
			controls.get(Textlabel.class, "label_preset_name_machine").setPosition(grid_column_positions[13], grid_row_positions[2]).setFont(ui_font);
			
			controls.get(Button.class, "button_preset_update").setPosition(grid_column_positions[24], grid_row_positions[1]).setSize(dropdown_width_narrow, control_height).setFont(ui_font);
			controls.get(Button.class, "button_preset_recall").setPosition(grid_column_positions[28], grid_row_positions[1]).setSize(dropdown_width_narrow, control_height).setFont(ui_font);
			controls.get(Button.class, "button_preset_delete").setPosition(grid_column_positions[32], grid_row_positions[1]).setSize(dropdown_width_narrow, control_height).setFont(ui_font);
			
			
			// *** PREFERENCES TAB ***
			current_tab_id = 4;
			divider_positions[current_tab_id] = new int[0]; // reset dividers
			
			// Places each toggle's caption to the right and level with the box.
			PVector toggle_label_offset = new PVector(control_height * 1.5F, control_height * -1);
			
			controls.get(Toggle.class, "toggle_pref_take_auto_switch").setPosition(grid_column_positions[1], grid_row_positions[0]).setSize(control_height, control_height).setFont(ui_font);
			controls.get(Toggle.class, "toggle_pref_take_auto_switch").getCaptionLabel().getStyle().marginLeft = round(toggle_label_offset.x);
			controls.get(Toggle.class, "toggle_pref_take_auto_switch").getCaptionLabel().getStyle().marginTop = round(toggle_label_offset.y);
			
			controls.get(Toggle.class, "toggle_pref_use_keyboard_shortcuts").setPosition(grid_column_positions[1], grid_row_positions[1]).setSize(control_height, control_height).setFont(ui_font);
			controls.get(Toggle.class, "toggle_pref_use_keyboard_shortcuts").getCaptionLabel().getStyle().marginLeft = round(toggle_label_offset.x);
			controls.get(Toggle.class, "toggle_pref_use_keyboard_shortcuts").getCaptionLabel().getStyle().marginTop = round(toggle_label_offset.y);
			
			controls.get(Toggle.class, "toggle_pref_force_all_layers_to_zero").setPosition(grid_column_positions[1], grid_row_positions[2]).setSize(control_height, control_height).setFont(ui_font);
			controls.get(Toggle.class, "toggle_pref_force_all_layers_to_zero").getCaptionLabel().getStyle().marginLeft = round(toggle_label_offset.x);
			controls.get(Toggle.class, "toggle_pref_force_all_layers_to_zero").getCaptionLabel().getStyle().marginTop = round(toggle_label_offset.y);
			
			divider_positions[current_tab_id] = append(divider_positions[current_tab_id], grid_column_positions[11]);
		}

    //////////
    // UPDATE FUNCTIONS FOR CP5 CONTROLS
    //////////

    // This creates the menu of client connections
    public void client_connections_menu_update() {
      // Rebuilds the client menu with broadcasting off so clearing and adding items do not call
      // menu_client_select. Item values are indexes, which equal client ids, and the caption shows
      // the selected client cut to 22 characters.
      if (ui.ready) {
        int client_count = project.client_connections.size();
        String menu_text = "";
        String client_name = "";
        String client_name_truncated = "";
        // Broadcasting is switched back on at the end of the method.
        dropdownlist_client_select.setBroadcast(false); // initialize the dropdown menu, start by clearing all of existing items
        dropdownlist_client_select.clear();
        dropdownlist_client_select.setOpen(false);

        if (client_count > 0) {
          for (int i = 0; i < client_count; i++) {
            AppClient client_connection = project.client_connections.get(i);

            client_name = client_connection.name;
            // Caption text is cut to 22 characters while the menu items keep the full name.
            client_name_truncated = client_name.substring(0, min(22, client_name.length()));
            menu_text = str(i + 1) + ": " + client_name;
            // Items are numbered from 1 for display and carry the zero-based index as value.
            dropdownlist_client_select.addItem(menu_text, i);

            if (project.current_connection != null) {
              if (client_connection.id == project.current_connection.id) {
                dropdownlist_client_select.setCaptionLabel(str(i + 1) + ": " + client_name_truncated);
              }
            }
          }

          if (client_count > 0) {
            dropdownlist_client_select.setLock(false);
          }
        }
        else {
          // An empty list is locked and shows the default caption.
          dropdownlist_client_select.setCaptionLabel("Client Connections").setLock(true);
        }

        dropdownlist_client_select.setBroadcast(true);

        Textlabel label_client_count = controls.get(Textlabel.class, "label_client_count");
        // For example, "3 Clients".
        label_client_count.setText(nf(client_count, 1, 0) + " Clients");
      }
    }

    // fills the client connection controls with the current connection's values
    public void client_connection_control_update_values() {
      // Fills the client fields from the selected client, or clears them when none is selected.
      if (ui.ready) {
        if (project.current_connection != null) {
          Textfield textfield_client_ip = controls.get(Textfield.class, "textfield_client_ip");
          textfield_client_ip.setText(project.current_connection.ip_address);

          Textfield textfield_client_port = controls.get(Textfield.class, "textfield_client_port");
          textfield_client_port.setText(Integer.toString(project.current_connection.port));

          Textfield textfield_client_name = controls.get(Textfield.class, "textfield_client_name");
          textfield_client_name.setText(project.current_connection.name);
        }
        else {
          client_connection_controls_clear();
        }
      }
    }

    // clears controls, when no client connection is selected
    public void client_connection_controls_clear() {
      // Empties all three client fields; the add button then has nothing valid to add.
      if (ui.ready) {
        Textfield textfield_client_ip = controls.get(Textfield.class, "textfield_client_ip");
        textfield_client_ip.setText("");

        Textfield textfield_client_port = controls.get(Textfield.class, "textfield_client_port");
        textfield_client_port.setText("");

        Textfield textfield_client_name = controls.get(Textfield.class, "textfield_client_name");
        textfield_client_name.setText("");
      }
    }

    // This updates the colour swatch buttons / controls
    public void colour_swatches_update() {
    }

    // This changes the state of the grid cells in the layer grids, according to the current project layer values
    // Layer grid cells are displayed on the screen as colour swatch buttons
    public void layer_control_values_update() {
      // Colours each button of both grids from its stored value: 1 shows the enabled colour and
      // any other value the disabled colour.
      String control_name = "";
      for (int layer_id = 0; layer_id < project.layer_count; layer_id++) {
        for (int control_grid = 0; control_grid < layer_grid_names.length; control_grid++) { // loops through all control grids
          control_name = layer_grid_button_name_stem + "_" + layer_grid_names[control_grid] + "_" + str(layer_id);

          // The grid index is also the layer_values row, so "prev" reads row 0 and "main" row 1.
          int status_colour = get_colour_from_status(project.layer_values[control_grid][layer_id], false);
          Bang bang_grid_value = controls.get(Bang.class, control_name);
          bang_grid_value.setColorForeground(status_colour);
        }
      }

      ui_elements.layer_text_values_update();
    }

    // This updates the lock states of the layer control buttons, to prevent layers from being assigned to two groups
    // A layer can only be assigned to one group at a time
    public void layer_control_group_lock_update() {
      // Only the preview grid's buttons are locked or unlocked here.
      String control_name = ""; // name of the cp5 control, for accessing it for updates/ display changes
      int layer_control_group_id = -1;
      Bang bang_grid;

      for (int layer_id = 0; layer_id < project.layer_count; layer_id++) {
        // Only the buttons of the first grid are locked or unlocked
        control_name = layer_grid_button_name_stem + "_" + layer_grid_names[0] + "_" + str(layer_id);

        // Outside edit mode every preview button is unlocked.
        if (project.operating_mode == project.MODE_EDIT) {
          // In edit mode a button stays usable only when its layer is ungrouped or belongs to the
          // group being edited.
          layer_control_group_id = project.layer_id_group_lookup[layer_id];
          if (layer_control_group_id == project.GROUP_UNDEFINED || layer_control_group_id == project.current_layergroup.id) { // only unlocks the button if it's unassigned to a layer group, or if it's assigned to the group being edited
            bang_grid = controls.get(Bang.class, control_name);
            bang_grid.setLock(false);
          } 
          else {
            bang_grid = controls.get(Bang.class, control_name);
            bang_grid.setLock(true);
          }
        }
        else {
          bang_grid = controls.get(Bang.class, control_name); // Otherwise, if not in edit layers mode, unlocks the button
          bang_grid.setLock(false);
        }
      }
    }

    // This updates the layer name textfields with the current layer's name
    public void layer_name_textfield_update() {
      // Shows the current layer's name and machine name, or a placeholder when there is none.
      if (ui.ready) {
        String layer_name = "- Layer Name -";
        String machine_name = "";

        // -1 means no layer selected; an unnamed layer keeps the placeholder.
        if (project.layer_id_current > -1 && project.layer_names[project.layer_id_current] != null) {
          layer_name = project.layer_names[project.layer_id_current];
          machine_name = sanitize_network_string(layer_name);
        }

        Textfield textfield_layer_name = controls.get(Textfield.class, "textfield_layer_name");
        textfield_layer_name.setText(layer_name);

        Textlabel label_layer_name_machine = controls.get(Textlabel.class, "label_layer_name_machine");
        label_layer_name_machine.setText(machine_name);
      }
    }

    // This displays text values for each grid of layer values
    public void layer_text_values_update() {
      // Shows each grid as binary and integer, for example the binary text followed by " -
      // INTEGER: 5".
      for (int grid_id = 0; grid_id < layer_grid_names.length; grid_id++) {
        String binary_string = project.layer_values_get_binary_string(grid_id);
        int binary_int_value = get_int_from_binary_string(binary_string);

        String display_text = binary_string;
        display_text += " - INTEGER: ";
        display_text += binary_int_value;
        String control_name = "label_data_" + layer_grid_names[grid_id];

        Textlabel layer_values_str_label = controls.get(Textlabel.class, control_name);
        layer_values_str_label.setText(display_text);
      }
    }
    
    // This updates UI elements that show the data for the current layer group
    public void layer_group_data_update() {
      // With a group selected, shows its name, member count, machine name and colour, and unlocks
      // its buttons; with none, shows placeholders and locks delete and edit.
      if (ui.ready) {
        if (project.current_layergroup != null) {
          Textfield textfield_layergroup_name = controls.get(Textfield.class, "textfield_layergroup_name");
          textfield_layergroup_name.setText(project.current_layergroup.name);

          Textlabel label_layergroup_member_count = controls.get(Textlabel.class, "label_layergroup_member_count");
          label_layergroup_member_count.setText(str(project.current_layergroup.get_member_count()) + " Members");

          Textlabel label_layergroup_name_machine = controls.get(Textlabel.class, "label_layergroup_name_machine");
          label_layergroup_name_machine.setText(project.current_layergroup.machine_name);

          // Delete and edit are only usable with a group selected.
          controls.get(Button.class, "button_layergroup_delete").setLock(false);

          controls.get(Button.class, "button_layergroup_swatch")
            .setColorBackground(project.current_layergroup.get_colour())
            .setColorActive(project.current_layergroup.get_colour());

          controls.get(Button.class, "button_layergroup_edit").setLock(false);

          dropdownlist_layergroup_type.setBroadcast(false).setValue(project.current_layergroup.type).setBroadcast(true); // shows the group's type without broadcasting the change
        } 
        else {
          Textfield textfield_layergroup_name = controls.get(Textfield.class, "textfield_layergroup_name");
          textfield_layergroup_name.setText("- Group Name -");

          Textlabel label_layergroup_member_count = controls.get(Textlabel.class, "label_layergroup_member_count");
          label_layergroup_member_count.setText("");

          Textlabel label_layergroup_name_machine = controls.get(Textlabel.class, "label_layergroup_name_machine");
          label_layergroup_name_machine.setText("");

          controls.get(Button.class, "button_layergroup_delete").setLock(true);

          controls.get(Button.class, "button_layergroup_edit").setLock(true);
        }
      }
    }

    // this updates the caption of the layer group edit button
    // the project mode menu is locked while the group editor is active
    public void layer_group_edit_controls_status_update() {
      // In edit mode the button reads "END EDITING" and the mode menu is locked, so the mode can
      // only be left through the edit button.
      if (ui.ready) {
        if (project.operating_mode == project.MODE_EDIT) {
          controls.get(Button.class, "button_layergroup_edit").setCaptionLabel("END EDITING");
          dropdownlist_project_mode.setLock(true);
        }
        else {
          controls.get(Button.class, "button_layergroup_edit").setCaptionLabel("EDIT LAYERS");
          dropdownlist_project_mode.setLock(false);
        }
      }
    }

    // This creates the menu of layer groups
    public void layer_group_menu_update() {
      // Rebuilds the group menu with broadcasting off. Group controls are unlocked when at least
      // one group exists and locked otherwise.
      if (ui.ready) {
        int group_count = project.layer_groups.size();
        String menu_text = "";
        String group_name = "";
        String group_name_truncated = "";

        dropdownlist_layergroup_select.setBroadcast(false); // initialize the dropdown menu, start by clearing all of existing items
        dropdownlist_layergroup_select.clear();
        dropdownlist_layergroup_select.setOpen(false);

        if (group_count > 0) {
          for (int i = 0; i < group_count; i++) {
            LayerGroup group = project.layer_groups.get(i);

            group_name = group.name;
            group_name_truncated = group_name.substring(0, min(22, group_name.length()));
            menu_text = str(i + 1) + ": " + group_name;
            dropdownlist_layergroup_select.addItem(menu_text, i);

            if (project.current_layergroup != null) {
              if (group.id == project.current_layergroup.id) {
                dropdownlist_layergroup_select.setCaptionLabel(str(i + 1) + ": " + group_name_truncated);
              }
            }
          }

          // A non-empty list unlocks selection, type, delete, edit and name.
          layer_group_controls_lock(false);
        }
        else {
          dropdownlist_layergroup_select.setCaptionLabel("Layer Groups");
          layer_group_controls_lock(true);
        }

        dropdownlist_layergroup_select.setBroadcast(true);
      }
    }

    // this locks or unlocks (if false is passed) group controls that require there to be at least one item in the group list
    public void layer_group_controls_lock(Boolean locked_status) {
      // These controls need a group to act on, so they lock together.
      dropdownlist_layergroup_select.setLock(locked_status);
      dropdownlist_layergroup_type.setLock(locked_status);
      controls.get(Button.class, "button_layergroup_delete").setLock(locked_status);
      controls.get(Button.class, "button_layergroup_edit").setLock(locked_status);
      controls.get(Textfield.class, "textfield_layergroup_name").setLock(locked_status);
    }

    // this updates the UDP and OSC server control buttons and the broadcast control buttons
    public void network_status_controls_update() {
      // Colours the UDP, OSC and broadcast buttons by state and labels them OFFLINE or ONLINE; the
      // broadcast status button shows BROADCASTING when on.
      if (ui.ready) {
        String[] status_text = {"OFFLINE", "ONLINE"};

        // UDP state comes from status_active, set by start, stop and status_toggle.
        Boolean server_status = project.app_server_udp.status_get();
        controls.get(Button.class, "button_server_udp_toggle")
          .setColorBackground(
            get_colour_from_boolean_status(server_status, false)
            ).setLabel(
              status_text[get_boolean_as_int(server_status)]
              );
        controls.get(Button.class, "button_server_udp_status")
          .setColorBackground(
            get_colour_from_boolean_status(server_status, false)
            );

        server_status = project.app_server_osc.status_get();
        controls.get(Button.class, "button_server_osc_toggle")
          .setColorBackground(
            get_colour_from_boolean_status(server_status, false)
            ).setLabel(
              status_text[get_boolean_as_int(server_status)]
              );
        controls.get(Button.class, "button_server_osc_status")
          .setColorBackground(
            get_colour_from_boolean_status(server_status, false)
            );

        server_status = project.app_broadcasting;
        controls.get(Button.class, "button_app_broadcast_toggle")
          .setColorBackground(
            get_colour_from_boolean_status(server_status, false)
            ).setLabel(
              status_text[get_boolean_as_int(server_status)]
              );
        // Changed only after the toggle button has been labelled, so just the status button shows
        // BROADCASTING.
        status_text[1] = "BROADCASTING";
        controls.get(Button.class, "button_app_broadcast_status")
          .setColorBackground(
            get_colour_from_boolean_status(server_status, false)
            ).setLabel(
              status_text[get_boolean_as_int(server_status)]
              );
      }
    }

    // This updates UI elements that show the data for the current preset
    public void preset_data_update() {
      // With a preset selected, shows its name and machine name and unlocks update, recall and
      // delete; with none, shows placeholders and locks them.
      if (ui.ready) {
        if (project.current_preset != null) {
          Textfield textfield_preset_name = controls.get(Textfield.class, "textfield_preset_name");
          textfield_preset_name.setText(project.current_preset.name);

          Textlabel label_preset_name_machine = controls.get(Textlabel.class, "label_preset_name_machine");
          label_preset_name_machine.setText(project.current_preset.machine_name);

          controls.get(Button.class, "button_preset_update").setLock(false);
          controls.get(Button.class, "button_preset_recall").setLock(false);
          controls.get(Button.class, "button_preset_delete").setLock(false);
        } 
        else {
          Textfield textfield_preset_name = controls.get(Textfield.class, "textfield_preset_name");
          textfield_preset_name.setText("- Preset Name -");

          Textlabel label_preset_name_machine = controls.get(Textlabel.class, "label_preset_name_machine");
          label_preset_name_machine.setText("");

          controls.get(Button.class, "button_preset_update").setLock(true);
          controls.get(Button.class, "button_preset_recall").setLock(true);
          controls.get(Button.class, "button_preset_delete").setLock(true);
        }
      }
    }

    // This updates both preset menus, one for preset recall and one for preset editing
    public void preset_menus_update() {
      // Rebuilds both preset menus from one loop, so their items and values always match; item
      // value i is the preset index.
      if (ui.ready) {
        int preset_count = project.layer_presets.size();
        String menu_text = "";
        String preset_name = "";
        String preset_name_truncated = "";

        // Broadcasting is off while the list is cleared and refilled, so no handler fires.
        dropdownlist_preset_recall.setBroadcast(false).clear().setOpen(false);
        dropdownlist_preset_edit.setBroadcast(false).clear().setOpen(false);

        if (preset_count > 0) {
          for (int i = 0; i < preset_count; i++) {
            LayerPreset layer_preset = project.layer_presets.get(i);

            preset_name = layer_preset.name;
            preset_name_truncated = preset_name.substring(0, min(22, preset_name.length()));
            menu_text = str(i + 1) + ": " + preset_name;
            dropdownlist_preset_recall.addItem(menu_text, i);
            dropdownlist_preset_edit.addItem(menu_text, i);

            // The caption names the current preset in both menus.
            if (project.current_preset != null && layer_preset.id == project.current_preset.id) {
              dropdownlist_preset_recall.setCaptionLabel(str(i + 1) + ": " + preset_name_truncated);
              dropdownlist_preset_edit.setCaptionLabel(str(i + 1) + ": " + preset_name_truncated);
            }
          }

          // Menus are unlocked as soon as there is a preset.
          if (preset_count > 0) {
            dropdownlist_preset_recall.setLock(false);
            dropdownlist_preset_edit.setLock(false);
          }
        }
        else {
          dropdownlist_preset_recall.setCaptionLabel("Preset Recall").setLock(true);
          dropdownlist_preset_edit.setCaptionLabel("Preset Edit").setLock(true);
        }

        dropdownlist_preset_recall.setBroadcast(true);
        dropdownlist_preset_edit.setBroadcast(true);
      }
    }

    // This updates the project's working filepath
    public void project_filepath_update() {
      if (ui.ready) {

      }
    }

    // Initializes the values of the preference toggle controls
    public void project_preference_toggle_controls_update() {
      // Sets each toggle with broadcasting off, so the toggle_pref_* handlers are not called back
      // with the same value.
      controls.get(Toggle.class, "toggle_pref_take_auto_switch")
      .setBroadcast(false).setValue(project.pref_take_auto_switch).setBroadcast(true);

      controls.get(Toggle.class, "toggle_pref_use_keyboard_shortcuts")
      .setBroadcast(false).setValue(project.pref_use_keyboard_shortcuts).setBroadcast(true);

      controls.get(Toggle.class, "toggle_pref_force_all_layers_to_zero")
      .setBroadcast(false).setValue(project.pref_force_all_layers_to_zero).setBroadcast(true);
    }
    
    public void project_summary_update() {
      if (ui.ready) {
      }
    }

    public void scale_slider_update() {
      if (ui.ready) {
      }
    }

    // This updates all cp5 controls. It particularly updates the menus, which have to be created and destroyed on the fly.
    public void update_all_controls() {
      if (ui.ready) {
        // In edit mode the preview data label is hidden.
        switch (project.operating_mode) {
        case 3: // layer group editing mode
          controls.get(Textlabel.class, "label_data_prev").setVisible(false);
          break;
        }

        // Menus and controls are refreshed together; move_controls runs last so every control is
        // placed after its content changes.
        client_connections_menu_update();
        layer_control_group_lock_update();
        layer_control_values_update();
        layer_name_textfield_update();
        layer_group_menu_update();
        layer_group_data_update();
        layer_group_edit_controls_status_update();
        network_status_controls_update();
        preset_menus_update();
        preset_data_update();
        // Positions depend on the mode, so layout is redone after every full update.
        move_controls();
      }
    }
}	// end class UiElements

  /**
   * Creates every control once. Control names match the handler methods that ControlP5 calls,
   * moveTo places each on a tab by name, and "global" controls appear on every tab. ui.ready is
   * set only at the end, then layout and values are applied.
   */
  public void setup_ui_elements()
  {
    //tabs
    ui_elements.controls.setAutoDraw(true);
    // 16 pixels scaled for the button numbers.
    ControlFont ui_font = new ControlFont(font_display_ui, round(ui.get_scaled_size(16)));

    for(int i=0; i<ui_elements.tab_name_labels.length; i++)
    {
      // Each tab's id is its row in tab_name_labels, which controlEvent passes to
      // set_active_tab_id.
      ui_elements.controls.addTab(ui_elements.tab_name_labels[i][0])
      .setLabel(ui_elements.tab_name_labels[i][1])
      .setId(i)
      .activateEvent(true)
      .setWidth(ui_elements.tab_dimensions[0])
      .setHeight(ui_elements.tab_dimensions[1]);

      // Caption margin of 12 pixels from the tab's left edge.
      ui_elements.controls.getTab(ui_elements.tab_name_labels[i][0]).getCaptionLabel()
      .getStyle().marginLeft = ui_elements.tab_caption_margin_left;
    }


    //add layer buttons
    String control_name = "";
    // One button per layer per grid: 30 layers times 2 grids gives 60 buttons.
    for(int layer_id=0; layer_id<project.layer_count; layer_id++)
    {
      for(int control_grid=0; control_grid < ui_elements.layer_grid_names.length; control_grid++)
      {
        control_name = ui_elements.layer_grid_button_name_stem + "_" + ui_elements.layer_grid_names[control_grid] + "_" + str(layer_id);
        
        // Named "grid_<grid>_<id>", with the zero-based id as control id and the one-based number
        // as label: "grid_main_4" shows "5". The buttons are global so they appear on every tab.
        ui_elements.controls.addBang(control_name)
          .setId(layer_id)
          .setTriggerEvent(2)
          .moveTo("global")
          .setLabel(str(get_number_from_id(layer_id)))
          .setFont(ui_font)
          .getCaptionLabel()
            .align(CENTER, CENTER);

      }
    }

    //GLOBAL
    ui_elements.controls.addTextlabel("label_header_preview", "PREVIEW", 0, 0).moveTo("global");
    // The headers over the two grids.
    ui_elements.controls.addTextlabel("label_header_program", "PROGRAM", 0, 0).moveTo("global");
    // Overwritten by layer_text_values_update with each grid's binary and integer value.
    ui_elements.controls.addTextlabel("label_data_prev", "BINARY:\nINTEGER:", 0, 0).moveTo("global");
    ui_elements.controls.addTextlabel("label_data_main", "BINARY:\nINTEGER:", 0, 0).moveTo("global");
    
    ui_elements.controls.addTextlabel("label_header_network", "NETWORK", 0, 0).moveTo("global");
    ui_elements.controls.addTextlabel("label_controls_network_receive", "LISTENING", 0, 0).moveTo("global");
    ui_elements.controls.addTextlabel("label_controls_network_send", "SENDING", 0, 0).moveTo("global");

    // The colour name requested here is not among the defaults, so colour_get_by_name gives the
    // accent colour.
    ui_elements.controls.addButton("button_take")
      .setColorBackground( ui.colour_get_by_name("alexdoe") )
      .setLabel("TAKE")
      .moveTo("global");

    ui_elements.controls.addButton("button_copy_main_to_preview")
      .setLabel("\u2190 COPY PROGRAM")
      .moveTo("global");


    ui_elements.controls.addButton("button_app_broadcast_toggle")
      .setLabel("OFFLINE")
      .moveTo("group_network");

    // Locked so it shows status only; network_status_controls_update colours and labels it.
    ui_elements.controls.addButton("button_app_broadcast_status")
      .setLabel("OFFLINE")
      .setLock(true)
      .moveTo("global");

    ui_elements.controls.addButton("button_layer_all_enable")
      .setLabel("ALL ON")
      .moveTo("global");

    ui_elements.controls.addButton("button_layer_all_disable")
      .setLabel("ALL OFF")
      .moveTo("global");

    ui_elements.controls.addButton("button_preset_capture_grid")
      .setCaptionLabel("PRESET +")
      .moveTo("global");

    //app info
    String version_text = app_title + " - version " + app_version;
    // Without moveTo these labels stay on the "default" tab.
    ui_elements.controls.addTextlabel("label_app_version", version_text, 0, 0);

    String about_blurb = app_title + " for Watchout\n\n";
    about_blurb += "\u00a9" + " copyright " + copyright_year_end + " Alex Doe \n\n";
    about_blurb += "Built with Processing";
    ui_elements.controls.addTextlabel("label_app_about", about_blurb, 0, 0);


    ui_elements.controls.addButton("button_author")
      .setColorBackground( ui.colour_get_by_name("alexdoe") )
      .setLabel("alexdoe.example");
    Textarea ui_textarea_licence = ui_elements.controls.addTextarea("textarea_licence");
    String licence_text = "Copyright (c) " + copyright_year_end + " Alex Doe\n" +
    "\n" +
    "Permission to use, copy, modify, and/or distribute this software for any purpose " +
    "with or without fee is hereby granted, provided that the above copyright notice " +
    "and this permission notice appear in all copies.\n" +
    "\n" +
    "THE SOFTWARE IS PROVIDED \"AS IS\" AND THE AUTHOR DISCLAIMS ALL WARRANTIES WITH " +
    "REGARD TO THIS SOFTWARE INCLUDING ALL IMPLIED WARRANTIES OF MERCHANTABILITY AND " +
    "FITNESS. IN NO EVENT SHALL THE AUTHOR BE LIABLE FOR ANY SPECIAL, DIRECT, " +
    "INDIRECT, OR CONSEQUENTIAL DAMAGES OR ANY DAMAGES WHATSOEVER RESULTING FROM LOSS " +
    "OF USE, DATA OR PROFITS, WHETHER IN AN ACTION OF CONTRACT, NEGLIGENCE OR OTHER " +
    "TORTIOUS ACTION, ARISING OUT OF OR IN CONNECTION WITH THE USE OR PERFORMANCE OF " +
    "THIS SOFTWARE.";
    ui_textarea_licence.setText(licence_text);


    //project data
    ui_elements.controls.addTextlabel("label_project_save", "Save/Load Project Settings", 0, 0);
    ui_elements.controls.addButton("button_project_load")
      .setLabel("LOAD")
      .setColorBackground( ui.colour_get_by_name("alexdoe") );
    ui_elements.controls.addButton("button_project_save")
      .setLabel("SAVE")
      .setColorBackground( ui.colour_get_by_name("alexdoe") );
    // setAutoClear(false) keeps the text after Enter, so the field shows the current value.
    ui_elements.controls.addTextfield("textfield_project_filename", 0, 0, 20, 20)
      .setText("")
      .setCaptionLabel("Project File Name:")
      .setAutoClear(false);


    //network
    ui_elements.controls.addTextlabel("label_server_reception", "MESSAGE RECEPTION", 0, 0).moveTo("group_network");
    ui_elements.controls.addTextlabel("label_server_sending", "BROADCASTING", 0, 0).moveTo("group_network");

    ui_elements.controls.addTextlabel("label_client_count", "0 Clients", 0, 0).moveTo("group_network");

    // Starts with the default UDP port; textfield_server_port_udp applies edits.
    ui_elements.controls.addTextfield("textfield_server_port_udp", 0, 0, 20, 20)
      .setText(str(project.app_port_udp))
      .setCaptionLabel("UDP Port:")
      .setAutoClear(false)
      .moveTo("group_network");
      ui_elements.controls.addButton("button_server_udp_toggle")
        .setLabel("OFFLINE")
        .moveTo("group_network");
        ui_elements.controls.addButton("button_server_udp_status")
          .setLabel("UDP")
          .setLock(true)
          .moveTo("global");

    ui_elements.controls.addTextfield("textfield_server_port_osc", 0, 0, 20, 20)
      .setText(str(project.app_port_osc))
      .setCaptionLabel("OSC Port:")
      .setAutoClear(false)
      .moveTo("group_network");

      ui_elements.controls.addButton("button_server_osc_toggle")
        .setLabel("OFFLINE")
        .moveTo("group_network");
        ui_elements.controls.addButton("button_server_osc_status")
          .setLabel("OSC")
          .setLock(true)
          .moveTo("global");


    ui_elements.controls.addButton("button_client_add")
      .setCaptionLabel("ADD")
      .moveTo("group_network");

    ui_elements.controls.addButton("button_client_delete")
      .setCaptionLabel("DELETE")
      .setColorBackground( ui.colour_get_by_name("button_status_warning") )
      .moveTo("group_network");


    ui_elements.controls.addTextfield("textfield_client_ip", 0, 0, 20, 20)
      .setText("")
      .setCaptionLabel("Client IP4:")
      .setAutoClear(false)
      .moveTo("group_network");

    ui_elements.controls.addTextfield("textfield_client_port", 0, 0, 20, 20)
      .setText("")
      .setCaptionLabel("Port:")
      .setAutoClear(false)
      .moveTo("group_network");


    ui_elements.controls.addTextfield("textfield_client_name", 0, 0, 20, 20)
      .setText("")
      .setCaptionLabel("Name (Optional):")
      .setAutoClear(false)
      .moveTo("group_network");

    ui_elements.controls.addButton("button_client_textfields_clear")
      .setCaptionLabel("CLEAR FIELDS")
      .moveTo("group_network");

    ui_elements.controls.addButton("button_client_port_production")
      .setCaptionLabel("PRODUCTION")
      .moveTo("group_network");
    ui_elements.controls.addButton("button_client_port_display")
      .setCaptionLabel("DISPLAY")
      .moveTo("group_network");


    //layer groups
    ui_elements.controls.addTextfield("textfield_layer_name", 0, 0, 20, 20)
      .setText("- Layer Name -")
      .setCaptionLabel("")
      .setAutoClear(false)
      .moveTo("group_layergroups");
      ui_elements.controls.addTextlabel("label_layer_name_machine", "", 0, 0).moveTo("group_layergroups");


    ui_elements.controls.addButton("button_layergroup_add")
      .setCaptionLabel("ADD GROUP")
      .moveTo("group_layergroups");

    ui_elements.controls.addButton("button_layergroup_delete")
      .setCaptionLabel("DELETE")
      .setColorBackground( ui.colour_get_by_name("button_status_warning") )
      .moveTo("group_layergroups");

    ui_elements.controls.addButton("button_layergroup_edit")
      .setCaptionLabel("EDIT LAYERS")
      .moveTo("group_layergroups");

    ui_elements.controls.addTextfield("textfield_layergroup_name", 0, 0, 20, 20)
      .setText("- Group Name -")
      .setCaptionLabel("")
      .setAutoClear(false)
      .moveTo("group_layergroups");


    ui_elements.controls.addTextlabel("label_layergroup_member_count", "", 0, 0).moveTo("group_layergroups");
    ui_elements.controls.addTextlabel("label_layergroup_name_machine", "", 0, 0).moveTo("group_layergroups");

    ui_elements.controls.addButton("button_layergroup_swatch")
      .setCaptionLabel("Colour:")
      .moveTo("group_layergroups");

    // The wheel reports through this callback rather than a named handler: action 2 hides it, and
    // 100 applies the colour to the current swatch target.
    ui_elements.controls.addColorWheel("colourwheel", 250, 10, ui_elements.colourpicker_size)
      .setLabelVisible(false)
      .hide()
      .moveTo("global")
      .addCallback(new CallbackListener() {
        public void controlEvent(CallbackEvent theEvent) 
        {
          ui.colourpicker_event(theEvent.getAction());
        }
      }
    );


    //presets
    ui_elements.controls.addTextfield("textfield_preset_name", 0, 0, 20, 20)
      .setText("- Preset Name -")
      .setCaptionLabel("Preset Name (Optional):")
      .setAutoClear(false)
      .moveTo("group_presets");

    ui_elements.controls.addTextlabel("label_preset_name_machine", "MACHINE_NAME", 0, 0).moveTo("group_presets");

    ui_elements.controls.addButton("button_preset_update")
      .setCaptionLabel("UPDATE")
      .moveTo("group_presets");

    ui_elements.controls.addButton("button_preset_recall")
      .setCaptionLabel("RECALL")
      .moveTo("group_presets");

    ui_elements.controls.addButton("button_preset_delete")
      .setCaptionLabel("DELETE")
      .setColorBackground( ui.colour_get_by_name("button_status_warning") )
      .moveTo("group_presets");


    //help
    ui_elements.controls.addToggle("toggle_pref_take_auto_switch")
      .setState(project.pref_take_auto_switch)
      .setCaptionLabel("A/B AUTO SWITCHING")
      .moveTo("group_help");

    ui_elements.controls.addToggle("toggle_pref_use_keyboard_shortcuts")
      .setState(project.pref_use_keyboard_shortcuts)
      .setCaptionLabel("KEYBOARD SHORTCUTS")
      .moveTo("group_help");

    ui_elements.controls.addToggle("toggle_pref_force_all_layers_to_zero")
      .setState(project.pref_force_all_layers_to_zero)
      .setCaptionLabel("FORCE ALL LAYERS OFF")
      .moveTo("group_help");


    //dropdowns
    ui_elements.dropdownlist_client_select = ui_elements.controls.addScrollableList(
      "menu_client_select",
      0,
      0,
      140,
      100
    );
    // Each scrollable list is named after its handler, such as menu_client_select, which receives
    // the item value.
    ui_elements.dropdownlist_client_select.setBackgroundColor(color(120));
    ui_elements.dropdownlist_client_select.setCaptionLabel("Client Connections");
    ui_elements.dropdownlist_client_select.setBarHeight(20);
    ui_elements.dropdownlist_client_select.setItemHeight(18);
    ui_elements.dropdownlist_client_select.setValue(0.0F);
    ui_elements.dropdownlist_client_select.setOpen(false);
    ui_elements.dropdownlist_client_select
      .moveTo("group_network");

      ui_elements.dropdownlist_layergroup_select = ui_elements.controls.addScrollableList(
        "menu_layergroup_select",
        0,
        0,
        140,
        100
      );
      ui_elements.dropdownlist_layergroup_select.setBackgroundColor(color(120));
      ui_elements.dropdownlist_layergroup_select.setCaptionLabel("Layer Groups");
      ui_elements.dropdownlist_layergroup_select.setBarHeight(20);
      ui_elements.dropdownlist_layergroup_select.setItemHeight(18);
      ui_elements.dropdownlist_layergroup_select.setValue(0.0F);
      ui_elements.dropdownlist_layergroup_select.setOpen(false);
      ui_elements.dropdownlist_layergroup_select
      .moveTo("group_layergroups");


      ui_elements.dropdownlist_layergroup_type = ui_elements.controls.addScrollableList(
        "menu_layergroup_type",
        0,
        0,
        140,
        100
      );
      ui_elements.dropdownlist_layergroup_type.setBackgroundColor(color(120));
      ui_elements.dropdownlist_layergroup_type.setCaptionLabel("Group Behaviour");
      ui_elements.dropdownlist_layergroup_type.setBarHeight(20);
      ui_elements.dropdownlist_layergroup_type.setItemHeight(18);

      // Listed in the order of LayerGroup's type constants, so item index equals type.
      String[] layergroup_type_list = {"None (Visual only)", "Radio Buttons", "Linked", "Toggle", "Locked"};
      for(int i=0; i<layergroup_type_list.length; i++)
      {
        // The item value is the type passed to set_type.
        ui_elements.dropdownlist_layergroup_type.addItem(layergroup_type_list[i], i);
      }
      ui_elements.dropdownlist_layergroup_type.setValue(0.0F);
      ui_elements.dropdownlist_layergroup_type.setCaptionLabel("Group Behaviour");
      ui_elements.dropdownlist_layergroup_type.setOpen(false);
      ui_elements.dropdownlist_layergroup_type
      .moveTo("group_layergroups");


      ui_elements.dropdownlist_layer_select = ui_elements.controls.addScrollableList(
        "menu_layer_select",
        0,
        0,
        140,
        100
      );
      // Broadcasting is off while items are added and the value is set, so filling this list sends
      // no controlEvent during setup; it is turned back on once the list is complete.
      ui_elements.dropdownlist_layer_select.setBroadcast(false);
      ui_elements.dropdownlist_layer_select.setBackgroundColor(color(120));
      ui_elements.dropdownlist_layer_select.setCaptionLabel("Layer Select");
      ui_elements.dropdownlist_layer_select.setBarHeight(20);
      ui_elements.dropdownlist_layer_select.setItemHeight(18);
      // Item values are zero-based layer ids, labelled with one-based numbers.
      for(int i=0; i<project.layer_count; i++)
      {
        String item_label = "Layer " + str(get_number_from_id(i));
        ui_elements.dropdownlist_layer_select.addItem(item_label, i);
      }
      ui_elements.dropdownlist_layer_select.setValue(0.0F);
      ui_elements.dropdownlist_layer_select.setOpen(false);
      ui_elements.dropdownlist_layer_select
      .moveTo("group_layergroups");
      // Switched back on so later selections call menu_layer_select.
      ui_elements.dropdownlist_layer_select.setBroadcast(true);


      ui_elements.dropdownlist_preset_recall = ui_elements.controls.addScrollableList(
        "menu_preset_recall",
        0,
        0,
        140,
        100
      );
      ui_elements.dropdownlist_preset_recall.setBackgroundColor(color(120));
      ui_elements.dropdownlist_preset_recall.setCaptionLabel("Preset Recall");
      ui_elements.dropdownlist_preset_recall.setBarHeight(20);
      ui_elements.dropdownlist_preset_recall.setItemHeight(18);
      ui_elements.dropdownlist_preset_recall.setValue(0.0F);
      ui_elements.dropdownlist_preset_recall.setOpen(false);
      // Global, so preset recall is available from every tab next to the grids.
      ui_elements.dropdownlist_preset_recall
      .moveTo("global");


      ui_elements.dropdownlist_preset_edit = ui_elements.controls.addScrollableList(
        "menu_preset_edit",
        0,
        0,
        140,
        100
      );
      ui_elements.dropdownlist_preset_edit.setBackgroundColor(color(120));
      ui_elements.dropdownlist_preset_edit.setCaptionLabel("Preset Edit");
      ui_elements.dropdownlist_preset_edit.setBarHeight(20);
      ui_elements.dropdownlist_preset_edit.setItemHeight(18);
      ui_elements.dropdownlist_preset_edit.setValue(0.0F);
      ui_elements.dropdownlist_preset_edit.setOpen(false);
      ui_elements.dropdownlist_preset_edit
      .moveTo("group_presets");


      //project settings
      ui_elements.dropdownlist_project_mode = ui_elements.controls.addScrollableList(
        "menu_project_mode",
        0,
        0,
        140,
        100
      );
      ui_elements.dropdownlist_project_mode.setBackgroundColor(color(120));
      ui_elements.dropdownlist_project_mode.setCaptionLabel("Operation Mode");
      ui_elements.dropdownlist_project_mode.setBarHeight(20);
      ui_elements.dropdownlist_project_mode.setItemHeight(18);
      // Only three labels exist, so edit mode is not offered in this menu.
      int project_mode_count = project.operating_mode_labels.length;
      for(int i=0; i<project_mode_count; i++)
      {
        String item_label = project.operating_mode_labels[i];
        ui_elements.dropdownlist_project_mode.addItem(item_label, i);
      }
      ui_elements.dropdownlist_project_mode.setValue(0.0F);
      ui_elements.dropdownlist_project_mode.setOpen(false);
      ui_elements.dropdownlist_project_mode.moveTo("global");




      // From here on the update methods act, so the calls below fill menus and place controls.
      ui.ready = true;
      // Places everything at the current scale before the values are applied.
      ui_elements.move_controls();
      ui_elements.update_all_controls();
      debug_output("UI elements setup: " + ui.ready);

    }

  /**
   * For example, stage_scale 20 gives 1 / 0.2 = 5.
   */
  public float calculate_reciprocal_scale() {
    return ( 1.0f / ( ui.stage_scale / 100.0f ) ); // Reciprocal UI scale factor for UI element positions and sizes
  }

  //----------------------------------------------------------------------------------------------------
  // General Functions
  //----------------------------------------------------------------------------------------------------

  public String convert_stringlist_to_string( StringList string_list ) {
    // Joins the list with newlines and no trailing newline.
    return String.join( "\n", string_list );
  }

  /**
   * Prints only when debug_mode is true; every diagnostic in the sketch goes through here.
   */
  public void debug_output( String debug_string ) {
    if ( debug_mode ) {
      println( debug_string );
    }
  }

  /**
   * Current local time with millisecond precision, using the project formatter.
   */
  public String generate_timestamp() {
    LocalDateTime timestamp_now = LocalDateTime.now(); // Get a time object for the desired format
    return timestamp_now.format( project.timestamp_formatter );
  }

  /**
   * Digits are stored reversed: the last character goes to index 0, so index 0 holds the
   * rightmost digit. With layer_count 4, "0011" gives [1,1,0,0]. Each character must be a decimal
   * digit or Integer.valueOf throws NumberFormatException.
   */
  public int[] get_array_from_binary_string( String binary_string ) {
    // Digits beyond layer_count are skipped and missing ones stay 0.
    int binary_length = binary_string.length();
    // The result is always layer_count long, whatever the string length.
    int binary_array[] = new int[ project.layer_count ];
    
    int array_index = 0;
    
    for ( int i = 0; i < binary_length; i++ ) {
      // Counts down from the rightmost digit, so a shorter string leaves the higher layers at 0
      // and digits beyond layer_count are skipped.
      array_index = binary_length - i - 1;
      if ( array_index < project.layer_count ) {
        // A non-digit character makes Integer.valueOf throw.
        binary_array[ array_index ] = Integer.valueOf( binary_string.substring( i, i + 1 ) ); // Extract individual character/digit and convert to integer
      }
    }
    
    return binary_array;
  }

  /**
   * Prepends each value, so index 0 ends up rightmost: [1, 1, 0, 0] gives "0011". This reverses
   * get_array_from_binary_string.
   */
  public String get_binary_string_from_array( int[] grid_values_array ) {
    String binary_string = "";
    
    for ( int i = 0; i < grid_values_array.length; i++ ) {
      // String concatenation per element; any value other than 0 or 1 is written as its digits.
      binary_string = String.valueOf( grid_values_array[ i ] ) + binary_string;
    }
    
    return binary_string;
  }

  /**
   * Processing's binary pads to layer_count digits: 5 gives 27 zeros then "101".
   */
  public String get_binary_from_int( int int_val ) {
    return binary( int_val, project.layer_count ); // Create a baseline binary representation of the number
  }

  /**
   * A null Boolean would fail when unboxed.
   */
  public int get_boolean_as_int( Boolean boolean_value ) {
    return ( boolean_value ) ? 1 : 0;
  }

  public Float get_boolean_as_float( Boolean boolean_value ) {
    return ( boolean_value ) ? 1.0f : 0.0f;
  }

  public String get_boolean_as_string( Boolean boolean_value ) {
    return ( boolean_value ) ? "true" : "false";
  }

  /**
   * Any non-zero value is true: 2 and -1 both give true.
   */
  public Boolean get_boolean_from_int( int boolean_int ) {
    return ( boolean_int != 0 ) ? true : false;
  }

  public Boolean get_boolean_from_float( float boolean_float ) {
    return ( boolean_float != 0.0f ) ? true : false;
  }

  /**
   * Trimmed and quote-stripped, then compared exactly: "true" and "on" give true, while "TRUE",
   * "1" and anything unmatched give false.
   */
  public Boolean get_boolean_from_string( String boolean_string ) {
    // Quotes are removed, so "\"on\"" counts as on.
    boolean_string = sanitize_string( boolean_string );

    if ( ( boolean_string.equals( "true" ) ) || ( boolean_string.equals( "on" ) ) ) {
      return true;
    } else if ( ( boolean_string.equals( "false" ) || ( boolean_string.equals( "off" ) ) ) ) {
      return false;
    }

    return false; // Invalid case - return false
  }

  /**
   * Only 1 shows the enabled colour after the optional inversion; 0, -1 and others show disabled.
   */
  public int get_colour_from_status( int status, Boolean invert ) {
    if ( invert ) {
      status = toggle_status( status );
    }

    if ( status == 1 ) {
      return ui.colours.get( "ui_layer_enabled" );
    } else { // status == 0 as assumed default/failure case
      return ui.colours.get( "ui_layer_disabled" );
    }
  }

  /**
   * Same colour pair as get_colour_from_status, for Boolean states.
   */
  public int get_colour_from_boolean_status( Boolean status, Boolean invert ) {
    if ( invert ) {
      status = toggle_status( status );
    }

    if ( status ) {
      return ui.colours.get( "ui_layer_enabled" );
    } else {
      return ui.colours.get( "ui_layer_disabled" );
    }
  }

  /**
   * Characters 5 to 8: "grid_prev_3" gives "prev". The name must be at least 9 characters long.
   */
  public String get_grid_name_from_control( String ui_control_element_name ) {
    return ui_control_element_name.substring( 5, 9 );
  }

  /**
   * Parses as unsigned base 2: "101" gives 5. An empty string throws NumberFormatException.
   */
  public int get_int_from_binary_string( String binary_string ) {
    return Integer.parseUnsignedInt( binary_string, 2 );
  }

  /**
   * One-based number to zero-based id: 1 gives 0.
   */
  public int get_id_from_number( int number ) {
    return ( number - 1 );
  }

  public int get_number_from_id( int index ) {
    return ( index + 1 );
  }

  /**
   * Two-digit year, month and day with leading zeros.
   */
  public String get_current_date_string() {
    String date_string = "";
    String year_string;

    int d = day();
    int m = month();
    int y = year();

    year_string = String.valueOf( y );

    // The last two digits of the four-digit year.
    date_string += year_string.substring( 2 ); // Appending 2 digit year
    date_string += nf( m, 2, 0 ); // Two digit month with leading zero
    date_string += nf( d, 2, 0 ); // Two digit day with leading zero

    return date_string;
  }

  /**
   * Returns the command id for a recognised word, or -1.
   */
  public int get_network_command_id( String command ) {
    int network_command_id = -1; // Default to invalid command id for failure case

    // Lowercases and turns whitespace into underscores to match the alias keys.
    command = sanitize_network_string( command ); // Trim, replace whitespace and convert to lowercase

    if ( project.network_command_alias_list.hasKey( command ) ) {
      network_command_id = project.network_command_alias_list.get( command );
    }

    return network_command_id;
  }

  /**
   * 2 raised to one less than the value: 3 gives 4.
   */
  public int get_power_from_int( int int_val ) {
    return (int) pow( 2, int_val - 1 );
  }

  public boolean is_float( String string ) {
    try {
      Float.valueOf( string );
      return true;
    } catch ( NumberFormatException e ) {
      return false;
    }
  }

  /**
   * Accepts what Integer.valueOf parses, including a leading sign, and rejects blanks, decimals
   * and values beyond the int range.
   */
  public boolean is_integer( String string ) {
    try {
      Integer.valueOf( string );
      return true;
    } catch ( NumberFormatException e ) {
      return false;
    }
  }

  /**
   * Checks for four dot-separated digit groups with Processing's match, which returns null when
   * there is no match. A failure also puts an error on the overlay.
   */
  public boolean is_ip4_address( String check_ip ) {
    String match_pattern = "(\\d+)\\.(\\d+)\\.(\\d+)\\.(\\d+)"; // Regex to match IPv4 address

    // match returns the captured groups or null.
    String match_ip[] = match( check_ip, match_pattern );

    if ( match_ip != null ) {
      return true;
    } else {
      ui.message_display( "Error: Invalid IP address (" + check_ip + ")." );
      return false;
    }
  }

  /**
   * A string is valid only if it parses and lies in 1 to layer_count.
   */
  public boolean is_valid_layer_num( String layer_num ) {
    if ( is_integer( layer_num ) ) {
      int layer_num_int = Integer.valueOf( layer_num );

      if ( is_valid_layer_num( layer_num_int ) ) {
        return true;
      } else {
        return false;
      }
    } else {
      return false;
    }
  }

  /**
   * 1 to 30 inclusive for the fixed layer_count.
   */
  public boolean is_valid_layer_num( int layer_num ) {
    if ( ( ( layer_num > 0 ) && ( layer_num <= project.layer_count ) ) ) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Ids 0 to 29, bounded by the length of the group lookup array.
   */
  public Boolean is_valid_layer_id( int check_layer_id ) {
    if ( ( ( check_layer_id >= 0 ) && ( check_layer_id < project.layer_id_group_lookup.length ) ) ) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Normalised the same way as get_network_command_id, so both agree on what counts as a command.
   */
  public boolean is_valid_network_command( String command ) {
    command = sanitize_network_string( command );

    return project.network_command_alias_list.hasKey( command );
  }

  /**
   * Ports 1 to 65535 pass; anything else also shows an overlay error.
   */
  public boolean is_valid_port( int port_number ) {
    if ( ( port_number > 0 ) && ( port_number < 65536 ) ) { // Valid port number range
      return true;
    } else {
      ui.message_display( "Error: Invalid port number (" + port_number + ")." );
      return false;
    }
  }

  /**
   * One-based preset number: "1" is valid once one preset exists.
   */
  public boolean is_valid_preset_num( String preset_num ) {
    if ( is_integer( preset_num ) ) {
      int preset_id_int = get_id_from_number( Integer.valueOf( preset_num ) );

      if ( is_valid_preset_id( preset_id_int ) ) {
        return true;
      } else {
        return false;
      }
    } else {
      return false;
    }
  }


  /**
   * 0 up to the preset count minus one.
   */
  public Boolean is_valid_preset_id( int check_preset_id ) {
    if ( ( ( check_preset_id >= 0 ) && ( check_preset_id < project.layer_presets.size() ) ) ) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Produces the machine name form: " Main Screen " gives "main_screen".
   */
  public String sanitize_network_string( String name ) {
    String name_trimmed = name.trim();
    // Each whitespace character becomes one underscore, so "a  b" gives "a__b".
    String machine_name = name_trimmed.replaceAll( "\\s", "_" ); // Replace all whitespace with underscores

    machine_name = machine_name.toLowerCase(); // Convert to lowercase

    return machine_name;
  }

  /**
   * Trims and removes double quotes only; inner spaces are kept.
   */
  public String sanitize_string( String message ) {
    String message_trimmed = message.trim();
    String message_stripped = message_trimmed.replaceAll( "\"", "" ); // Remove double quote marks in strings

    return message_stripped;
  }

  public void test_commands() {
    project.client_connection_add( "172.16.123.130", 3040, "Test Connection 1" );

    project.network_message_add("Connect", "127.0.0.1", 2020, 0);

    // Condition tests commands
    project.network_message_add("enable_condition 1", "127.0.0.1", 2020, 0);
    project.network_message_add("enable_layer 4", "127.0.0.1", 2020, 1);
    project.network_message_add("setlayer 21 true", "127.0.0.1", 2020, 0);
    project.network_message_add("enable_condition 13", "127.0.0.1", 2020, 0);

    project.layer_group_add();
    LayerGroup layer_group = project.layer_groups.get( 0 );
    layer_group.set_name("Group 1");
    layer_group.set_colour(color( 128, 30, 180 ));
    layer_group.set_type( 1 );
    layer_group.add_layer(1);
    layer_group.add_layer(7);
    layer_group.add_layer(13);
    layer_group.add_layer(0);


    project.layer_group_add();
    LayerGroup layer_group_1 = project.layer_groups.get( 1 );
    layer_group_1.set_name("Group 2");
    layer_group_1.set_colour(color( 30, 180, 128 ));
    layer_group_1.set_type( 2 );
    layer_group_1.add_layer(3);
    layer_group_1.add_layer(9);
    layer_group_1.add_layer(15);

    
    project.network_message_add("enable_layer 5", "127.0.0.1", 2020, 0);

    project.layer_group_add();
    LayerGroup layer_group_2 = project.layer_groups.get( 2 );
    layer_group_2.set_name("Group 3");
    layer_group_2.set_colour(color( 180, 128, 30 ));

    project.network_message_add("enable_condition 6", "127.0.0.1", 2020, 0);
    layer_group_2.set_type( 3 );
    layer_group_2.add_layer(6);
    layer_group_2.add_layer(12);
    layer_group_2.add_layer(18);

    
    
    project.network_message_add("enable_condition 15", "127.0.0.1", 2020, 0);
    project.network_message_add("enable_condition 17", "127.0.0.1", 2020, 0);

    project.preset_capture_grid();

    project.network_message_add("disable_all", "127.0.0.1", 2020, 0);
    project.network_message_add("preset 1", "127.0.0.1", 2020, 0);
    project.network_message_add("take", "127.0.0.1", 2020, 0);
  }

  /**
   * Boolean form, used by the RADIO rule and the broadcast toggle.
   */
  public Boolean toggle_status( boolean current_status ) {
    return !current_status;
  }

  /**
   * Only 1 maps to 0; 0, -1 and any other value give 1.
   */
  public int toggle_status( int current_status ) {
    if ( current_status == 1 ) {
      return 0;
    } else {
      return 1;
    }
  }

  //----------------------------------------------------------------------------------------------------
  // Processing Methods
  //----------------------------------------------------------------------------------------------------

  public void settings() {
    // Opens at 1280 by 720 with the P2D renderer, the same size as UI's minimum stage.
    size( 1280, 720, P2D ); // Create application window

    // Anti-aliasing for the shapes and text drawn in draw.
    smooth(); // Enable anti-aliasing
    pixelDensity( 1 ); // Stop Processing from scaling elements on high density monitors by setting the pixel density to the default value
  }

  // MAIN void - begin processing sketch/app
  public static void main( String[] passedArgs ) {
    // The sketch class name is passed first so Processing knows which PApplet to launch.
    String[] appletArgs = new String[] { "WoConditionalLayers" };
    // Extra command-line arguments are appended after the class name.
    if ( passedArgs != null ) {
      PApplet.main( concat( appletArgs, passedArgs ) );
    } else {
      PApplet.main( appletArgs );
    }
  }
}
