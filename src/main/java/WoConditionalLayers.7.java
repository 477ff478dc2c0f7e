import controlP5.Bang;
import controlP5.Button;
import controlP5.ControlFont;
import controlP5.ControlP5;
import controlP5.ScrollableList;
import controlP5.Textfield;
import controlP5.Textlabel;

import processing.core.PApplet;
import processing.core.PFont;
import processing.core.PVector;

public class WoConditionalLayers extends PApplet {
    
    Project project = new Project();
    UI ui = new UI();
    UiElements ui_elements = new UiElements();

    PFont font_display_ui;

        // Lays out the panes, tabs and layer grid controls and reads or toggles their state
        public class UiElements {
        ControlP5 controls;
        ScrollableList dropdownlist_preset_recall;

        int pane_height_default;
        int pane_height;
        int pane_origin;

        int centre_pane_width;      // width of centre pane
        int control_origin_y;

        int grid_pane_width;

        int[] grid_controls_dimensions; // width and height of layer grid controls

        int[][] grid_pane_alignments; // horizontal coordinates to centre grid pane
                              // and grid controls within

        String layer_grid_button_name_stem = "grid";
        String[] layer_grid_names = { "prev", "main" }; // layer grid identifiers [0,1,...]
        PVector[] layer_grid_origins; // [ [x,y] , [x,y] , ...]
        int layer_grid_column_count; // columns per row
        int layer_grid_row_count; // rows per layer grid
        int layer_grid_button_size;
        int layer_grid_button_spacing;  // horizontal and vertical separation within each grid

        int tab_count;
        int[] tab_dimensions = new int[2];
        int tab_height_default;

        int control_grid_height_default;

        int[] grid_origin; // origin coordinates of the control layout grid
        int grid_columns; // horizontal divisions within active UI pane
        int grid_rows;
        int[] grid_column_positions;
        int[] grid_row_positions;

        float grid_row_height; // horizontal rows of grid displaying setup UI controls

        ControlFont ui_font_tabs;

        String[][] tab_name_labels = { {"default", "Conditional Layer Utility"},
                                       {"group_network", "Network"},
                                       {"group_layergroups", "Layers and Groups"},
                                       {"group_presets", "Presets"},
                                       {"group_help", "Settings"},
                                     };

        public void calculate_control_layout_grid() {
            // width and grid_columns are both ints, so this divides before converting to float:
            // 1000 px over 7 columns gives 142, not 142.86, and positions run 0, 142, 284, and so
            // on. grid_columns must be above zero, and grid_column_positions must hold at least
            // grid_columns entries.
            float column_width = width / grid_columns;
            for (int i=0; i<grid_columns; i++) {
                grid_column_positions[i] = round(i * column_width);
            }

            // UI pane originates from bottom of window, but origin is specified from its top corners
            float tab_height_difference = tab_dimensions[1] - tab_height_default;

            grid_origin[0] = 0; // align left edge with left edge of window
            // Moves the grid down by however much the scaled tab height exceeds the default tab
            // height.
            grid_origin[1] = round(pane_origin + tab_height_difference);

            grid_row_height = round(control_grid_height_default * ui.window_scale);
            for (int i=0; i<grid_rows; i++) {
                // Row positions start one row below the origin, so index 0 is the bottom edge of
                // the first row.
                grid_row_positions[i] = grid_origin[1] + round(grid_row_height * (i+1));
            }
        }

        public void calculate_grid_control_dimensions() {
            // Each button is counted together with one spacing, trailing spacing included: 8
            // columns of 20 px buttons with 4 px spacing gives 192.
            grid_controls_dimensions[0] = ((layer_grid_button_size + layer_grid_button_spacing)
                                                * layer_grid_column_count);
            grid_controls_dimensions[1] = ((layer_grid_button_size + layer_grid_button_spacing)
                                                * layer_grid_row_count);
 
        }


        public void calculate_grid_control_origins() {
            // Centre minus half the grid width, plus half a spacing to split the trailing gap:
            // centre 150, width 192, spacing 4 gives 56. This reads grid_pane_alignments, so it
            // must run after calculate_grid_pane_positions.
            layer_grid_origins[0].x = (grid_pane_alignments[0][1] - (grid_controls_dimensions[0] / 2)
                                       + (layer_grid_button_spacing / 2)); // top-left x
            layer_grid_origins[0].y = control_origin_y-5; // top-left y
 
            layer_grid_origins[1].x = (grid_pane_alignments[1][1] - (grid_controls_dimensions[0] / 2)
                                       + (layer_grid_button_spacing / 2)); // top-left x
            layer_grid_origins[1].y = control_origin_y-5; // same top-left y
        }

        /**
         * Reads grid_controls_dimensions, so it must run after calculate_grid_control_dimensions.
         * Each alignment row holds left edge, centre and right edge.
         */
        public void calculate_grid_pane_positions() {
            // The two side panes split whatever width the centre pane leaves.
            grid_pane_width = (width - centre_pane_width) / 2;

            int grid_pane_width_half = (grid_controls_dimensions[0] / 2);

            // left-hand (preview) grid pane
            int centre_alignment = (ui_elements.grid_pane_width / 2); // precompute offset
            grid_pane_alignments[0][0] = centre_alignment - grid_pane_width_half;
            grid_pane_alignments[0][1] = centre_alignment;
            grid_pane_alignments[0][2] = centre_alignment + grid_pane_width_half;
            
            // right-hand (main) grid pane
            centre_alignment = width - (ui_elements.grid_pane_width / 2);
            grid_pane_alignments[1][0] = centre_alignment - grid_pane_width_half;
            grid_pane_alignments[1][1] = centre_alignment;
            grid_pane_alignments[1][2] = centre_alignment + grid_pane_width_half;
        }

        public void calculate_ui_pane_height() {
            // A 1000 px window gives 220 unless pane_height_default is larger.
            pane_height = max((pane_height_default), floor(height * 0.22F)); // pane takes up at least 22% of window height
            pane_origin = height - pane_height;  // y coordinate of pane top
        }

        public void calculate_tab_dimensions() {
            // Reserves one pixel per tab before dividing: 1000 px with 5 tabs gives 199. tab_count
            // must be above zero.
            tab_dimensions[0] = floor((width - tab_count) / tab_count); // tab width
            tab_dimensions[1] = round(tab_height_default * ui.window_scale); // tab height

            // The caption font is half the tab height.
            ui_font_tabs = new ControlFont(font_display_ui, tab_dimensions[1] / 2);
        }

        public void resize_tabs() {
            for (int i=0; i<tab_name_labels.length; i++) {
                controls.getTab(tab_name_labels[i][0]).setWidth(tab_dimensions[0]).setHeight(tab_dimensions[1]);
                controls.getTab(tab_name_labels[i][0]).getCaptionLabel().setFont(ui_font_tabs);
            }
        }

        /**
         * Buttons are named like "grid_prev_3". Every layer id below project.layer_count needs a
         * matching Bang, and grid_id must index layer_grid_names.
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

        public void enable_layer_grid_controls(int grid_id, Boolean grid_enabled) {
            debug_output("enable_layer_grid_controls for grid " + grid_id + ": " + grid_enabled);
            String control_name = "";

            for (int layer_id=0; layer_id<project.layer_count; layer_id++) {
                 
                control_name = layer_grid_button_name_stem + "_" 
                                + layer_grid_names[grid_id] + "_" + str(layer_id);
                // Disabling locks the buttons but leaves them visible.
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

        public void enable_take_button(Boolean take_enabled) {
            controls.get(Button.class, "button_take").setLock(!take_enabled);
            controls.get(Button.class, "button_copy_main_to_preview").setLock(!take_enabled);
        }

        public int get_checkbox_id_from_name(String control_name) {
            // Drops the first character and parses the rest, so "c12" gives 12. A non-numeric
            // remainder throws NumberFormatException.
            int checkbox_id = Integer.valueOf(control_name.substring(1));
            return checkbox_id;
        }

        public String[] get_client_connection_values() {

            // Order is IP, port, name. Before ui.ready, all three stay empty.
            String[] ui_values = {"", "", ""};

            if (ui.ready) {
                ui_values[0] = sanitize_string(controls.get(Textfield.class, "textfield_client_ip").getText());
                ui_values[1] = sanitize_string(controls.get(Textfield.class, "textfield_client_port").getText());
                ui_values[2] = sanitize_string(controls.get(Textfield.class, "textfield_client_name").getText());
            }

            return ui_values;
        }

        public int get_grid_width(float grid_cell_count) {
            // Index 1 holds one column's width, so this needs at least two columns. 142 px times
            // 2.5 cells gives 355.
            return round(grid_column_positions[1] * grid_cell_count);
        }

        public int[] get_layer_grid_origin_coordinates(int grid_id) {
            int[] grid_coordinates = new int[2]; // returns a new coordinate pair
            // An unknown grid id returns (0, 0) instead of throwing.
            if ( (grid_id >= 0) && (grid_id < layer_grid_names.length) ) {
                grid_coordinates[0] = round( layer_grid_origins[grid_id].x );
                grid_coordinates[1] = round( layer_grid_origins[grid_id].y );
            }
            return grid_coordinates;
        }

        public int get_ui_pane_origin() {
            return pane_origin;
        }

        public boolean mouse_within_ui_pane() {
            // The pane runs from pane_origin to the bottom of the window. A y equal to pane_origin
            // counts as inside.
            if (mouseY >= pane_origin) {
                return true;
            } else {
                return false;
            }
        }

    }

}
