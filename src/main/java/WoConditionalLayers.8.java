import controlP5.Bang;
import controlP5.Button;
import controlP5.ColorWheel;
import controlP5.ControlFont;
import controlP5.ControlP5;
import controlP5.ScrollableList;
import controlP5.Textarea;
import controlP5.Textfield;
import controlP5.Textlabel;
import controlP5.Toggle;

import processing.core.PApplet;
import processing.core.PFont;
import processing.core.PVector;

public class WoConditionalLayers extends PApplet {
	
	Project project = new Project();
	UI ui = new UI();
	UiElements ui_elements = new UiElements();
	
	PFont font_display_ui, font_display_ui_title;
	
	public class UiElements {
		ControlP5 controls;
		ScrollableList dropdownlist_client_select, dropdownlist_layer_select, dropdownlist_layergroup_select, dropdownlist_layergroup_type, dropdownlist_preset_recall, dropdownlist_preset_edit, dropdownlist_project_mode;
		
		int pane_origin;
		int control_origin_y;
		
		int[] grid_controls_dimensions;
		/**
		 * Each row holds one grid pane's x alignments. Index 0 is the left edge and index 2 is
		 * used as the right edge. Rows 0 and 1 are read directly.
		 */
		int[][] grid_pane_alignments;
		String layer_grid_button_name_stem = "grid";
		String[] layer_grid_names = {"prev", "main"};
		PVector[] layer_grid_origins;
		PVector[] layer_grid_positions;
		int layer_grid_button_size;
		int layer_grid_button_spacing;
		
		int[][] divider_positions = {new int[1]}; // first array is one per tab
		
		/**
		 * This method reads columns up to index 58 and rows up to index 2, so both arrays must be
		 * at least that long.
		 */
		int[] grid_column_positions;
		int[] grid_row_positions;
		float grid_row_height;
		
		int colourpicker_size;
		
		
		/**
		 * set positions and alignment of all ui elements
		 */
		public void move_controls() {
			// Font sizes follow the window scale. At scale 1.5 body text becomes 18 and titles
			// become 27.
			ControlFont ui_font = new ControlFont(font_display_ui, round(12 * ui.window_scale));
			ControlFont ui_font_title = new ControlFont(font_display_ui_title, round(18 * ui.window_scale));
			
			int current_grid_id = project.get_current_grid_id();
			
			int control_alignment_offset_l = - round((grid_controls_dimensions[0] / 2));
			int control_alignment_offset_r = round(layer_grid_button_spacing / 2);
			
			// The network heading, the receive and send labels and the two server status buttons
			// all line up on this x.
			int centre_alignment = ui.get_scaled_size(590);
			
			// tab headings
			int title_position_y = ui.get_scaled_size(control_origin_y - 60);
			
			int current_tab_id = 0;
			
			// Column 1's position is used as the width of one grid column.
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
			// A negative top margin lifts each caption two control heights above its field. At
			// scale 1 this is -2 * 22 = -44 pixels. A left margin of 0 keeps it flush with the
			// field.
			int label_position_y = -2 * control_height;
			
			int textarea_position_top = ui.get_scaled_size(-22);
			int textarea_position_left = ui.get_scaled_size(-6);
			
			// Tabs are placed at the pane origin before resize_tabs runs.
			controls.getWindow().setPositionOfTabs(0, pane_origin);
			resize_tabs();
			
			String control_name = "";
			int layer_grid_control_size = ui.get_scaled_size(layer_grid_button_size);
			
			PVector layer_grid_position = new PVector();
			
			// Needs at least layer_count entries in layer_grid_positions and one entry in
			// layer_grid_origins per name in layer_grid_names.
			for (int layer_id = 0; layer_id < project.layer_count; layer_id++) {
				
				// one button per grid for each layer
				for (int grid_index = 0; grid_index < layer_grid_names.length; grid_index++ ) {
					// Controls are looked up by exact name, so this stem_grid_layer format must
					// match the names used when the bangs were created. For example layer 3 on the
					// main grid is "grid_main_3".
					control_name = layer_grid_button_name_stem + "_" + layer_grid_names[grid_index] + "_" + str(layer_id);
					
					// The grid origin and the per-layer offset are added in unscaled units and
					// then scaled once, so every layer keeps its place relative to its grid at any
					// window scale.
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
			
			// width is the sketch width in pixels and is already scaled, so only the button width
			// is halved here to centre the button. Integer division can leave it one pixel off
			// centre.
			controls.get(Button.class, "button_app_broadcast_status").setPosition(width / 2 - dropdown_width_dbl / 2, ui.get_scaled_size(control_origin_y + 90)).setSize(dropdown_width_dbl, button_height).setFont(ui_font);
			
			// Every dropdown is unlocked here, so running this clears any lock set on it
			// elsewhere.
			dropdownlist_project_mode.setPosition(centre_alignment - get_grid_width(1.5F), ui.get_scaled_size(control_origin_y + 300)).setWidth(ui.get_scaled_size(160)).setHeight(get_grid_width(6)).setBarHeight(button_height).setItemHeight(control_height).setFont(ui_font).setLock(false);
			
			controls.get(Button.class, "button_take").setPosition(width / 2 - dropdown_width_dbl / 2, ui.get_scaled_size(control_origin_y + 370)).setSize(dropdown_width_dbl, ui.get_scaled_size(70)).setFont(ui_font_title);
			controls.get(Button.class, "button_copy_main_to_preview").setPosition(width / 2 - dropdown_width_dbl / 2, ui.get_scaled_size(control_origin_y + 180)).setSize(dropdown_width_dbl, button_height).setFont(ui_font);
			
			// set up the bottom panel controls
			control_vpos = ui.get_scaled_size(control_origin_y + 355);
			// Fixed rows 0 and 1 follow the order of layer_grid_names, preview then main.
			controls.get(Textlabel.class, "label_data_prev").setPosition(ui.get_scaled_size(grid_pane_alignments[0][0] + 10), control_vpos).setFont(ui_font);
			controls.get(Textlabel.class, "label_data_main").setPosition(ui.get_scaled_size(grid_pane_alignments[1][0] + 10), control_vpos).setFont(ui_font);
			
			control_vpos = ui.get_scaled_size(control_origin_y + 390);
			
			// The preset recall row sits under whichever grid pane is current, so this method has
			// to run again whenever the current grid changes. current_grid_id must be a valid row
			// of grid_pane_alignments.
			dropdownlist_preset_recall.setPosition(ui.get_scaled_size(grid_pane_alignments[current_grid_id][0]), control_vpos).setWidth(ui.get_scaled_size(160)).setHeight(get_grid_width(6)).setBarHeight(button_height).setItemHeight(control_height).setFont(ui_font).setLock(false);
			controls.get(Button.class, "button_preset_capture_grid").setPosition(ui.get_scaled_size(grid_pane_alignments[current_grid_id][0] + 170), control_vpos).setSize(dropdown_width_wide, button_height).setFont(ui_font);
			
			button_width = ui.get_scaled_size(70);
			// Subtracting the scaled width puts the button's right edge on the pane's right
			// alignment. For example, with alignment 700 at scale 1, enable spans 630 to 700.
			controls.get(Button.class, "button_layer_all_enable").setPosition(ui.get_scaled_size(grid_pane_alignments[current_grid_id][2]) - button_width, control_vpos).setSize(button_width, button_height).setFont(ui_font);
			// The 150 offset is taken off before scaling. At scale 1 with alignment 700 this puts
			// disable at 550, 10 pixels left of enable.
			controls.get(Button.class, "button_layer_all_disable").setPosition(ui.get_scaled_size(grid_pane_alignments[current_grid_id][2]-150), control_vpos).setSize(button_width, button_height).setFont(ui_font);
			
			
			// *** HOMEPAGE TAB ***
			current_tab_id = 0;
			// append returns a longer copy, and this method runs again on every relayout. Each
			// tab's divider list is rebuilt from empty so dividers do not pile up across calls.
			divider_positions[current_tab_id] = new int[0]; // reset dividers
			
			// Half of one column's width, which assumes column positions start at 0.
			controls.get(Textlabel.class, "label_app_version").setPosition(grid_width / 2, grid_row_positions[2]).setFont(ui_font);
			// Each tab's divider list holds the column positions that separate its panes. Here
			// column 14 lies between the version label and the about pane.
			divider_positions[current_tab_id] = append(divider_positions[current_tab_id], grid_column_positions[14]);
			
			controls.get(Textlabel.class, "label_app_about").setPosition(grid_column_positions[15], grid_row_positions[0]).setFont(ui_font);
			// A shorter button, three quarters of the standard height, rounded to whole pixels.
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
			// The negative margin moves the swatch caption two grid columns to the left of the
			// swatch button.
			controls.get(Button.class, "button_layergroup_swatch").getCaptionLabel().getStyle().marginLeft = get_grid_width(2) * -1;
			
			// Centred horizontally on the window and held 10 pixels from the top, whatever the
			// scale.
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
			
			PVector toggle_label_offset = new PVector(ui.get_scaled_size(control_height * 1.5F), ui.get_scaled_size(control_height * -1));
			
			// Toggles are square, one control height on each side. Their captions are shifted
			// right and up by the same offset.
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
	}

}
