import controlP5.Bang;
import controlP5.Button;
import controlP5.ControlP5;
import controlP5.ScrollableList;
import controlP5.Textfield;
import controlP5.Textlabel;
import controlP5.Toggle;

import processing.core.PApplet;

/**
 * Processing sketch. project, ui and ui_elements are created when the sketch object is built, and
 * the inner UiElements class reads and writes the project and ui of this same instance.
 */
public class WoConditionalLayers extends PApplet {

  Project project = new Project();
  UI ui = new UI();
  UiElements ui_elements = new UiElements();

  // This class contains all of the UI elements - cp5 controllers and such
  public class UiElements {
    ControlP5 controls;

    ScrollableList dropdownlist_client_select;
    ScrollableList dropdownlist_layergroup_select;
    ScrollableList dropdownlist_layergroup_type;
    ScrollableList dropdownlist_preset_recall;
    ScrollableList dropdownlist_preset_edit;
    ScrollableList dropdownlist_project_mode;

    /**
     * Prefix for the layer grid buttons. Combined with a grid name and layer id it forms the cp5
     * control name.
     */
    String layer_grid_button_name_stem = "grid";
    String[] layer_grid_names = {"prev", "main"};

    //////////
    // UPDATE FUNCTIONS FOR CP5 CONTROLS
    //////////

    // This creates the menu of client connections
    public void client_connections_menu_update() {
      // Controls only exist once the UI is ready, so before that this update does nothing.
      if (ui.ready) {
        int client_count = project.client_connections.size();
        String menu_text = "";
        String client_name = "";
        String client_name_truncated = "";
        // Broadcasting is off while the list is cleared and refilled, so rebuilding the menu does
        // not fire selection events back into the app. It is turned back on once, after both
        // branches, so no path may return before that.
        dropdownlist_client_select.setBroadcast(false); // initialize the dropdown menu, start by clearing all of existing items
        dropdownlist_client_select.clear();
        dropdownlist_client_select.setOpen(false);

        if (client_count > 0) {
          for (int i = 0; i < client_count; i++) {
            AppClient client_connection = project.client_connections.get(i);

            client_name = client_connection.name;
            // Only the caption is truncated; the menu items keep the full name. A 30-character
            // name shows its first 22 characters in the caption, and min() keeps names shorter
            // than 22 whole rather than making substring throw.
            client_name_truncated = client_name.substring(0, min(22, client_name.length()));
            // Items are numbered from 1 for display, while the item value stays the zero-based
            // list index. For example, the first client is "1: name" with value 0.
            menu_text = str(i + 1) + ": " + client_name;
            dropdownlist_client_select.addItem(menu_text, i);

            // The caption is only set when the current connection matches an entry in the list.
            // Otherwise the caption is left as it was.
            if (project.current_connection != null) {
              if (client_connection.id == project.current_connection.id) {
                dropdownlist_client_select.setCaptionLabel(str(i + 1) + ": " + client_name_truncated);
              }
            }
          }

          // The menu is only unlocked when there is at least one client. The else branch locks it
          // and resets the caption.
          if (client_count > 0) {
            dropdownlist_client_select.setLock(false);
          }
        }
        else {
          dropdownlist_client_select.setCaptionLabel("Client Connections").setLock(true);
        }

        dropdownlist_client_select.setBroadcast(true);

        Textlabel label_client_count = (Textlabel) controls.get(Textlabel.class, "label_client_count");
        // The count is shown with no fixed width, e.g. 3 clients give "3 Clients".
        label_client_count.setText(nf(client_count, 1, 0) + " Clients");
      }
    }

    // fills the client connection controls with the current connection's values
    public void client_connection_control_update_values() {
      if (ui.ready) {
        if (project.current_connection != null) {
          Textfield textfield_client_ip = (Textfield) controls.get(Textfield.class, "textfield_client_ip");
          textfield_client_ip.setText(project.current_connection.ip_address);

          Textfield textfield_client_port = (Textfield) controls.get(Textfield.class, "textfield_client_port");
          // The port is shown as a plain decimal number.
          textfield_client_port.setText(Integer.toString(project.current_connection.port));

          Textfield textfield_client_name = (Textfield) controls.get(Textfield.class, "textfield_client_name");
          textfield_client_name.setText(project.current_connection.name);
        }
        else {
          // With no connection selected, the fields are emptied rather than left showing the
          // previous connection.
          client_connection_controls_clear();
        }
      }
    }

    // clears controls, when no client connection is selected
    public void client_connection_controls_clear() {
      if (ui.ready) {
        Textfield textfield_client_ip = (Textfield) controls.get(Textfield.class, "textfield_client_ip");
        textfield_client_ip.setText("");

        Textfield textfield_client_port = (Textfield) controls.get(Textfield.class, "textfield_client_port");
        textfield_client_port.setText("");

        Textfield textfield_client_name = (Textfield) controls.get(Textfield.class, "textfield_client_name");
        textfield_client_name.setText("");
      }
    }

    // This updates the colour swatch buttons / controls
    public void colour_swatches_update() {
    }

    // This changes the state of the grid cells in the layer grids, according to the current project layer values
    // Layer grid cells are displayed on the screen as colour swatch buttons
    public void layer_control_values_update() {
      String control_name = "";
      for (int layer_id = 0; layer_id < project.layer_count; layer_id++) {
        for (int control_grid = 0; control_grid < layer_grid_names.length; control_grid++) { // loops through all control grids
          // Button names are stem_grid_layer, e.g. "grid_main_4" for layer 4 of grid 1. The order
          // of layer_grid_names must match the first index of layer_values, and a Bang with that
          // name must exist for every layer below layer_count.
          control_name = layer_grid_button_name_stem + "_" + layer_grid_names[control_grid] + "_" + str(layer_id);

          int status_colour = get_colour_from_status(project.layer_values[control_grid][layer_id], false);
          Bang bang_grid_value = (Bang) controls.get(Bang.class, control_name);
          bang_grid_value.setColorForeground(status_colour);
        }
      }

      // The text labels are refreshed here so they always show the same values as the grid colours
      // just set.
      ui_elements.layer_text_values_update();
    }

    // This updates the lock states of the layer control buttons, to prevent layers from being assigned to two groups
    // A layer can only be assigned to one group at a time
    public void layer_control_group_lock_update() {
      String control_name = ""; // name of the cp5 control, for accessing it for updates/ display changes
      int layer_control_group_id = -1;
      Bang bang_grid;

      for (int layer_id = 0; layer_id < project.layer_count; layer_id++) {
        // Only the buttons of the first grid are locked or unlocked
        control_name = layer_grid_button_name_stem + "_" + layer_grid_names[0] + "_" + str(layer_id);

        if (project.operating_mode == 3) { // 3: layer group editing mode
          layer_control_group_id = project.layer_id_group_lookup[layer_id];
          // The layer lookup holds -1 for a layer in no group. In mode 3, current_layergroup must
          // be set, because its id is read here.
          if (layer_control_group_id == -1 || layer_control_group_id == project.current_layergroup.id) { // only unlocks the button if it's unassigned to a layer group, or if it's assigned to the group being edited
            bang_grid = (Bang) controls.get(Bang.class, control_name);
            bang_grid.setLock(false);
          } 
          else {
            bang_grid = (Bang) controls.get(Bang.class, control_name);
            bang_grid.setLock(true);
          }
        }
        else {
          bang_grid = (Bang) controls.get(Bang.class, control_name); // Otherwise, if not in edit layers mode, unlocks the button
          bang_grid.setLock(false);
        }
      }
    }

    // This updates the layer name textfields with the current layer's name
    public void layer_name_textfield_update() {
      if (ui.ready) {
        String layer_name = "- Layer Name -";
        String machine_name = "";

        // The short-circuit keeps layer_names from being indexed with -1 when no layer is
        // selected. In that case the placeholder text is shown and the machine-name label is
        // emptied.
        if (project.layer_id_current > -1 && project.layer_names[project.layer_id_current] != null) {
          layer_name = project.layer_names[project.layer_id_current];
          machine_name = sanitize_network_string(layer_name);
        }

        Textfield textfield_layer_name = (Textfield) controls.get(Textfield.class, "textfield_layer_name");
        textfield_layer_name.setText(layer_name);

        Textlabel label_layer_name_machine = (Textlabel) controls.get(Textlabel.class, "label_layer_name_machine");
        label_layer_name_machine.setText(machine_name);
      }
    }

    // This displays text values for each grid of layer values
    public void layer_text_values_update() {
      for (int grid_id = 0; grid_id < layer_grid_names.length; grid_id++) {
        String binary_string = project.layer_values_get_binary_string(grid_id);
        int binary_int_value = get_int_from_binary_string(binary_string);

        // The label reads "<binary string> - INTEGER: <value>". For each grid, it is written to
        // "label_data_prev" or "label_data_main".
        String display_text = binary_string;
        display_text += " - INTEGER: ";
        display_text += binary_int_value;
        String control_name = "label_data_" + layer_grid_names[grid_id];

        Textlabel layer_values_str_label = (Textlabel) controls.get(Textlabel.class, control_name);
        layer_values_str_label.setText(display_text);
      }
    }
    
    // This updates UI elements that show the data for the current layer group
    public void layer_group_data_update() {
      if (ui.ready) {
        if (project.current_layergroup != null) {
          Textfield textfield_layergroup_name = (Textfield) controls.get(Textfield.class, "textfield_layergroup_name");
          textfield_layergroup_name.setText(project.current_layergroup.name);

          Textlabel label_layergroup_member_count = (Textlabel) controls.get(Textlabel.class, "label_layergroup_member_count");
          // For example, a group with 3 members shows "3 Members".
          label_layergroup_member_count.setText(str(project.current_layergroup.get_member_count()) + " Members");

          Textlabel label_layergroup_name_machine = (Textlabel) controls.get(Textlabel.class, "label_layergroup_name_machine");
          label_layergroup_name_machine.setText(project.current_layergroup.machine_name);

          ((Button) controls.get(Button.class, "button_layergroup_delete")).setLock(false);

          ((Button) controls.get(Button.class, "button_layergroup_swatch"))
            .setColorBackground(project.current_layergroup.get_colour())
            .setColorActive(project.current_layergroup.get_colour());

          ((Button) controls.get(Button.class, "button_layergroup_edit")).setLock(false);

          // Broadcasting is off while the type is set, so showing the current group's type does
          // not run the type-change handler and write back into the group.
          dropdownlist_layergroup_type.setBroadcast(false).setValue(project.current_layergroup.type).setBroadcast(true); // shows the group's type without broadcasting the change
        } 
        else {
          Textfield textfield_layergroup_name = (Textfield) controls.get(Textfield.class, "textfield_layergroup_name");
          textfield_layergroup_name.setText("- Group Name -");

          Textlabel label_layergroup_member_count = (Textlabel) controls.get(Textlabel.class, "label_layergroup_member_count");
          label_layergroup_member_count.setText("");

          Textlabel label_layergroup_name_machine = (Textlabel) controls.get(Textlabel.class, "label_layergroup_name_machine");
          label_layergroup_name_machine.setText("");

          ((Button) controls.get(Button.class, "button_layergroup_delete")).setLock(true);

          ((Button) controls.get(Button.class, "button_layergroup_edit")).setLock(true);
        }
      }
    }

    // this updates the caption of the layer group edit button
    // the project mode menu is locked while the group editor is active
    public void layer_group_edit_controls_status_update() {
      if (ui.ready) {
        if (project.operating_mode == 3) { // 3: layer group editing mode
          ((Button) controls.get(Button.class, "button_layergroup_edit")).setCaptionLabel("END EDITING");
          // Locking the mode menu keeps operating_mode at 3 until editing is ended through the
          // edit button, whose caption switches to "END EDITING".
          dropdownlist_project_mode.setLock(true);
        }
        else {
          ((Button) controls.get(Button.class, "button_layergroup_edit")).setCaptionLabel("EDIT LAYERS");
          dropdownlist_project_mode.setLock(false);
        }
      }
    }

    // This creates the menu of layer groups
    public void layer_group_menu_update() {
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

          // This also unlocks the delete and edit buttons even when no group is current.
          // layer_group_data_update locks them again when current_layergroup is null, so it has to
          // run after this method.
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
      // The Boolean is unboxed by each setLock call, so passing null throws.
      dropdownlist_layergroup_select.setLock(locked_status);
      dropdownlist_layergroup_type.setLock(locked_status);
      ((Button) controls.get(Button.class, "button_layergroup_delete")).setLock(locked_status);
      ((Button) controls.get(Button.class, "button_layergroup_edit")).setLock(locked_status);
      ((Textfield) controls.get(Textfield.class, "textfield_layergroup_name")).setLock(locked_status);
    }

    // this updates the UDP and OSC server control buttons and the broadcast control buttons
    public void network_status_controls_update() {
      if (ui.ready) {
        String[] status_text = {"OFFLINE", "ONLINE"};

        // get_boolean_as_int is used as an index into the two-entry status_text, so it must return
        // 0 or 1. Index 0 is the offline label and index 1 the online label.
        Boolean server_status = project.app_server_udp.status_get();
        ((Button) controls.get(Button.class, "button_server_udp_toggle"))
          .setColorBackground(
            get_colour_from_boolean_status(server_status, false)
            ).setLabel(
              status_text[get_boolean_as_int(server_status)]
              );
        ((Button) controls.get(Button.class, "button_server_udp_status"))
          .setColorBackground(
            get_colour_from_boolean_status(server_status, false)
            );

        server_status = project.app_server_osc.status_get();
        ((Button) controls.get(Button.class, "button_server_osc_toggle"))
          .setColorBackground(
            get_colour_from_boolean_status(server_status, false)
            ).setLabel(
              status_text[get_boolean_as_int(server_status)]
              );
        ((Button) controls.get(Button.class, "button_server_osc_status"))
          .setColorBackground(
            get_colour_from_boolean_status(server_status, false)
            );

        // The broadcast state is a plain project flag, not a server status.
        server_status = project.app_broadcasting;
        ((Button) controls.get(Button.class, "button_app_broadcast_toggle"))
          .setColorBackground(
            get_colour_from_boolean_status(server_status, false)
            ).setLabel(
              status_text[get_boolean_as_int(server_status)]
              );
        // status_text is rebuilt on every call, so overwriting index 1 here only changes the label
        // of the broadcast status button below, which reads "BROADCASTING" instead of "ONLINE". It
        // must stay after the broadcast toggle button, which still shows "ONLINE".
        status_text[1] = "BROADCASTING";
        ((Button) controls.get(Button.class, "button_app_broadcast_status"))
          .setColorBackground(
            get_colour_from_boolean_status(server_status, false)
            ).setLabel(
              status_text[get_boolean_as_int(server_status)]
              );
      }
    }

    // This updates UI elements that show the data for the current preset
    public void preset_data_update() {
      if (ui.ready) {
        if (project.current_preset != null) {
          Textfield textfield_preset_name = (Textfield) controls.get(Textfield.class, "textfield_preset_name");
          textfield_preset_name.setText(project.current_preset.name);

          Textlabel label_preset_name_machine = (Textlabel) controls.get(Textlabel.class, "label_preset_name_machine");
          label_preset_name_machine.setText(project.current_preset.machine_name);

          ((Button) controls.get(Button.class, "button_preset_update")).setLock(false);
          ((Button) controls.get(Button.class, "button_preset_recall")).setLock(false);
          ((Button) controls.get(Button.class, "button_preset_delete")).setLock(false);
        } 
        else {
          Textfield textfield_preset_name = (Textfield) controls.get(Textfield.class, "textfield_preset_name");
          textfield_preset_name.setText("- Preset Name -");

          Textlabel label_preset_name_machine = (Textlabel) controls.get(Textlabel.class, "label_preset_name_machine");
          label_preset_name_machine.setText("");

          ((Button) controls.get(Button.class, "button_preset_update")).setLock(true);
          ((Button) controls.get(Button.class, "button_preset_recall")).setLock(true);
          ((Button) controls.get(Button.class, "button_preset_delete")).setLock(true);
        }
      }
    }

    // This updates both preset menus, one for preset recall and one for preset editing
    public void preset_menus_update() {
      if (ui.ready) {
        int preset_count = project.layer_presets.size();
        String menu_text = "";
        String preset_name = "";
        String preset_name_truncated = "";

        // Both preset menus are rebuilt together and share the same item values, so an index
        // picked in either menu points at the same preset.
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

            if (project.current_preset != null && layer_preset.id == project.current_preset.id) {
              dropdownlist_preset_recall.setCaptionLabel(str(i + 1) + ": " + preset_name_truncated);
              dropdownlist_preset_edit.setCaptionLabel(str(i + 1) + ": " + preset_name_truncated);
            }
          }

          // Menus are unlocked only when there are at least two presets. With exactly one preset,
          // the lock state is left as it was.
          if (preset_count > 1) {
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
      ((Toggle) controls.get(Toggle.class, "toggle_pref_take_auto_switch"))
      .setBroadcast(false).setValue(project.pref_take_auto_switch).setBroadcast(true);

      ((Toggle) controls.get(Toggle.class, "toggle_pref_use_keyboard_shortcuts"))
      .setBroadcast(false).setValue(project.pref_use_keyboard_shortcuts).setBroadcast(true);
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
        switch (project.operating_mode) {
        // Only mode 3 hides the "prev" data label. No other mode makes it visible again here, so
        // it keeps whatever visibility it last had.
        case 3: // layer group editing mode
          ((Textlabel) controls.get(Textlabel.class, "label_data_prev")).setVisible(false);
          break;
        }

        client_connections_menu_update();
        // Group locks are set before the grid colours and labels, and the menus are rebuilt before
        // the data fields that depend on the current selection.
        layer_control_group_lock_update();
        layer_control_values_update();
        layer_name_textfield_update();
        layer_group_menu_update();
        layer_group_edit_controls_status_update();
        network_status_controls_update();
        preset_menus_update();
        preset_data_update();
        move_controls();
      }
    }
  }

}
