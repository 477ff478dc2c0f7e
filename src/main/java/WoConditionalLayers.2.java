import controlP5.Textfield;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;

import processing.core.PApplet;
import processing.data.IntDict;
import processing.data.XML;

// UDP/OSC server and client handling, communication protocol processing

public class WoConditionalLayers extends PApplet {

  Project project = new Project();
  UI ui = new UI();
  UiElements ui_elements = new UiElements();


  public class LayerPreset {
    int id; 
    String name;
    String machine_name;
    int[] value_array;

    LayerPreset(int new_id) {
      // Sized once from the layer count at creation time; a later change to project.layer_count
      // does not resize existing presets.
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

    public String get_binary_value() {  
      return get_binary_string_from_array(value_array);
    }

    public int get_int_value() {  
      // parseUnsignedInt throws NumberFormatException on more than 32 binary digits, so
      // layer_count must stay at or below 32; layer_count_max of 30 keeps this in range.
      int value_int = Integer.parseUnsignedInt(get_binary_value(), 2);
      return value_int;
    }

    public void set_array_value(int[] new_value_array) {
      // Processing's arrayCopy(src, dst) copies all of src, so the incoming array must not be
      // longer than value_array.
      arrayCopy(new_value_array, value_array);
    }

    public void set_name(String new_name) {    
      new_name = sanitize_string(new_name);
      if (new_name.equals("") == false) {
        name = new_name;
      } else {
        // The fallback name uses the raw id, while the constructor's default name uses the number
        // from get_number_from_id.
        name = "preset_" + id;
      }

      
      ui.message_display("Renamed preset " + get_number_from_id(id) + " as: " + name);
      // Derived after the empty-name fallback, so machine_name is never built from an empty name.
      machine_name = sanitize_network_string(name);
    }

    public XML xml_generate() {
      XML xml_layerpreset = new XML("layer_preset");      
      xml_layerpreset.setString("name", name);
      xml_layerpreset.setString("machine_name", machine_name);
      xml_layerpreset.setString("value_binary", get_binary_value());
      xml_layerpreset.setInt("value_int", get_int_value());
      return xml_layerpreset;
    }
  }



  public class NetworkMessage {
    int id, status;
    final int INVALID = -1;
    final int RECEIVED = 0, PROCESSED = 1, SENT = 2;

    int source_id;  // Where the NetworkMessage originated from
    /**
     * Values match GRID_PREVIEW and GRID_MAIN, so a source id is used directly as a grid id;
     * NETWORK is mapped to the operating mode instead.
     */
    final int PREVIEW = 0, MAIN = 1, NETWORK = 2;

    String message_raw;
    String source_ip;
    int source_port;

    String[] message_parts;
    int network_command_id;
    int layer_id;
    boolean layer_enabled;
    int layer_group_id;    
    int[] affected_layer_ids;  // Ids of the layers affected by this message
    int[] affected_layer_states_updated;   // Stores the affected layer statuses (needed for updating grid values later)

    boolean contains_valid_command = false;
    boolean contains_valid_id = false;
    boolean contains_valid_status = false;

    int argument_count_required;
    int argument_count_validated;

    LocalDateTime timestamp_start;
    int millis_start, millis_end, millis_duration;

    NetworkMessage(int new_id, String new_message, String new_source_ip, int new_source_port, int new_source_id) {
      id = new_id;
      status = RECEIVED;
      message_raw = new_message;
      source_ip = new_source_ip;
      source_port = new_source_port;
      source_id = new_source_id;

      // -1 means no layer has been parsed yet.
      layer_id = -1;

      // Counts of required and validated message arguments
      argument_count_required = 0;
      argument_count_validated = 0;

      set_time_start();
    }

    public void calculate_duration() {
      millis_duration = millis_end - millis_start;
    }

    public int get_duration() {
      return millis_duration;
    }

    public String get_timestamp() {
      return timestamp_start.format(project.timestamp_formatter);
    }


    public void process_message() {      
      debug_output("Processing network_message: " + id + " " + message_raw);

      process_message_parts();
      if (message_parts != null) {
        for (int i = 0; i < message_parts.length; i++) {          
          // Parts are validated in index order; part 0 must run first because cases 1 and 2 read
          // network_command_id set there.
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
            // Runs before check_group_status because group processing reads layer_enabled. For
            // ENABLE, DISABLE and TOGGLE it overrides any value parsed from part 2; SET_LAYER
            // keeps the part 2 value.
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

        // This is the check that stops an unknown command: case 0 leaves argument_count_required
        // at 0, so the count test above passes and only the INVALID status blocks dispatch.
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

    public void check_group_status() {
      // With layer_id still -1 or out of range, both affected arrays stay unset.
      if (is_valid_layer_id(layer_id)) {        
        layer_group_id = project.layer_group_get_id_from_layer_id(layer_id);
        // If the layer is part of a group, then retrieve the other layers in this group
        if (layer_group_id != project.GROUP_UNDEFINED) {
          LayerGroup layer_group = project.layer_groups.get(layer_group_id);
          int layer_group_member_count = layer_group.layer_ids.size();

          int[] group_updated_statuses;
          // Both arrays have one slot per group member, in the order returned by get_layer_ids.
          affected_layer_ids = new int[layer_group_member_count];
          affected_layer_states_updated = new int[layer_group_member_count];

          arrayCopy(layer_group.get_layer_ids(), affected_layer_ids);

          // A message from the network acts on the grid of the current operating mode, e.g.
          // MODE_LIVE 1 selects GRID_MAIN 1.
          int grid_id = source_id;
          if (source_id == NETWORK) {
            grid_id = project.operating_mode;
          }
          group_updated_statuses = layer_group.process_member_layers(layer_id, layer_enabled, grid_id);          
          // arrayCopy requires the returned statuses to be no longer than the member count.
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

    public void set_layer_status_from_command() {
      if ( network_command_id == project.ENABLE_LAYER ) {
        layer_enabled = true;
        contains_valid_status = true;
      }    
      if ( network_command_id == project.DISABLE_LAYER ) {
        layer_enabled = false;
        contains_valid_status = true;
      }
      if ( network_command_id == project.TOGGLE_LAYER ) {
        int grid_source_id = source_id;
        if (source_id == NETWORK) {
          grid_source_id = project.operating_mode;
        }

        // A negative value is treated as an unreadable layer and leaves the status unset; 0
        // toggles on, and any positive value toggles off.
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

    public void process_message_parts() {
      // Splits on single spaces; two spaces in a row yield an empty part and shift later arguments
      // along.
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

    public void set_time_start() {
      timestamp_start = LocalDateTime.now();
      millis_start = millis();
    }

    public void set_time_end() {
      millis_end = millis();
      calculate_duration();
    }

    public void validate_message_arguments(int arg_id) {
      // Parts beyond index 2 are ignored by the default branch.
      if (message_parts.length > arg_id) {        
        switch (arg_id) {
          case 0: 
            String network_message_command = sanitize_string(message_parts[0]);
            contains_valid_command = is_valid_network_command(network_message_command);
            if (contains_valid_command) {
              network_command_id = get_network_command_id(network_message_command);
              // network_command_id indexes a 10 element array, so alias ids must stay within 0 to
              // 9.
              argument_count_required = project.network_command_argument_count[network_command_id];
            } else {
              set_status(INVALID);
              debug_output("Network command failed validation (message part 0).");
            }
            break;
          case 1:
            // Layer number
            if (project.network_command_is_layer_related(network_command_id)) {

              contains_valid_id = is_valid_layer_num(message_parts[1]);
              if (contains_valid_id) {
                // The message carries the layer number, which is stored as an id.
                set_layer_id(get_id_from_number(Integer.valueOf(message_parts[1])));
                argument_count_validated ++;
              } else {
                set_status(INVALID);
              }
            } else {
              // Check for Server / Client IP commands
              if (network_command_id == project.CLIENT_CONNECT || network_command_id == project.CLIENT_DISCONNECT) {
                // Connect and disconnect require 0 arguments, so a malformed address here does not
                // invalidate the message.
                if (is_ip4_address(message_parts[1])) {
                  argument_count_validated ++;
                }
              }
              // Recall preset
              if (network_command_id == project.RECALL_PRESET) {
                contains_valid_id = is_valid_preset_num(message_parts[1]);
                if (contains_valid_id) {
                  // The preset id is stored in layer_id.
                  set_layer_id(get_id_from_number(Integer.valueOf(message_parts[1])));
                  argument_count_validated ++;
                } else {
                  set_status(INVALID);
                }
              }
            }
            break; 
          case 2:
            if (is_integer(message_parts[2])) {
              // Any non-integer string goes to get_boolean_from_string and still counts as a
              // validated argument.
              layer_enabled = get_boolean_from_int(Integer.valueOf(message_parts[2]));
              contains_valid_status = true;
            } else {
              // Non integer
              layer_enabled = get_boolean_from_string(message_parts[2]);
              contains_valid_status = true;
            }
            argument_count_validated ++;
            break;    
          default:
          break;
        }        
      }
    }
  }


  class Project {
    int layer_count_max = 30, layer_count = layer_count_max;
    String filepath = "default_project_filepath", filename = "project";
    final int GRID_CURRENT = -1, GRID_PREVIEW = 0, GRID_MAIN = 1, GRID_COPY = 2;

    // Layer / group management
    int[][] layer_values;    
    int layer_id_current = -1;  // -1 is standard assumption for nothing selected    
    String[] layer_names;
    IntDict layer_machine_name_lookup;

    // Network communication 
    AppServer app_server_udp, app_server_osc;;
    final int SERVER_UDP = 0, SERVER_OSC = 1;
    Boolean app_broadcasting, app_listening;
    int app_port_udp = 50005, app_port_osc = 12000;
    IntDict client_port_preset_list;
    ArrayList<AppClient> client_connections;
    IntDict client_ip_lookup_list;
    AppClient current_connection;

    // Where the layer information is coming from
    int operating_mode, operating_mode_previous;
    final int MODE_PREVIEW = 0, MODE_LIVE = 1, MODE_NETWORK = 2, MODE_EDIT = 3;
    int operating_mode_enum_max = 3;
    String[] operating_mode_labels = {"Mode: Preview", "Mode: Live", "Mode: Network"};

    // Tracking of incoming Network Messages
    ArrayList<NetworkMessage> network_messages;
    DateTimeFormatter timestamp_formatter;


    // Conditional Layer Network Protocol of communication
    IntDict network_command_alias_list;
    final int CLIENT_CONNECT = 0, CLIENT_DISCONNECT = 1;
    final int ENABLE_LAYER = 2, DISABLE_LAYER = 3, TOGGLE_LAYER = 4, SET_LAYER = 5, ENABLE_ALL = 6, DISABLE_ALL = 7, TAKE = 8;
    final int RECALL_PRESET = 9;

    // Number of required arguments per network command
    int[] network_command_argument_count = new int[10];  
    {
      network_command_argument_count[ENABLE_LAYER] = 1;
      network_command_argument_count[DISABLE_LAYER] = 1;
      network_command_argument_count[TOGGLE_LAYER] = 1;
      network_command_argument_count[SET_LAYER] = 2;
      network_command_argument_count[RECALL_PRESET] = 1;
    }


    // Group control
    ArrayList<LayerGroup> layer_groups;  // 0 Indexed group list
    int[] layer_id_group_lookup;  
    final int GROUP_UNDEFINED = -1;
    LayerGroup current_layergroup;

    // Preset layer lists
    ArrayList<LayerPreset> layer_presets;
    LayerPreset current_preset;

    // Preferences
    Boolean pref_take_auto_switch,
    pref_use_keyboard_shortcuts,
    pref_force_all_layers_to_zero;


    // Constructor
    Project() {      
      layer_names = new String[layer_count_max];
      layer_machine_name_lookup = new IntDict();
      // Millisecond precision so messages received within the same second can still be told apart.
      timestamp_formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
      operating_mode = MODE_PREVIEW;
      app_broadcasting = false;
      app_listening = true;
      network_messages = new ArrayList<NetworkMessage>();

      client_connections = new ArrayList<AppClient>();

      client_ip_lookup_list = new IntDict();    
      client_port_preset_list = new IntDict();
      client_port_preset_list.add("Production", 3040);
      client_port_preset_list.add("Display", 3039);

      network_command_alias_list = new IntDict();
      layer_groups = new ArrayList<LayerGroup>();

      // Sized to layer_count_max so lookups stay valid if layer_count is reduced.
      layer_id_group_lookup = new int[layer_count_max];
      layer_presets = new ArrayList<LayerPreset>();
    }     
    
    // Methods


    public void init() {
      // Do the setup that is dependent on the global variables here
      // start application server
      app_server_udp = new AppServer(0);  
      // Arguments 0 and 1 match SERVER_UDP and SERVER_OSC.
      app_server_osc = new AppServer(1);
      app_broadcasting = true;

      network_command_alias_list_build();
      layer_value_arrays_init();
      layer_group_lookup_init();

      pref_take_auto_switch = true;
      pref_use_keyboard_shortcuts = true;
      pref_force_all_layers_to_zero = true;
    }

    public void app_broadcast_toggle() {
      app_broadcasting = toggle_status(app_broadcasting);
      ui_elements.network_status_controls_update();
    }

    public void app_server_check_status() {
      // Check if server is still listening
      if (app_server_udp.app_connection_udp != null) {
        // Reports only the change from listening to not listening, once; app_listening is not set
        // back to true here.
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
      if (is_ip4_address(client_ip_address)) {
        // The new id equals the list index; this holds only while ids are renumbered after every
        // removal.
        int new_id = client_connections.size();
        AppClient new_client = new AppClient(new_id, client_ip_address, client_port);
        new_client.set_name(client_name);
        client_connections.add(new_client);
        client_ip_lookup_list.add(client_ip_address, new_id);
        ui.message_display("Added new client " + get_number_from_id(new_id) + " with address: " + new_client.ip_address + ", port: " + new_client.port);
        ui_elements.client_connections_menu_update();
      }
    }

    public void client_connection_delete(String client_ip, int client_id) {      
      ui.message_display("Deleting client connection " + get_number_from_id(client_id) + ": " + client_ip);
      // An id at or beyond the list size is ignored.
      if (client_id < client_connections.size()) {
        client_connections.remove(client_id);
        // Keeps each client id equal to its list index after a removal shifts later entries.
        client_connection_renumber_ids();
        // Selects the last remaining client, or none when the list is empty.
        client_connection_select(-1);

        if (client_ip_lookup_list.hasKey(client_ip)) {
          client_ip_lookup_list.remove(client_ip);
        }
      }
    }

    public void client_connection_port_set_preset_value(String preset_name) {
      if (client_port_preset_list.hasKey(preset_name)) {
        int new_port = client_port_preset_list.get(preset_name);

        if (current_connection != null) {
          // Update current client port 
          current_connection.set_port(new_port);
        }

        // Update UI textfield
        if (ui.ready) {
          // The text field is only touched once the UI reports ready.
          ui_elements.controls.get(Textfield.class, "textfield_client_port").setText(str(new_port));
        }
      }
    }

    public void client_connection_renumber_ids() {
      int client_index = 0;  // Fix for connection removals
      for (AppClient client : client_connections) {
        client.id = client_index;
        client_index++;
      }
    }

    public void client_connection_select(int connection_id) {  // A negative id selects the last client
      if (connection_id < 0) {
        if (client_connections.size() > 0) {
          current_connection = client_connections.get (client_connections.size() - 1);
        } else {
          current_connection = null;
        }
      } else if (connection_id < client_connections.size()) {
        current_connection = client_connections.get (connection_id);
      }
      ui_elements.client_connections_menu_update();
      ui_elements.client_connection_control_update_values();
    }

    public void client_connection_ui_add() {
      String[] ui_values = ui_elements.get_client_connection_values();
      // validate data
      if (is_integer(ui_values[1])) {
        int port_number = Integer.valueOf(ui_values[1]);
        if (is_ip4_address(ui_values[0]) && is_valid_port(port_number)) {
          // If so, Go! To the client add controller
          client_connection_add(ui_values[0], port_number, ui_values[2]);
          // The new client was appended, so -1 selects it.
          client_connection_select(-1);
        }       
      }
    }

    public void client_connection_ui_delete() {      
      if (current_connection != null) {
        client_connection_delete(current_connection.ip_address, current_connection.id);
      }
    }

    public void client_connection_ui_update(String ui_element_name, String ui_element_value) {
      if (current_connection != null) {
        String ui_string_value = sanitize_string(ui_element_value);        

        if (ui_element_name.equals("textfield_client_ip")) {
          current_connection.set_ip_address(ui_string_value);
        }
        if (ui_element_name.equals("textfield_client_port")) {
          // A non-integer port is ignored and the previous port stays.
          if (is_integer(ui_string_value)) {
            int port_number = Integer.valueOf(ui_string_value);
            current_connection.set_port(port_number);
          }
        }        
        if (ui_element_name.equals("textfield_client_name")) {
          current_connection.set_name(ui_string_value);
          ui_elements.client_connections_menu_update();
        }

        ui_elements.client_connection_control_update_values();
      }
    }

    // Project 
    public void filename_set(String new_filename) {
      new_filename = sanitize_string(new_filename);
      // An empty name after sanitizing falls back to "project".
      if (new_filename.equals("")) {
        filename = "project";
      } else {
      filename = new_filename;
      }
      ui.message_display("Project filename set: '" + filename + "'");
    }
  }
}
