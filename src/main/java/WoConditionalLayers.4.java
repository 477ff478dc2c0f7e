import controlP5.ScrollableList;

import java.io.File;
import java.util.ArrayList;

import processing.core.PApplet;
import processing.data.IntDict;
import processing.data.XML;

/**
 * Processing sketch holding the project data and its UI, with project file loading and saving.
 */
public class WoConditionalLayers extends PApplet {

	Project project = new Project();
	UI ui = new UI();
	UiElements ui_elements = new UiElements();
	
	// the main application data class 
	class Project {
		
		// app constants
		int layer_count_max = 30;
		
		// the core data
		int[][] layer_values;
		String[] layer_names;
		IntDict layer_machine_name_lookup;
		ArrayList<AppClient> client_connections;
		AppClient current_connection;
		int operating_mode;
		int operating_mode_previous;
		String[] operating_mode_labels = {"Mode: Preview", "Mode: Live", "Mode: Network"};
		ArrayList<LayerGroup> layer_groups;
		LayerGroup current_layergroup;
		ArrayList<LayerPreset> layer_presets;
		LayerPreset current_preset;
		

		// user preferences
		Boolean pref_take_auto_switch;
		Boolean pref_use_keyboard_shortcuts;
		Boolean pref_force_all_layers_to_zero;
		
				
		// declare a method for setting the operating mode of the main project
		public void operating_mode_set( int new_project_mode) {
		
			// a simple case, but there's additional logic to call 
			// so might as well dress it up a bit
			if (new_project_mode <= operating_mode_labels.length) {
				// Re-setting the current mode does nothing, so operating_mode_previous still holds
				// the mode that came before it. The bound above admits 0 to 3 (three labels), and
				// mode 3 is handled below.
				if (new_project_mode != operating_mode) {
					
					operating_mode_previous = operating_mode;
					operating_mode = new_project_mode;
					debug_output("Project set_operating_mode: "+operating_mode+" (from "+operating_mode_previous+")");
					// Each mode sets its own mix of enabled grid, take and layer controls. Mode 2
					// disables all of them.
					switch (operating_mode) {
						case 0:
							ui_elements.enable_layer_grid_controls(0,true);
							ui_elements.display_layer_grid_controls(0,true);
							ui_elements.enable_layer_grid_controls(1,true);
							ui_elements.enable_take_button(true);
							ui_elements.enable_layer_controls(true);
							break;
						case 1:
							ui_elements.enable_layer_grid_controls(0,false);
							ui_elements.display_layer_grid_controls(0,false);
							ui_elements.enable_layer_grid_controls(1,true);
							ui_elements.enable_take_button(false);
							ui_elements.enable_layer_controls(true);
							break;
						case 2:
							ui_elements.enable_layer_grid_controls(0,false);
							ui_elements.display_layer_grid_controls(0,false);
							ui_elements.enable_layer_grid_controls(1,false);
							ui_elements.enable_take_button(false);
							ui_elements.enable_layer_controls(false);
							break;
						case 3:
							ui_elements.enable_layer_grid_controls(0,true);
							ui_elements.display_layer_grid_controls(0,true);
							ui_elements.enable_layer_grid_controls(1,false);
							ui_elements.enable_take_button(false);
							ui_elements.enable_layer_controls(false);
							break;
					}
				(( ScrollableList) ui_elements.dropdownlist_project_mode.setBroadcast(false)).setValue(operating_mode).setOpen(false).setBroadcast(true);
					ui_elements.update_all_controls();
				}
			}
			
		}
		
		// perform a live "take"
		public void perform_take() {
			// Grid 1 is saved into grid 2 before layer_values_update_main runs, so the values it
			// held before the take survive it. They are then copied into grid 0 below.
			if (pref_take_auto_switch == true) {
				arrayCopy(layer_values[1],layer_values[2]);
			}
			layer_values_update_main();
			if (pref_take_auto_switch == true) {
				arrayCopy(layer_values[2],layer_values[0]);
				ui_elements.layer_control_values_update();
			}
			// The broadcast is sent on every take, whatever the auto switch preference is.
			network_broadcast_message();
		}
		
		// set a preference against the main project
		public void preference_toggle(String pref_name, Boolean pref_status) {
			// Unknown preference names are ignored. Each check is separate, so only an exact match
			// changes a value.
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
			// The new preset's id is its index in layer_presets at the moment it is added.
			int preset_id = layer_presets.size();
			current_preset = new LayerPreset(preset_id);
			layer_presets.add(current_preset);	
			ui.message_display("Added new preset ("+get_number_from_id(current_preset.id)+") : "+current_preset.name);
			ui_elements.preset_menus_update();	
			ui_elements.preset_data_update();
		}

		// add a layer preset with the currently selected values & then capture the current values in this grid
		public void preset_capture_grid() {
			preset_add();
			// preset_add has just made the new preset current, so the captured values go into that
			// preset.
			current_preset.set_array_value(layer_values_get(-1));  
		}	
		
		// delete the current layer preset (not all of the presets)
		public void preset_current_delete() {
			ui.message_display("Deleted preset ("+get_number_from_id(current_preset.id)+") : "+current_preset.name);
			// The preset id is used as a list index here, so this removes whatever preset sits at
			// that position. current_preset must be non-null on entry, and it stays null if the
			// list ends up empty.
			int remove_id = current_preset.id;
			current_preset = null;
			layer_presets.remove(remove_id);	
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
			// Out-of-range ids are ignored and the current preset is left as it was.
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
			current_preset.set_array_value(layer_values_get(-1));	 
			ui.message_display("Updated Preset ("+get_number_from_id(current_preset.id)+").");
		}
				
		// re-load a layer preset
		public void preset_recall(int preset_id) {
			if ((preset_id >= 0) && (preset_id < layer_presets.size())) {
				LayerPreset recall_preset = layer_presets.get(preset_id);
				// arrayCopy copies the whole preset array, so the target grid row must be at least
				// as long as value_array.
				arrayCopy(recall_preset.value_array,layer_values[get_current_grid_id()]);
				// then broadcast and update the UI with the new values
				network_broadcast_check();
				ui_elements.layer_control_values_update();
			} else {
				debug_output("Error: Invalid Preset ID ("+preset_id+") supplied.");
			}
		}
		
		public void preset_delete(int preset_id) {
			debug_output("preset_delete: "+preset_id);
			// Ids at or beyond the list size are ignored.
			if (preset_id < layer_presets.size()) {
				layer_presets.remove(preset_id);
			}			
		}
		
		
		// re-initialise the project, by removing all clients / groups / presets / layer names
		public void reset_project() {
		
			// remove any client connections
			for (int i = (client_connections.size()-1); i>=0; i--){
				current_connection = client_connections.get(i);
				client_connection_delete(current_connection.ip_address,current_connection.id);
			}
			
			// remove any layer groups
			for (int i = (layer_groups.size()-1); i>=0; i--) {
				current_layergroup = layer_groups.get(i);
				layer_group_delete(current_layergroup.id);
			}			
			
			// reset any layer presets
			for (int i = (layer_presets.size()-1); i>=0; i--) {
				// Clear current_preset first so it never points at a removed preset.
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
		
		public void update_layer_value_from_ui(String ui_control_element_name, int ui_control_element_id) {
			// In mode 3 a control click toggles the layer's membership in the current group
			// instead of sending a condition message.
			if (operating_mode == 3) {
				current_layergroup.layer_toggle_status(ui_control_element_id);
			} else {
				// Names of 8 characters or fewer are skipped before a grid name is extracted from
				// them.
				if (ui_control_element_name.length() > 8) {
					String grid_name = get_grid_name_from_control(ui_control_element_name);
					int source_id = 0;
					if ((grid_name.equals(ui_elements.layer_grid_names[0])) || (grid_name.equals(ui_elements.layer_grid_names[1]))) {
						if (grid_name.equals(ui_elements.layer_grid_names[1])) {
							source_id = 1;
						}
						String ui_message = "toggleCondition "+get_number_from_id(ui_control_element_id);
						// Source 0 is the first grid and 1 the second, and the message is queued
						// to the local address.
						network_message_add(ui_message,"127.0.0.1",0,source_id);
					}
				}
			}
		}
		
		
	}
	public void file_load_check(File project_filepath_input) {
		// A null file means no file was chosen, so nothing is loaded.
		if (project_filepath_input != null) {
			project.filepath = project_filepath_input.getAbsolutePath();
			file_load_xml();
		}
	}
	
	// read the existing Project settings from an XML file
	// the existing Project is reset before the XML settings are read
	public void file_load_xml() {
	
		Boolean loading_completed = false;
		debug_output("load_project_file: "+project.filepath);
		ui.message_display("Loading Project file ...");
		// close the colour picker, and other windows, otherwise they temporarily hang around in the new grid
		ui.display_colourpicker(false);

	    XML xml_project_file;
	    xml_project_file = loadXML(project.filepath);
		
	    // Parse Project Settings from the XML
		if (xml_project_file != null) {
		
			// check the XML version and locale
			if (xml_project_file.hasAttribute("xml_version")) {
				debug_output("Loaded project file with XML version: "+xml_project_file.getString("xml_version"));
				debug_output("XML file has locale: "+xml_project_file.getString("locale"));
				project.filename = xml_project_file.getString("name");
			}

			// clear all existing components
			project.reset_project();
			// UI stays inactive for the whole load and is re-enabled only when loading_completed
			// is set. A failed load leaves it inactive.
			ui.active = false;
			
			// read through the preferences
			XML[] project_prefs = xml_project_file.getChild("project_preferences").getChildren("setting");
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
			ui.message_display("Error loading Project XML file.");
	    }
		
		// update the UI elements, if the file was loaded successfully
		if (loading_completed) {
			ui.message_display("Project file loaded successfully.");
			ui.active = true;
			// Controls are refreshed only once the UI reports ready.
			if (ui.ready) { 
				ui_elements.update_all_controls();
			}
		}
	}
	
	
	public void file_load_client_connection(XML client_connection) {

		debug_output("Parsing client connection: "+client_connection.getString("ip")+", "+client_connection.getInt("port")+", "+client_connection.getString("name"));
		project.client_connection_add(client_connection.getString("ip"),client_connection.getInt("port"),client_connection.getString("name"));
	}
	
	
	public int file_load_colour(XML colour_data) {
		// r, g and b default to -1 so a missing channel can be detected. Alpha defaults to opaque
		// 255. Example: r=10, g=20 with no b gives the named fallback colour.
		int r = colour_data.getInt("r",-1);
		int g = colour_data.getInt("g",-1);
		int b = colour_data.getInt("b",-1);
		int a = colour_data.getInt("a",255);
		debug_output("Parsing Colour: r:"+r+",g:"+g+",b:"+b+",a:"+a);
		if ((r >= 0) && (g >= 0) && (b >= 0) && (a >= 0)) {
			return color(r,g,b,a);
		} else {
			return ui.colour_get_by_name("jdoe");
		}

	}
	
	
	public void file_load_grid_value(XML grid_value) {
		int grid_id = grid_value.getInt("id");
		debug_output("Parsing grid id: "+grid_id+" "+grid_value.getString("name")+" = "+grid_value.getString("value_binary")+", "+grid_value.getString("value_int"));
		// An empty value_binary leaves that grid unchanged. grid_id is used directly as the row
		// index into layer_values.
		if (!grid_value.getString("value_binary").equals("")) {
			int[] binary_array = get_array_from_binary_string(grid_value.getString("value_binary"));
			// then update the relevant bank with the new original values
			arrayCopy(binary_array,project.layer_values[grid_id]);
		}		
	}
	
	
	public void file_load_layer_group(XML layer_group) {
		XML[] group_member_layers = layer_group.getChild("layers").getChildren("layer");
		XML[] group_colour = layer_group.getChildren("colour");
		debug_output("Parsing group: "+layer_group.getString("name")+" with "+group_member_layers.length+" layers");
		
		String group_name = layer_group.getString("name");
		int group_type = layer_group.getInt("type");
		// A group is created only when it has a name and a non-negative type.
		if (group_name != null) {
			if (group_type >= 0) {
				project.layer_group_add();				
				project.current_layergroup.set_name(layer_group.getString("name"));
				project.current_layergroup.set_type(group_type);

				// Each colour child overwrites the last, so the final one wins.
				for (int i=0; i < group_colour.length; i++) {
					project.current_layergroup.set_colour(file_load_colour(group_colour[i]));
				}
				
				int layer_id = -1;
				if (group_member_layers.length > 0) {
					for (int i=0; i < group_member_layers.length; i++) {
						layer_id = group_member_layers[i].getInt("id");
						// Stored layer ids pass through get_number_from_id before being added to
						// the group.
						project.current_layergroup.add_layer(get_number_from_id(layer_id));
					}
				}
			}
		}
	}	
	

	public void file_load_layer_name(XML layer_name) {
		int layer_id = layer_name.getInt("id");
		debug_output("Parsing name for layer id: "+layer_id+" "+layer_name.getString("name")+" = "+layer_name.getString("machine_name"));
		if (is_valid_layer_id(layer_id)) {
			project.layer_name_set(layer_id,layer_name.getString("name"));
		}
	}
	

	public void file_load_layer_preset(XML layer_preset) {	
		
		debug_output("Parsing layer preset: "+layer_preset.getString("name")+" = "+layer_preset.getString("value_binary"));
		String value_binary = layer_preset.getString("value_binary");
		layer_preset.getInt("value_int");
		// Presets without value_binary are skipped. preset_add makes the new preset current, so
		// the name and values below land on it.
		if (value_binary != null) {
			project.preset_add();
			project.current_preset.set_name(layer_preset.getString("name"));
			int[] value_array = get_array_from_binary_string(value_binary);
			project.current_preset.set_array_value(value_array);
		}	
		
	}
	

	public void file_load_preference(XML preference) {	
		
		String pref_name = preference.getString("id");
		debug_output("Parsing preference: "+pref_name+", "+preference.getString("type")+" = "+preference.getContent());
		// Preferences with empty content are ignored, but the toggle controls are still refreshed
		// below.
		if (!preference.getContent().equals("")) {
			if (pref_name.equals("app_broadcasting")) {
				project.app_broadcasting = get_boolean_from_string(preference.getContent());
			}
			if (pref_name.equals("operating_mode")) {
				// The mode goes through operating_mode_set so that the controls for that mode are
				// enabled as well. Unreadable content gives mode 0.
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
	
	
	public void file_load_server_setting(XML server_setting) {
		debug_output("Parsing server setting: "+server_setting.getString("type")+", "+server_setting.getInt("port")+", "+server_setting.getString("status"));
		String server_type = server_setting.getString("type");
		// Settings without a type are skipped. Only "UDP" and "OSC" affect a server.
		if (server_type != null) {
			int server_port = server_setting.getInt("port");
			Boolean server_active = get_boolean_from_string(server_setting.getString("status"));
			if (server_type.equals("UDP")) {
				project.app_server_udp.port_set(server_port);
				// The saved status decides whether the server is started or stopped after its port
				// is set.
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
		if (selection == null) {
			debug_output("Project save window was closed or the user hit cancel.");
		} else {
			// A trailing separator is added so file_save_data receives a folder path.
			String project_filepath_folder = selection.getAbsolutePath()+"/";
			debug_output("User selected folder: "+project_filepath_folder);
			file_save_data(project_filepath_folder);
		}
	}

}
