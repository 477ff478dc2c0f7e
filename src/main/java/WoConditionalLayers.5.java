import controlP5.ColorWheel;
import controlP5.ControlEvent;
import controlP5.ControlGroup;
import controlP5.Controller;
import java.util.Locale;

import processing.core.PApplet;
import processing.core.PGraphics;
import processing.core.PVector;
import processing.data.IntDict;
import processing.data.XML;

public class WoConditionalLayers extends PApplet {

    PApplet app = this;
    Locale app_locale;
    Project project = new Project();
    /**
     * UI is constructed before ui_elements, so the UI constructor runs while ui_elements is still
     * null and must not reach the controls.
     */
    UI ui = new UI();
    UiElements ui_elements = new UiElements();
    // Version of the app and project files
    String app_version = "1.1.0";
    /**
     * The file format version, kept separately from the app version and written into every project
     * file.
     */
    String xml_version = "1.0";

    /* *********************************************************************** */
    /* Main save, load and reset project functions */

    public void file_save_data(String project_filepath_folder) {
        ui.message_display("Saving Project file ...");

        // Create XML to save project data to
        XML xml_project = new XML("conditional_layer_project");

        // Save XML data version & date
        xml_project.setString("xml_version", xml_version);
        xml_project.setString("app_version", app_version);
        xml_project.setString("generated_ddmmyy", get_current_date_string());

        // Save project name
        xml_project.setString("name", project.filename);

        // Save Locale as language tag (e.g. en-US)
        xml_project.setString("locale", app_locale.toLanguageTag());

        // Save project preferences
        xml_project.addChild(generate_project_xml());

        // Save layer grid values to xml
        XML xml_grid_values = xml_project.addChild("grid_values");
        // The inclusive bound saves exactly two grids, ids 0 and 1.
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

        // Each server is optional. A null server is skipped, so project_servers can be empty.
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
        // Every whitespace character becomes a hyphen, e.g. name "My Show" with date string D
        // gives "My-Show-D-conditional_layers.xml". Two saves with the same name and date string
        // give the same path.
        String project_filename = project_filename_temp.replaceAll("\\s","-") + "-conditional_layers.xml";
        // No separator is added here, so the folder string must already end with one; otherwise
        // the file name is glued onto the folder's last name.
        String project_filepath = project_filepath_folder + project_filename;

        debug_output("Saving project file to: " + project_filepath);

        // Save XML to project folder
        saveXML(xml_project, project_filepath);

        // Show message to User
        ui.message_display("Project file successfully saved to: " + project_filepath);
    }

    /**
     * Each preference is a "setting" child with an id, a type attribute and the value as text
     * content. Booleans go through get_boolean_as_string.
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
         * Boolean objects, not primitives. Each must be assigned before it is tested, or unboxing
         * fails.
         */
        Boolean ready;
        Boolean active;
        Boolean file_operation_in_progress;
        int min_stage_width;
        int min_stage_height;
        int current_stage_width;
        int current_stage_height;
        float stage_scale;
        float window_scale;
        int swatch_target_id;
        IntDict colours;
        int active_tab_id;
        String overlay_text;
        int overlay_duration = 3000;
        int overlay_timer;
        int overlay_opacity;
        PGraphics logo_image;
        PGraphics logo_image_mask;
        PVector logo_image_dimensions = new PVector(400.0f, 200.0f);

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
            // Sets file_operation_in_progress to false so the Boolean is never null when unboxed.
            // Passing false never touches the colour picker, which matters because ui_elements
            // does not exist yet.
            display_throbber(false, "");
        }

        // Keep the window at least at the minimum stage size and relayout the UI after a resize
        public void check_frame_size() {
            // Acts only when the window size has changed. Each dimension is clamped separately,
            // e.g. 1000x800 becomes 1280x800 and the surface is resized to match.
            if (width != current_stage_width || height != current_stage_height) {
                if (width >= min_stage_width && height >= min_stage_height) {
                    current_stage_width = width;
                    current_stage_height = height;
                } else {
                    current_stage_width = max(min_stage_width, width);
                    current_stage_height = max(min_stage_height, height);
                    surface.setSize(current_stage_width, current_stage_height);
                }
                update_ui_dimensions();
                // Re-binds the controlP5 drawing target to the sketch after the new size is
                // applied.
                ui_elements.controls.setGraphics(app, 0, 0);
            }
        }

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
            // Checked first, so a missing name never reaches get and the accent colour is returned
            // instead.
            if (colours.hasKey(colour_name)) {
                return colours.get(colour_name);
            }
            return colours.get("app_accent");
        }

        /**
         * Only swatch 0 has a source colour, the current layer group's colour. Every other id, and
         * a null current group, opens the picker on the accent colour rather than the stored
         * colour.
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
         * Ids 2 to 4 write keys that colours_add_defaults does not create, so they appear only
         * after the first pick. Id 1 and unknown ids are ignored.
         */
        public void colour_update_from_swatch(int picked_color) {
            switch (swatch_target_id) {
                case 0:
                    if (project.current_layergroup != null) {
                        project.current_layergroup.set_colour(picked_color);
                    }
                    break;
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
            // The wheel is read for every action, including hide. Alpha is always forced to 255,
            // so picked colours are opaque.
            int colourpicker_r = ((ColorWheel) ui_elements.controls.get(ColorWheel.class, "colourwheel")).r();
            int colourpicker_g = ((ColorWheel) ui_elements.controls.get(ColorWheel.class, "colourwheel")).g();
            int colourpicker_b = ((ColorWheel) ui_elements.controls.get(ColorWheel.class, "colourwheel")).b();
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

        public void display_throbber(Boolean status, String file_operation_label) {
            if (status) {
                // Starting a file operation hides the colour picker first.
                display_colourpicker(false);
            }
            file_operation_in_progress = status;
        }

        public void display_colourpicker(Boolean visible) {
            // Ignored until ready, so the picker cannot be shown or hidden before the controls are
            // built.
            if (ready) {
                if (visible) {
                    ((ColorWheel) ui_elements.controls.get(ColorWheel.class, "colourwheel"))
                            .setRGB(colour_get_from_swatch_id(swatch_target_id));
                    ((ColorWheel) ui_elements.controls.get(ColorWheel.class, "colourwheel")).show();
                } else {
                    ((ColorWheel) ui_elements.controls.get(ColorWheel.class, "colourwheel")).hide();
                }
            }
        }

        /**
         * Unlike display_colourpicker this does not check ready, so the colourwheel control must
         * already exist.
         */
        public Boolean get_colourpicker_visibility() {
            return ((ColorWheel) ui_elements.controls.get(ColorWheel.class, "colourwheel")).isVisible();
        }

        public int get_scaled_size(int original_size) {
            // Rounds to the nearest pixel, e.g. 15 at scale 1.5 gives 23.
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

        public void keyboard_event(int key_code, Boolean key_active) {
            // Keys are ignored while the mouse is over the UI pane.
            if (!ui_elements.mouse_within_ui_pane()) {
                switch (key_code) {
                    // Space bar performs a take on key release
                    case 32:
                        // A take happens only when keyboard shortcuts are enabled in the project
                        // preferences.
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
            ui.logo_image = createGraphics(round(ui.logo_image_dimensions.x), round(ui.logo_image_dimensions.y));
            ui.logo_image.beginDraw();
            ui.logo_image.fill(ui.colour_get_by_name("ui_pane_bg_dark"));
            ui.logo_image.noStroke();
            ui.logo_image.rectMode(CORNER);
            ui.logo_image.rect(0.0f, 0.0f, ui.logo_image_dimensions.x, ui.logo_image_dimensions.y);
            ui.logo_image.fill(255);
            // Puts the text origin at the horizontal centre, 10 px above the bottom edge. With
            // CENTER alignment the text is centred and sits on that baseline.
            ui.logo_image.translate(ui.logo_image_dimensions.x / 2.0f, ui.logo_image_dimensions.y - 10.0f);
            ui.logo_image.textAlign(CENTER);
            ui.logo_image.textSize(ui.logo_image_dimensions.y * 1.25f);
            ui.logo_image.text("CL", 0.0f, 0.0f);
            ui.logo_image.endDraw();

            ui.logo_image_mask = createGraphics(round(ui.logo_image_dimensions.x), round(ui.logo_image_dimensions.y));
            ui.logo_image_mask.beginDraw();
            ui.logo_image_mask.noStroke();
            ui.logo_image_mask.fill(0);
            ui.logo_image_mask.noStroke();
            ui.logo_image_mask.rectMode(CORNER);
            ui.logo_image_mask.rect(0.0f, 0.0f, ui.logo_image_dimensions.x, ui.logo_image_dimensions.y);
            ui.logo_image_mask.fill(255);
            // The mask is an 8x8 grid of 50x25 cells over the 400x200 image. Each white square is
            // 80% of a cell (40x20), so the logo shows through squares separated by 10x5 black
            // gaps.
            int[] grid_size = {8, 8};
            PVector grid_dimensions = new PVector(ui.logo_image_dimensions.x / grid_size[0],
                    ui.logo_image_dimensions.y / grid_size[1]);
            ui.logo_image_mask.translate(grid_dimensions.x * 0.8f, 0.0f);
            // The bounds are inclusive, so 9x9 squares are drawn. After the 40 px shift the last
            // column and row start past the image edge and are clipped.
            for (int i = 0; i <= grid_size[0]; i++) {
                for (int j = 0; j <= grid_size[1]; j++) {
                    ui.logo_image_mask.rect(grid_dimensions.x * i, grid_dimensions.y * j,
                            grid_dimensions.x * 0.8f, grid_dimensions.y * 0.8f);
                }
            }
            ui.logo_image_mask.endDraw();
            // White areas of the mask stay visible and black areas are hidden.
            ui.logo_image.mask(ui.logo_image_mask);
        }

        public void message_display(String message_string) {
            debug_output(message_string);
            overlay_text = message_string;
            // Each new message restarts the overlay timer at full opacity, replacing any message
            // still showing. The overlay lasts overlay_duration ms.
            overlay_timer = millis();
            overlay_opacity = 255;
        }

        public void project_select_save_folder() {
            // selectFolder calls back the sketch method with this exact name, so renaming that
            // method breaks the callback silently.
            selectFolder("Select folder for Project file:", "file_save_location_selected");
        }

        public void select_export_folder() {
            selectFolder("Select folder for Exports:", "export_folder_selected");
        }

        public void select_project_save_folder() {
            // Same prompt as project_select_save_folder, but the result goes to a different
            // callback method.
            selectFolder("Select folder for Project file:", "project_save_folder_selected");
        }

        public void set_active(Boolean status) {
            active = status;
            debug_output("UI active status: " + active);
        }

        public void set_active_tab_id(int tab_id) {
            active_tab_id = tab_id;
            debug_output("set_active_tab_id: " + active_tab_id);
            // The tab id must be a valid row index of tab_name_labels. Column 0 holds the tab's
            // name.
            ui_elements.controls.getTab(ui_elements.tab_name_labels[active_tab_id][0]).bringToFront();
        }

        // Cycles to the next tab, wrapping round to the first
        public void tab_select_next() {
            int next_tab_id = active_tab_id + 1;
            if (next_tab_id >= ui_elements.tab_name_labels.length) {
                set_active_tab_id(0);
            } else {
                set_active_tab_id(next_tab_id);
            }
        }

        public void update_ui_dimensions() {
            // The smaller ratio wins so the layout fits both axes. parseFloat prevents integer
            // division. For example, 2560x1080 gives min(2.0, 1.5) = 1.5.
            window_scale = min(width / parseFloat(min_stage_width), height / parseFloat(min_stage_height));
            ui_elements.calculate_ui_pane_height();
            ui_elements.calculate_tab_dimensions();
            ui_elements.resize_tabs();
            ui_elements.calculate_control_layout_grid();
            ui_elements.move_controls();
        }
    }

    public void controlEvent(ControlEvent theEvent) {
      // All control events are dropped until the UI is ready.
      if (ui.ready ) {
        if (theEvent.isController()) {

          Controller ui_control_element = theEvent.getController();
          final String ui_control_element_name = ui_control_element.getName();
          final int ui_control_element_id = theEvent.getController().getId();

          debug_output("UI controller event from: " + ui_control_element_name + " with ID : " + ui_control_element_id);

          // Detect Tab PID
          if (theEvent.isTab()) {
            debug_output("Got a controller event from tab : " + theEvent.getTab().getName() + " with id " + theEvent.getTab().getId());

            // Set ui.active_tab based on the actual active tab
            ui.set_active_tab_id(theEvent.getTab().getId());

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
          ControlGroup ui_control_group = theEvent.getGroup();

          debug_output("UI Group event from group: "+ui_control_group.getName() + ", ID " + theEvent.getGroup().getId());
        }
      }
    }

    /* *********************************************************************** */
    /* App broadcasting options */

    public void button_app_broadcast_toggle() {
        project.app_broadcast_toggle();
    }

    /* *********************************************************************** */
    /* Client connection functions */

    /*
    * UI controls
    */
    // Add/update button

    public void button_client_add() {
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
        // Deleting does nothing when no layer group is selected.
        if (project.current_layergroup != null) {
            project.layer_group_delete(project.current_layergroup.id);
        }
    }
}
