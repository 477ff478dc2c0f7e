import java.util.ArrayList;

import processing.core.PApplet;
import processing.data.IntDict;
import processing.data.XML;

public class WoConditionalLayers extends PApplet {

	// TODO - Add UI menu option to send preview layer states with Edit application command
	// TODO - Add LEDs to easily check network Rx and Tx activity with Edit application
	// TODO - Maybe do some flashing in GUI  when routinely updates data periodically from remote source - eg. multiline - save to and load from preset.
	// TODO - Each layer gets its own LED on & off command in Wilder - needs appropriate Software commands.

	Project project = new Project();
	UI ui = new UI();
	UiElements ui_elements = new UiElements();

	class Project {
		int layer_count = 30;
		int[][] layer_values;
		int layer_id_current = -1;
		String[] layer_names;
		AppServer app_server_udp;
		Boolean app_broadcasting;
		ArrayList<AppClient> client_connections;
		IntDict client_ip_lookup_list;
		int operating_mode;
		int operating_mode_previous; // Restored when leaving layer group editing
		ArrayList<NetworkMessage> network_messages;
		IntDict network_command_alias_list;
		ArrayList<LayerGroup> layer_groups;
		int[] layer_id_group_lookup;
		LayerGroup current_layergroup;
		IntDict layer_machine_name_lookup;
		Boolean pref_force_all_layers_to_zero;

		public int get_current_grid_id() {
			// Modes 0 and 1 map to grids 0 and 1 directly. Mode 2 shares grid 1 and mode 3 (group
			// editing) shows grid 0, so for example mode 3 returns 0.
			int grid_id = operating_mode;
			if (operating_mode == 2) {
				grid_id = 1;
			}
			if (operating_mode == 3) {
				grid_id = 0;
			}
			return grid_id;
		}


		public void layer_group_add() {
			// Adds new layer group, selects it, and updates layer group menu.
			// New layer group ID is the current number of layer groups.
			int new_group_id = layer_groups.size();
			LayerGroup new_group = new LayerGroup(new_group_id);
			layer_groups.add(new_group);
			ui.message_display("Added new layer group " + get_number_from_id(new_group.id) + ": " + new_group.name);
			layer_group_select(new_group.id);
			ui_elements.layer_group_menu_update(); // TODO - Only needed if this new group is the first group (if not need menu addition only)
		}


		/**
		 * The selection is cleared before removal. Afterwards the last remaining group becomes
		 * current, or none if the list is now empty.
		 */
		public void layer_group_delete(int group_id) {
			if (group_id != -1 && group_id < layer_groups.size()) {
				debug_output("layer_group_delete: " + group_id);
				ui.message_display("Deleted layer group " + get_number_from_id(current_layergroup.id) + ": " + current_layergroup.name);
				current_layergroup = null;
				layer_groups.remove(group_id);
				debug_output("Deleted layer group: " + group_id);
				if (layer_groups.size() > 0) {
					current_layergroup = layer_group_get(layer_groups.size() - 1);
				}
				ui_elements.layer_group_menu_update(); // TODO - Remove menu list item instead
			}
		}


		public void layer_group_edit() {
			// This toggles: the first call enters mode 3, and the next restores
			// operating_mode_previous.
			if (operating_mode != 3) {
				ui.message_display("Editing layer group " + current_layergroup.name + " ...");
				operating_mode_set(3); // 3 = layer group editing
			} else {
				operating_mode_set(operating_mode_previous);
			}
		}


		public LayerGroup layer_group_get(int group_id) {
			if (group_id != -1 && group_id < layer_groups.size()) {
				return layer_groups.get(group_id);
			} else {
				return null;
			}
		}

		public int layer_group_get_id_from_layer_id(int check_layer_id) {
			if (is_valid_layer_id(check_layer_id)) {
				return layer_id_group_lookup[check_layer_id]; // Returns -1 if layer has no group or if layer ID not valid.
			} else {
				return -1;
			}
		}


		public int[] layer_group_get_members(int group_id) {
			// Group -1 yields an empty array; any other id must name an existing group.
			if (group_id != -1) {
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


		public int[] layer_group_get_member_status(int group_id) {
			if (group_id != -1) {
				LayerGroup layer_group = layer_group_get(group_id);
				int[] layer_group_statuses = layer_group.get_member_status(operating_mode);
				debug_output("Group " + group_id + " contains " + layer_group_statuses.length + " member layers ids: ");
				return layer_group_statuses;
			} else {
				int[] layer_group_statuses = {};
				return layer_group_statuses;
			}
		}


		public void layer_group_lookup_init() {
			for (int i = 0; i < layer_id_group_lookup.length; i++) {
				layer_group_lookup_set(i, -1); // -1 = layer has no group
			}
		}


		public void layer_group_lookup_set(int layer_id, int group_id) {
			if (is_valid_layer_id(layer_id)) {
				// TODO: Handle if layer already a member of a group - read existing and remove from that group
				layer_id_group_lookup[layer_id] = group_id;
			}
		}


		public void layer_group_lookup_unset(int layer_id) {
			if (is_valid_layer_id(layer_id)) {
				layer_id_group_lookup[layer_id] = -1;
			}
		}


		public void layer_group_select(int layergroup_id) {
			current_layergroup = layer_group_get(layergroup_id);
			if (current_layergroup != null) {
				debug_output("layer_group_select: " + current_layergroup.id + " - " + current_layergroup.name);
				ui_elements.layer_group_data_update();
			}
		}


		public int layer_get_value(int layer_id, int grid_source_id) {
			debug_output("layer_get_value for layer " + layer_id + " from grid id " + grid_source_id);
			int layer_value = -1;
			if (is_valid_layer_id(layer_id)) {
				// Grid id 0 reads grid 0, and every other id, including 2, reads grid 1. An
				// invalid layer id returns -1.
				switch (grid_source_id) {
					case 0:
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


		public void layer_id_set_current(int new_layer_id) {
			debug_output("layer_id_set_current: " + new_layer_id);
			if (is_valid_layer_id(new_layer_id) && new_layer_id != layer_id_current) {
				layer_id_current = new_layer_id;
				ui_elements.layer_name_textfield_update();
			}
		}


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
					layer_names[layer_id] = sanitize_string(new_layer_name);
					layer_machine_name_lookup.set(sanitize_network_string(layer_names[layer_id]), layer_id);
					ui.message_display("Renamed layer " + get_number_from_id(layer_id) + " to: '" + new_layer_name + "'");
					ui_elements.layer_name_textfield_update();
				}
			}
		}


		public XML layer_name_xml_generate() {
			XML xml_layer_names = new XML("layer_names");
			// Unnamed layers are left out, so the XML can hold fewer than layer_count entries.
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


		public void layer_set_values_all(Boolean layers_enabled) {
			debug_output("layer_set_values_all: " + layers_enabled + ", operating mode: " + operating_mode);
			for (int layer_id = 0; layer_id < layer_count; layer_id++) {
				layer_values[2][layer_id] = get_boolean_as_int(layers_enabled);
			}
			// Grid 2 is filled first as scratch and then copied into the grid for the current
			// mode. In mode 3 or any other mode only grid 2 changes, but the controls are still
			// refreshed.
			switch (operating_mode) {
				case 0:
					arrayCopy(layer_values[2], layer_values[0]);
					break;
				case 1:
				case 2:
					arrayCopy(layer_values[2], layer_values[1]);
					network_broadcast_message();
					break;
				default: // error
					break;

			}
			// TODO: Check for & update conditional states for preview layer values.
			ui_elements.layer_control_values_update(); // Update all grid objects.
		}


		public void layer_set_value(NetworkMessage network_message) {
			debug_output("layer_set_value for message: " + network_message.id + " layer_id: " + network_message.layer_id + ", value: " + network_message.layer_enabled);
			if (network_message.contains_valid_id) {
				if (network_message.contains_valid_status) {
					int affected_layer_count = network_message.affected_layer_ids.length;
					// A source_id of 0 or 1 names the target grid directly, and anything higher
					// falls back to the current operating mode. Layer ids from the message index
					// the arrays unchecked here, so the message must have validated them.
					int target_grid_id = operating_mode;
					if (network_message.source_id < 2) {
						target_grid_id = network_message.source_id;
					}
					for (int i = 0; i < affected_layer_count; i++) {
						debug_output("Grid " + target_grid_id + " layer_set_value (" + (i + 1) + " of " + affected_layer_count + ") for layer id: " + network_message.affected_layer_ids[i] + " to " + network_message.affected_layer_states_updated[i]);
						// In mode 3 or any unknown mode, nothing is written, yet the controls are
						// still refreshed below.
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
					// Only changes to the edit grid are broadcast; writes to grid 0 stay local.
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

		public XML layer_values_xml_generate(int grid_id) {
			XML xml_grid_value = new XML("grid");
			xml_grid_value.setInt("id", grid_id);
			xml_grid_value.setString("name", ui_elements.layer_grid_names[grid_id]);
			String binary_value = get_binary_string_from_array(layer_values[grid_id]);
			xml_grid_value.setString("value_binary", binary_value);
			xml_grid_value.setInt("value_int", get_int_from_binary_string(binary_value));
			return xml_grid_value;
		}


		public int[] layer_values_get(int grid_id) {
			int[] grid_values;
			// A grid id of -1 means the grid for the current mode: grid 0 in mode 0, grid 1
			// otherwise. The returned array is the live one, not a copy, so writing to it changes
			// the layer state.
			if (grid_id == -1) {
				switch (operating_mode) {
					case 0:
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


		public void layer_values_update_main() {
			// Processing's arrayCopy(src, dst) copies its first argument into its second, so this
			// overwrites grid 1 with grid 0.
			arrayCopy(layer_values[0], layer_values[1]);
			ui_elements.layer_control_values_update(); // Update all grid objects.
		}


		public void layer_values_update_preview() {
			// This overwrites grid 0 with grid 1, the reverse of layer_values_update_main.
			arrayCopy(layer_values[1], layer_values[0]);
			ui_elements.layer_control_values_update(); // Update all grid objects.
		}


		public void network_broadcast_check() {
			// Broadcast data automatically if in layer/preview mode.
			if (operating_mode == 1 || operating_mode == 2) { // TODO: Not in layer/preview mode? - needs to manually pass bin value / int
				network_broadcast_message();
			}
		}


		public String layer_values_get_binary_string(int grid_id) {
			int[] grid_values_array = layer_values_get(grid_id);
			return get_binary_string_from_array(grid_values_array);
		}


		public void network_broadcast_message() {
			if (app_broadcasting) {
				// This always reads grid 1, whatever the operating mode, so the broadcast carries
				// the edit grid's states.
				String binary_string = layer_values_get_binary_string(1); // Edit grid layer states // TODO - Should this check operating mode first?
				int binary_int_value = get_int_from_binary_string(binary_string);
				if (binary_int_value == 0 && pref_force_all_layers_to_zero) {
					// 1073741824 is 2^30. It is sent in place of 0 only when the preference is on,
					// so a receiver still gets a nonzero value while every layer is off.
					binary_int_value = 1073741824; // bit 30 enabled (all lower bits are off)
				}
				debug_output("IntValue from Binary: " + binary_int_value);
				debug_output("Binary: " + binary_string);
				String message = "enableLayerCond " + binary_int_value + " $0D";
				debug_output("Network broadcast at: " + generate_timestamp() + " : " + message); // TODO: Do we need to save broadcast outgoing messages?
				debug_output("Broadcasting to " + client_connections.size() + " client IP addresses");
				String client_ip_address = "";
				for (AppClient client : client_connections) {
					debug_output("Broadcasting to " + client.name + ": " + message);
					client_ip_address = client.get_address();
					// The same text goes by UDP to every known client on port 3040, one send per
					// entry in client_connections.
					app_server_udp.app_connection_udp.send(message, client_ip_address, 3040);
				}
			}
		}


		public void network_client_connection(NetworkMessage network_message) {
			String connection_address = network_message.source_ip;
			// An argument, when present, overrides the sender's address as the client IP.
			if (network_message.argument_count_validated > 0) {
				connection_address = network_message.message_parts[1]; // Client IP address sent as argument.
			}
			debug_output("network_client_connection: " + network_message.network_command_id + " from: " + connection_address);
			if (is_ip4_address(connection_address)) { // client_ip String
				// Connect adds only unknown addresses and disconnect removes only known ones, so a
				// repeated connect or a stray disconnect does nothing.
				if (client_ip_lookup_list.hasKey(connection_address)) {
					if (network_message.network_command_id == 1) { // Only disconnect client if this is a disconnect command.
						int client_id = client_ip_lookup_list.get(connection_address);
						client_connection_delete(connection_address, client_id);
					}
				} else {
					if (network_message.network_command_id == 0) {
						client_connection_add(connection_address, network_message.source_port, "");
					}
				}
			} else {
				debug_output("Error: Client IP does not appear to be valid IP4 address.");
			}
		}


		public void network_command_alias_list_build() {
			// The ids 0 to 9 here must match the cases in network_command_dispatch and the range
			// checked in network_command_is_layer_related.
			network_command_alias_list.set("client_connect", 0);
			network_command_alias_list.set("clientconnect", 0);
			network_command_alias_list.set("connect", 0);
			// Disconnect
			network_command_alias_list.set("client_disconnect", 1);
			network_command_alias_list.set("clientdisconnect", 1);
			network_command_alias_list.set("disconnect", 1);
			// Enable Layer
			network_command_alias_list.set("enable_layer", 2);
			network_command_alias_list.set("enablelayer", 2);
			network_command_alias_list.set("layer_enable", 2);
			network_command_alias_list.set("layerenable", 2);
			network_command_alias_list.set("enable_condition", 2);
			network_command_alias_list.set("enablecondition", 2);
			// Disable Layer
			network_command_alias_list.set("disable_layer", 3);
			network_command_alias_list.set("disablelayer", 3);
			network_command_alias_list.set("layer_disable", 3);
			network_command_alias_list.set("layerdisable", 3);
			network_command_alias_list.set("disable_condition", 3);
			network_command_alias_list.set("disablecondition", 3);
			// Toggle Layer
			network_command_alias_list.set("toggle_layer", 4);
			network_command_alias_list.set("togglelayer", 4);
			network_command_alias_list.set("layer_toggle", 4);
			network_command_alias_list.set("layertoggle", 4);
			network_command_alias_list.set("toggle_condition", 4);
			network_command_alias_list.set("togglecondition", 4);
			// Set Layer
			network_command_alias_list.set("set_layer", 5);
			network_command_alias_list.set("setlayer", 5);
			network_command_alias_list.set("layer_set", 5);
			network_command_alias_list.set("layerset", 5);
			network_command_alias_list.set("set_condition", 5);
			network_command_alias_list.set("setcondition", 5);
			// Enable all Layers / All Layers On
			network_command_alias_list.set("enable_all", 6);
			network_command_alias_list.set("enableall", 6);
			// Disable all Layers / All Layers Off
			network_command_alias_list.set("disable_all", 7);
			network_command_alias_list.set("disableall", 7);
			// Take
			network_command_alias_list.set("take", 8);
			// Recall a preset
			network_command_alias_list.set("recall_preset", 9);
			network_command_alias_list.set("recallpreset", 9);
			network_command_alias_list.set("preset_recall", 9);
			network_command_alias_list.set("presetrecall", 9);
			network_command_alias_list.set("preset", 9);
		}


		public void network_command_dispatch(NetworkMessage network_message) {
			debug_output("Dispatching command for network message: " + network_message.id);
			// Abandon command if any error or unrecognised
			if (network_message.contains_valid_command) {
				switch (network_message.network_command_id) {
					case 0:
					case 1:
						network_client_connection(network_message);
						break;
					case 2:
					case 3:
					case 4:
					case 5:
						layer_set_value(network_message);
						break;
					// Cases 6 and 7 both pass the message's layer_enabled flag, so the on or off
					// value comes from the parsed message, not from the case.
					case 6: // Enable all Layers / All Layers On
						layer_set_values_all(network_message.layer_enabled);
						break;
					case 7: // Disable all Layers / All Layers Off
						layer_set_values_all(network_message.layer_enabled);
						break;
					case 8: // Take
						perform_take();
						break;
					case 9: // Recall a preset
						preset_recall(network_message.layer_id);
						break;
				}
				// Any valid command is marked completed (status 2), even if its id matches no
				// case.
				network_message.set_time_end();
				network_message.set_status(2); // Completed
			} else {
				debug_output("Invalid network command: " + network_message.network_command_id);
			}
		}


		public Boolean network_command_is_layer_related(int command_id) {
			// Only ids 2 to 5 (enable, disable, toggle, set) count as layer commands.
			if (command_id > 1 && command_id < 6) {
				return true;
			} else {
				return false;
			}
		}


		public void network_message_add(String message, String source_ip, int source_port, int source_id) {
			// The id is the list size, so it equals the message's list index. The message is
			// stored before it is processed, so it is kept even if processing fails.
			int new_message_id = network_messages.size();
			debug_output("Added new network message " + new_message_id + " at : " + generate_timestamp());
			NetworkMessage new_message = new NetworkMessage(new_message_id, message, source_ip, source_port, source_id);
			network_messages.add(new_message);
			new_message.process_message();
		}

	}

}
