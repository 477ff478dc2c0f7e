import controlP5.CallbackEvent;
import controlP5.CallbackListener;
import controlP5.ControlFont;
import controlP5.Textarea;

import processing.core.PApplet;
import processing.core.PFont;

/**
 * Main sketch. It holds the project data, UI state and control registry that setup_ui_elements
 * turns into controls.
 */
public class WoConditionalLayers extends PApplet
{
  /******************************
  Global Variables
  ******************************/
  //Main State Variables
  Project project = new Project();
  UI ui = new UI();
  UiElements ui_elements = new UiElements();


  //user interface appearance
  String app_title = "Conditional Layer Utility";
  String app_version = "1.1.0";
  int copyright_year_end = 2018;
  
  

  PFont font_display_ui;



  /**
   * Builds every controlP5 tab and control once. It reads font_display_ui, project.layer_count,
   * the project port values and preference flags, so those must be set before it runs. All
   * coordinates here are 0,0; nothing in this method moves them before move_controls is called at
   * the end.
   */
  public void setup_ui_elements()
  {
    //tabs
    ui_elements.controls.setAutoDraw(true);
    // ControlFont takes an int size, so the scaled size is rounded first.
    ControlFont ui_font = new ControlFont(font_display_ui, round(ui.get_scaled_size(16)));

    for(int i=0; i<ui_elements.tab_name_labels.length; i++)
    {
      // Column 0 of each row is the tab's internal name and column 1 its visible label, so every
      // row needs at least two entries. The tab id is the row index.
      ui_elements.controls.addTab(ui_elements.tab_name_labels[i][0])
      .setLabel(ui_elements.tab_name_labels[i][1])
      .setId(i)
      .activateEvent(true)
      .setWidth(ui_elements.tab_dimensions[0])
      .setHeight(ui_elements.tab_dimensions[1]);

      // Looked up by the internal name just added, so the margin lands on the tab created in this
      // pass.
      ui_elements.controls.getTab(ui_elements.tab_name_labels[i][0]).getCaptionLabel()
      .getStyle().marginLeft = ui_elements.tab_caption_margin_left;
    }


    //add layer buttons
    String control_name = "";
    // Makes layer_count × grid-name-count bangs, e.g. 16 layers and 2 grids give 32. Changing
    // layer_count after this runs adds no bangs.
    for(int layer_id=0; layer_id<project.layer_count; layer_id++)
    {
      for(int control_grid=0; control_grid < ui_elements.layer_grid_names.length; control_grid++)
      {
        // Name is stem, grid name and zero-based layer id joined by underscores, e.g. layer_id 3
        // in grid "main" gives "<stem>_main_3". Names must differ, so each grid gets its own bang
        // per layer.
        control_name = ui_elements.layer_grid_button_name_stem + "_" + ui_elements.layer_grid_names[control_grid] + "_" + str(layer_id);
        
        // The id is the layer id alone, not the grid, so the same id repeats once per grid. The
        // label shows get_number_from_id(layer_id), not the raw index.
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
    ui_elements.controls.addTextlabel("label_header_program", "PROGRAM", 0, 0).moveTo("global");
    ui_elements.controls.addTextlabel("label_data_prev", "BINARY:\nINTEGER:", 0, 0).moveTo("global");
    ui_elements.controls.addTextlabel("label_data_main", "BINARY:\nINTEGER:", 0, 0).moveTo("global");
    
    ui_elements.controls.addTextlabel("label_header_network", "NETWORK", 0, 0).moveTo("global");
    ui_elements.controls.addTextlabel("label_controls_network_receive", "LISTENING", 0, 0).moveTo("global");
    ui_elements.controls.addTextlabel("label_controls_network_send", "SENDING", 0, 0).moveTo("global");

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

    // Locked so it only shows state and cannot be clicked. It sits on "global" while its toggle
    // lives in group_network.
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
    // Not moved, so it stays on the tab controlP5 gives new controls.
    ui_elements.controls.addTextlabel("label_app_version", version_text, 0, 0);

    String about_blurb = app_title + " for Watchout\n\n";
    about_blurb += "\u00a9" + " copyright " + copyright_year_end + " Alex Doe \n\n";
    about_blurb += "Built with Processing";
    ui_elements.controls.addTextlabel("label_app_about", about_blurb, 0, 0);


    ui_elements.controls.addButton("button_alexdoe")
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
    // With auto clear off, the typed text stays after Enter instead of being emptied.
    ui_elements.controls.addTextfield("textfield_project_filename", 0, 0, 20, 20)
      .setText("")
      .setCaptionLabel("Project File Name:")
      .setAutoClear(false);


    //network
    ui_elements.controls.addTextlabel("label_server_reception", "MESSAGE RECEPTION", 0, 0).moveTo("group_network");
    ui_elements.controls.addTextlabel("label_server_sending", "BROADCASTING", 0, 0).moveTo("group_network");

    ui_elements.controls.addTextlabel("label_client_count", "0 Clients", 0, 0).moveTo("group_network");

    // Pre-filled with the port as text; the int in project is the source of the shown value.
    ui_elements.controls.addTextfield("textfield_server_port_udp", 0, 0, 20, 20)
      .setText(str(project.app_port_udp))
      .setCaptionLabel("UDP Port:")
      .setAutoClear(false)
      .moveTo("group_network");
      ui_elements.controls.addButton("button_server_udp_toggle")
        .setLabel("OFFLINE")
        .moveTo("group_network");
        // Status display only. It is locked and placed on "global" so it shows on every tab.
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
        // Status display only, the same as the UDP indicator above.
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

    // Hidden until it is needed. Every callback action is passed on unfiltered, so choosing which
    // actions matter is up to colourpicker_event.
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
    ui_elements.dropdownlist_client_select.setBackgroundColor(color(120));
    ui_elements.dropdownlist_client_select.setCaptionLabel("Client Connections");
    ui_elements.dropdownlist_client_select.setBarHeight(20);
    ui_elements.dropdownlist_client_select.setItemHeight(18);
    // This list has no items yet at this point, so the value only sets a starting index for items
    // added later.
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
      // Like the client list, this starts empty, with value 0 ready for items added later.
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

      String[] layergroup_type_list = {"None (Visual only)", "Radio Buttons", "Linked", "Toggle", "Locked"};
      for(int i=0; i<layergroup_type_list.length; i++)
      {
        // Each item's value is its index in layergroup_type_list, so reordering or inserting
        // entries changes which number each behaviour reports.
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
      // no controlEvent during setup; line 400 turns it back on once the list is complete.
      ui_elements.dropdownlist_layer_select.setBroadcast(false);
      ui_elements.dropdownlist_layer_select.setBackgroundColor(color(120));
      ui_elements.dropdownlist_layer_select.setCaptionLabel("Layer Select");
      ui_elements.dropdownlist_layer_select.setBarHeight(20);
      ui_elements.dropdownlist_layer_select.setItemHeight(18);
      for(int i=0; i<project.layer_count; i++)
      {
        String item_label = "Layer " + str(get_number_from_id(i));
        // Item value is the zero-based layer id; only the label goes through get_number_from_id.
        ui_elements.dropdownlist_layer_select.addItem(item_label, i);
      }
      ui_elements.dropdownlist_layer_select.setValue(0.0F);
      ui_elements.dropdownlist_layer_select.setOpen(false);
      ui_elements.dropdownlist_layer_select
      .moveTo("group_layergroups");
      // Turned back on only after the items, value and tab are set, so later user picks reach the
      // handlers.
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
      int project_mode_count = project.operating_mode_labels.length;
      for(int i=0; i<project_mode_count; i++)
      {
        String item_label = project.operating_mode_labels[i];
        // Item value is the index into operating_mode_labels, so the selected value maps straight
        // back to that array.
        ui_elements.dropdownlist_project_mode.addItem(item_label, i);
      }
      ui_elements.dropdownlist_project_mode.setValue(0.0F);
      ui_elements.dropdownlist_project_mode.setOpen(false);
      ui_elements.dropdownlist_project_mode.moveTo("global");




      // Raised only after every control above exists, so anything that reads the flag sees the
      // full set of controls.
      ui.ready = true;
      ui_elements.move_controls();
      ui_elements.update_all_controls();
      // Always reports true here, since the flag was set just above.
      debug_output("UI elements setup: " + ui.ready);

    }

}
