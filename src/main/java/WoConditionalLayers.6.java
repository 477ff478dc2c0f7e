import controlP5.CallbackEvent;
import controlP5.CheckBox;
import controlP5.ControlFont;
import controlP5.ControlP5;
import controlP5.Controller;
import controlP5.ScrollableList;

import processing.core.PApplet;
import processing.core.PFont;
import processing.core.PGraphics;
import processing.core.PVector;

public class WoConditionalLayers extends PApplet {

/**
 * Alias for the sketch, so inner classes can pass the PApplet where their own this would be the
 * inner object.
 */
PApplet app = this;

/**
 * Project must be built before UiElements, because the UiElements field initialisers and
 * constructor read project.layer_count; keep this declaration order.
 */
Project				project = new Project();
UI					ui = new UI();
UiElements			ui_elements = new UiElements();

// WEB
String				web_button_url = web_url + "/" + web_api_path + "/" + sanitize_network_string( app_title ) + "/?version=" + app_version;

// DEBUG & SYSTEM
Boolean				debug_mode = false;

PFont				font_display_ui;




/**
 * ControlP5 calls these handlers by matching the controller's name, so renaming a control means
 * renaming its method to match.
 */
public void button_layergroup_edit() { project.layer_group_edit(); }
public void button_layergroup_swatch() { ui.colour_swatch_clicked( 0 ); }
public void button_matkeane() { link( web_button_url ); }
public void button_preset_capture_grid() { project.preset_capture_grid(); }
public void button_preset_delete() { project.preset_current_delete(); }
public void button_preset_recall() { project.preset_recall( project.current_preset.id ); }
public void button_preset_update() { project.preset_current_update(); }
/**
 * Processing calls file_load_check by name once the user picks a file or cancels.
 */
public void button_project_load() { selectInput( "Please choose a Conditional Layers project file", "file_load_check" ); }
public void button_project_save() { ui.project_select_save_folder(); }
public void button_server_osc_toggle() { project.app_server_osc.status_toggle(); }
public void button_server_udp_toggle() { project.app_server_udp.status_toggle(); }
public void button_take() { project.perform_take(); }
public void menu_client_select( int menu_id ) { project.client_connection_select( menu_id ); }
public void menu_layer_select( int menu_id ) { project.layer_id_set_current( menu_id ); }
public void menu_layergroup_select( int menu_id ) { project.layer_group_select( menu_id ); }
/**
 * No layer group may be selected, so the call is skipped when current_layergroup is null.
 */
public void menu_layergroup_type( int menu_id ) { if( project.current_layergroup != null ) project.current_layergroup.set_type( menu_id ); }
public void menu_preset_edit( int menu_id ) { project.preset_current_select( menu_id ); }
public void menu_preset_recall( int menu_id ) { project.preset_recall( menu_id ); }
public void menu_project_mode( int menu_id ) { project.operating_mode_set( menu_id ); }
public void textfield_server_port_udp( String ui_text ) { project.app_server_udp.port_set( ui_text ); }
public void textfield_server_port_osc( String ui_text ) { project.app_server_osc.port_set( ui_text ); }
public void textfield_client_ip( String ui_text ) { project.client_connection_ui_update( "textfield_client_ip", ui_text ); }
public void textfield_client_port( String ui_text ) { project.client_connection_ui_update( "textfield_client_port", ui_text ); }
public void textfield_client_name( String ui_text ) { project.client_connection_ui_update( "textfield_client_name", ui_text ); }
public void textfield_layer_name( String ui_text ) { project.layer_name_set( project.layer_id_current, ui_text ); }
public void textfield_layergroup_name( String ui_text ) { if( project.current_layergroup != null ) project.current_layergroup.set_name( ui_text ); }
/**
 * Renaming a preset refreshes both preset menus and the preset data display so the new name shows
 * everywhere.
 */
public void textfield_preset_name( String ui_text ) { project.current_preset.set_name( ui_text ); ui_elements.preset_menus_update(); ui_elements.preset_data_update(); }
public void textfield_project_filename( String ui_text ) { project.filename_set( ui_text ); }
public void toggle_pref_force_all_layers_to_zero( boolean toggle_status ) { project.preference_toggle( "toggle_pref_force_all_layers_to_zero", toggle_status );  }
public void toggle_pref_take_auto_switch( boolean toggle_status ) { project.preference_toggle( "toggle_pref_take_auto_switch", toggle_status );  }
public void toggle_pref_use_keyboard_shortcuts( boolean toggle_status ) { project.preference_toggle( "toggle_pref_use_keyboard_shortcuts", toggle_status );  }


/**
 * Events are ignored until ui.ready, so controls firing while they are being created never reach
 * the project.
 */
public void controlEvent( CallbackEvent theEvent ) {

	if( ui.ready ) {

		Controller ui_control_element = theEvent.getController();
		String ui_control_element_name = ui_control_element.getName();
		int ui_control_element_id = theEvent.getController().getId();
		int event_action_id = theEvent.getAction();
		
		
		// The controller id doubles as the layer id; only controls whose id passes
		// is_valid_layer_id get rollover handling, and only for actions 6 and 7.
		if( is_valid_layer_id( ui_control_element_id ) ) {
			if( event_action_id == 6 || event_action_id == 7 )
				ui.grid_control_rollover( ui_control_element_name, ui_control_element_id, event_action_id );
		}

		switch( theEvent.getAction() ) {
			// layer grid buttons
			case 2:
				// Layer values change only on action 2 and only for controls carrying a valid
				// layer id.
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
	if( project.operating_mode == 3 ) {

		pushStyle();
			fill( ui.colour_get_by_name( "ui_pane_bg_edit" ) );
			rectMode( CORNER );
			rect( 0, 0, width / 2, height );
		popStyle();
		
	}
}




/*--------------------------------------------------------------------------------
	DRAW GRID PANE AND TAB PANE
--------------------------------------------------------------------------------*/			

public void draw_ui_pane() {

	if( ui.active ) {
	
		// background
			fill( ui.colour_get_by_name( "ui_pane_bg_dark" ) );
			stroke( 0 );
			rectMode( CORNER );
			rect( ui.get_scaled_size( 540 ), 0, ui.get_scaled_size( 200 ), height );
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
					
					// Three alignment edges per pane, one for each of ALIGN_LEFT, ALIGN_CENTRE and
					// ALIGN_RIGHT.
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
			// Half the 30-pixel spacing, so the outline starts 15 pixels before the first button.
			float outline_offset = ui_elements.layer_grid_button_spacing /2;
			// Index 0 is the preview grid, index 1 the program grid, matching layer_grid_names.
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
			rect( ui.get_scaled_size( 560 ), ui.get_scaled_size( ui_elements.control_origin_y - 20 ), ui.get_scaled_size( 160 ), ui.get_scaled_size( 160 ) );
			rect( ui.get_scaled_size( 560 ), ui.get_scaled_size( ui_elements.control_origin_y + 160 ), ui.get_scaled_size( 160 ), ui.get_scaled_size( 120 ) );
			rect( ui.get_scaled_size( 560 ), ui.get_scaled_size( ui_elements.control_origin_y + 350 ), ui.get_scaled_size( 160 ), ui.get_scaled_size( 110 ) );
		popStyle();
		
		
	// draw text and info panels
		
			stroke( ui.colour_get_by_name( "ui_label" ), 100 );
			strokeWeight( 1 );
		// Only tab 0 draws anything here: the logo.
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
		// divider_positions has one row per tab, so active_tab_id must stay below tab_count.
		for( int i = 0; i < ui_elements.divider_positions[ ui.active_tab_id ].length; i++ ) {
			// Divider lines start 42 pixels below the grid origin and run to the bottom of the
			// window.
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
		
	if( ui.ready ) {

		// fade out overlay once its display duration has passed
		int time_elapsed = millis() - ui.overlay_timer;
		// After the display duration the overlay fades by 4 per frame, so full opacity 255 takes
		// 64 frames to clear.
		if( time_elapsed > ui.overlay_duration ) {
			// Opacity can drop below zero by up to 3; the next frame resets it to 0.
			if( ui.overlay_opacity > 0 ) ui.overlay_opacity -= 4;
			else ui.overlay_opacity = 0;
		}
		
		// draw overlay panel if has text to show and opacity greater than 0
		if( ui.overlay_opacity > 0 ) {
			if( !ui.overlay_text.equals( "" ) ) {
				pushStyle();
					rectMode( CORNER );
					// The background uses 40% of the text opacity, so 255 gives 102.
					fill( ui.colour_get_by_name( "info_background" ), ui.overlay_opacity * 0.4f );
					noStroke();
					pushMatrix();
						// Places the overlay band directly above the UI pane.
						translate( 0, ui_elements.pane_origin - ui_elements.data_overlay_height );
						rect( 0,0, width, ui_elements.data_overlay_height );
						fill( ui.colour_get_by_name( "info_text" ), ui.overlay_opacity );
						textFont( font_display_ui, 12 );
						textAlign( LEFT, CENTER );
						// Text starts one band height (28) in from the left, at 11.2 pixels below
						// the band top.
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

	int group_count = project.layer_groups.size();
	int grid_id = project.get_current_grid_id();
	int rect_size = ui_elements.layer_grid_button_size + ui_elements.layer_grid_button_spacing;
	
	int button_size = ui_elements.layer_grid_button_size + 2;
	// Integer halving of the 40-pixel button gives 20, the offset from a button's corner to its
	// centre for rectMode CENTER.
	float button_half_size = ui_elements.layer_grid_button_size / 2;

	int group_colour = ui.colour_get_by_name( "ui_pane_line" );
	int outline_colour = ui.colour_get_by_name( "ui_pane_line" );
		
	pushStyle();
		noStroke();
		rectMode( CENTER );
		for( int i = 0; i < group_count; i++ ) {
			LayerGroup group = project.layer_groups.get( i );
			group_colour = group.get_colour();
			
			int[] layer_ids = group.layer_ids.array();
			for( int j = 0; j < layer_ids.length; j++ ) {
				fill( group_colour );
				// draw background of group button
				rect(	ui_elements.layer_grid_origins[ grid_id ].x + ui_elements.layer_grid_positions[ layer_ids[ j ] ].x + button_half_size,
						ui_elements.layer_grid_origins[ grid_id ].y + ui_elements.layer_grid_positions[ layer_ids[ j ] ].y + button_half_size,
						rect_size, rect_size );
				fill( outline_colour );
				// draw outline button
				rect( ui_elements.layer_grid_origins[ grid_id ].x + ui_elements.layer_grid_positions[ layer_ids[ j ] ].x + button_half_size,
						ui_elements.layer_grid_origins[ grid_id ].y + ui_elements.layer_grid_positions[ layer_ids[ j ] ].y + button_half_size,
						button_size, button_size );

			}
		}
	popStyle();
}






public void draw_logo() {
	
	// At window scale 1 the logo is drawn at 36% of its image size.
	float logo_scale = ui.window_scale * 0.36f;
	image( ui.logo_image, ui_elements.grid_column_positions[ 3 ], ui_elements.grid_row_positions[ 0 ], ui.logo_image_dimensions.x * logo_scale, ui.logo_image_dimensions.y * logo_scale );

}



/*--------------------------------------------------------------------------------
DRAW THROBBER
Draw spinning throbber while a file operation is in progress
--------------------------------------------------------------------------------*/

public void draw_throbber() {

	if( ui.file_operation_in_progress ) {

		int viewport_centre_x = round( width / 2 );
		// Centre sits one third of the way down the area above the UI pane.
		int viewport_centre_y = round( ( height - ui_elements.pane_height ) / 3 );

		int box_size = 175;
		int box_corner_radius = 25;
		int segment_count = 8;
		// Integer division gives 58-pixel segments for a 175-pixel box.
		int segment_size = round( box_size / 3 );
		float segment_alpha = 0F;
		// 360 / 8 is integer division, giving 45 degrees between segments.
		float segment_degrees = 360 / segment_count;
		// Advances one degree every 2 ms, one full turn every 720 ms.
		int base_angle = ( millis() / 2 ) % 360;
		
		rectMode( CENTER );
		fill( 0F, 0F, 0F, 150F );
		stroke( ui.colour_get_by_name( "janedoe" ) );

		pushMatrix();
			translate( viewport_centre_x, viewport_centre_y );
			rect( 0, 0, box_size, box_size, box_corner_radius );
			
			for( int i = 0; i < segment_count; i++ ) {
				// Each segment lags the previous by 45 degrees of the sine, so the brightest dot
				// travels around the ring; alpha ranges 0 to 120.
				segment_alpha = map( sin( radians( base_angle - segment_degrees * i ) ), -1F, 1F, 0F, 120F );
				pushMatrix();
					rotate( radians( segment_degrees ) * i );
					// Dots sit a quarter box width (43.75 pixels) from the centre.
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
	int 			pane_height = pane_height_default;			// height of ControlP5 UI pane
	int 			pane_origin;								// y coordinate of UI pane
	int 			centre_pane_width;							// width of central pane

	int 			control_origin_y = 40 * 2;						// starting height for control row
	int 			data_overlay_height = 20 + 8;					// height of message overlay
	int 			grid_pane_width;

	/* intra-control layout */
	final int 		ALIGN_LEFT = 0;
	final int 		ALIGN_CENTRE = 1;
	final int 		ALIGN_RIGHT = 2;
	int[][] 		grid_pane_alignments;
	int[] 			grid_controls_dimensions = new int[ 2 ];

	/* UI elements: tab panels */

	int 			tab_count;
	int[] 			tab_dimensions = new int [ 2 ];
	int 			tab_caption_margin_left = 12;
	/**
	 * tab_count is still 0 when this initialiser runs, so this array is empty until the
	 * constructor rebuilds it from tab_name_labels.
	 */
	int[][] 		divider_positions = new int[ tab_count ][ 0 ];			// set per tab in constructor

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
	 * Integer division before floor, so a partial last row is dropped; for example, 30 layers give
	 * 5 rows and 32 layers also give 5.
	 */
	int				layer_grid_row_count = floor( project.layer_count / layer_grid_column_count );					// layer count / column count

	String[]		layer_grid_names = { 
										"prev", 
										"main" 
																				};
	Boolean			layer_grid_layout_order_rows_first = true;

	/* UI grid */

	int[] 			grid_origin = new int[ 2 ];
	int 			grid_columns = 64;
	int 			grid_rows = 3;
	int[] 			grid_column_positions = new int[ grid_columns ];
	int[] 			grid_row_positions = new int[ grid_rows ];
	float 			grid_row_height;

    int				colourpicker_size = 300;


	/* ControlP5-related UI aspects */
	ControlFont		ui_font_tabs;

	UiElements() {
		grid_pane_alignments = new int [ layer_grid_names.length ][ 3 ];

		tab_count = tab_name_labels.length;
		divider_positions = new int[ tab_count ][ 0 ];

		ui_font_tabs = new ControlFont( font_display_ui, tab_height_default / 2 );

		layer_grid_origins = new PVector[ layer_grid_names.length ];
		// The preview grid sits at x 70 and the program grid at x 810, both starting at
		// control_origin_y (80).
		layer_grid_origins[ 0 ] = new PVector( 70, control_origin_y );
		layer_grid_origins[ 1 ] = new PVector( 810, control_origin_y );
		// One position per layer, indexed by layer id, so every layer id used by groups or grid
		// controls must be below project.layer_count.
		layer_grid_positions = new PVector[ project.layer_count ];
	}

	public void init() {

		controls = new ControlP5( app );
		controls_image = app.createGraphics( width, height, JAVA2D );

		/* default centre pane width */
		centre_pane_width = 200;
		calculate_ui_pane_height();
		calculate_tab_dimensions();
		calculate_layer_grid_positions();
		calculate_control_layout_grid();
		calculate_grid_control_dimensions();
		calculate_grid_pane_positions();
		calculate_grid_control_origins();


	}




	public void calculate_layer_grid_positions() {


		// initialise to default columns first layout
		int[] checkbox_layout_order = new int[2]; checkbox_layout_order[ 0 ] = 0; checkbox_layout_order[ 1 ] = 1;
		int checkbox_layout_dimension = layer_grid_column_count;

		if( layer_grid_layout_order_rows_first ) { checkbox_layout_order[ 0 ] = 1; checkbox_layout_order[ 1 ] = 0; }

		int checkbox_offset = layer_grid_button_size + layer_grid_button_spacing;

		PVector grid_position = new PVector( 0, 0 );

		for( int i = 0; i < project.layer_count; i++ ) {
			// Layers fill left to right, six per row, each cell 70 pixels (40 button plus 30
			// spacing); layer 8 lands at column 2, row 1, which is (140, 70).
			grid_position.x = i % checkbox_layout_dimension * checkbox_offset;
			grid_position.y = (floor( i / checkbox_layout_dimension ) * checkbox_offset );
			layer_grid_positions[ i ] = new PVector( grid_position.x, grid_position.y );
		}


	}



}	// end class UiElements

}
