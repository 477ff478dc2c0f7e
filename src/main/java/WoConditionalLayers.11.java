import java.time.LocalDateTime;

import processing.core.PApplet;
import processing.data.StringList;

public class WoConditionalLayers extends PApplet {

  //----------------------------------------------------------------------------------------------------
  // Global Variables
  //----------------------------------------------------------------------------------------------------

  Project project = new Project(); // Individual user project or session data
  UI ui = new UI();                // User interface members

  Boolean debug_mode = false; // Debug mode for console output

  public float calculate_reciprocal_scale() {
    // stage_scale is a percentage: 50 gives 2.0, 200 gives 0.5. A scale of 0 gives float infinity,
    // not an exception.
    return ( 1.0f / ( ui.stage_scale / 100.0f ) ); // Reciprocal UI scale factor for UI element positions and sizes
  }

  //----------------------------------------------------------------------------------------------------
  // General Functions
  //----------------------------------------------------------------------------------------------------

  public String convert_stringlist_to_string( StringList string_list ) {
    // StringList is Iterable<String>, so String.join works on it directly. An empty list gives "".
    String string_output = String.join( "\n", string_list );
    return string_output;
  }

  public void debug_output( String debug_string ) {
    if ( debug_mode ) {
      println( debug_string );
    }
  }

  public String generate_timestamp() {
    LocalDateTime timestamp_now = LocalDateTime.now(); // Get a time object for the desired format
    return timestamp_now.format( project.timestamp_formatter );
  }

  /**
   * Digits are stored reversed: the first character goes to the last index, so index 0 holds the
   * rightmost digit. With layer_count 4, "0011" gives [1,1,0,0]. Each character must be a decimal
   * digit or Integer.valueOf throws NumberFormatException.
   */
  public int[] get_array_from_binary_string( String binary_string ) {
    int binary_length = binary_string.length();
    int binary_array[] = new int[ min( binary_length, project.layer_count ) ];
    
    int array_index = 0;
    
    for ( int i = 0; i < binary_length; i++ ) {
      // Counts down from layer_count - 1, so the string should be exactly layer_count characters
      // long.
      array_index = project.layer_count - i - 1;
      binary_array[ array_index ] = Integer.valueOf( binary_string.substring( i, i + 1 ) ); // Extract individual character/digit and convert to integer
    }
    
    return binary_array;
  }

  /**
   * Inverse of get_array_from_binary_string: each value is prepended, so index 0 ends up
   * rightmost. [1,1,0,0] gives "0011".
   */
  public String get_binary_string_from_array( int[] grid_values_array ) {
    String binary_string = "";
    
    for ( int i = 0; i < grid_values_array.length; i++ ) {
      binary_string = String.valueOf( grid_values_array[ i ] ) + binary_string;
    }
    
    return binary_string;
  }

  public String get_binary_from_int( int int_val ) {
    // Padded with leading zeros to layer_count digits, e.g. 5 with 4 layers gives "0101".
    String binary_string = binary( int_val, project.layer_count ); // Create a baseline binary representation of the number
    return binary_string;
  }

  public int get_boolean_as_int( Boolean boolean_value ) {
    return ( boolean_value ) ? 1 : 0;
  }

  public Float get_boolean_as_float( Boolean boolean_value ) {
    return ( boolean_value ) ? 1.0f : 0.0f;
  }

  public String get_boolean_as_string( Boolean boolean_value ) {
    return ( boolean_value ) ? "true" : "false";
  }

  public Boolean get_boolean_from_int( int boolean_int ) {
    return ( boolean_int != 0 ) ? true : false;
  }

  public Boolean get_boolean_from_float( float boolean_float ) {
    return ( boolean_float != 0.0f ) ? true : false;
  }

  /**
   * Matching is case-sensitive after trimming and removing double quotes. Unknown text returns
   * false, the same as "false" or "off".
   */
  public Boolean get_boolean_from_string( String boolean_string ) {
    boolean_string = sanitize_string( boolean_string );

    if ( ( boolean_string.equals( "true" ) ) || ( boolean_string.equals( "on" ) ) ) {
      return true;
    } else if ( ( boolean_string.equals( "false" ) || ( boolean_string.equals( "off" ) ) ) ) {
      return false;
    }

    return false; // Invalid case - return false
  }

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

  public String get_grid_name_from_control( String ui_control_element_name ) {
    // Takes characters 5 to 8, so the control name needs at least 9 characters or substring throws
    // StringIndexOutOfBoundsException.
    return ui_control_element_name.substring( 5, 9 );
  }

  /**
   * Unsigned parse accepts up to 32 digits; a leading 1 in a 32-digit string comes back as a
   * negative int. "0101" gives 5.
   */
  public int get_int_from_binary_string( String binary_string ) {
    return Integer.parseUnsignedInt( binary_string, 2 );
  }

  public int get_id_from_number( int number ) {
    return ( number - 1 );
  }

  public int get_number_from_id( int index ) {
    return ( index + 1 );
  }

  public String get_current_date_string() {
    String date_string = "";
    String year_string;

    int d = day();
    int m = month();
    int y = year();

    year_string = String.valueOf( y );

    // Result is six characters: two-digit year, then zero-padded month and day.
    date_string += year_string.substring( 2 ); // Appending 2 digit year
    date_string += nf( m, 2, 0 ); // Two digit month with leading zero
    date_string += nf( d, 2, 0 ); // Two digit day with leading zero

    return date_string;
  }

  public int get_network_command_id( String command ) {
    // -1 is returned for any command not in the alias list.
    int network_command_id = -1; // Default to invalid command id for failure case

    command = sanitize_network_string( command ); // Trim, replace whitespace and convert to lowercase

    if ( project.network_command_alias_list.hasKey( command ) ) {
      network_command_id = project.network_command_alias_list.get( command );
    }

    return network_command_id;
  }

  /**
   * Maps a 1-based layer number to its bit value: layer 1 gives 1, layer 3 gives 4. Layer 0 gives
   * 0.5 from pow, which the cast turns into 0.
   */
  public int get_power_from_int( int int_val ) {
    int layer_power = (int) pow( 2, int_val - 1 );
    return layer_power;
  }

  public boolean is_float( String string ) {
    try {
      Float.valueOf( string );
      return true;
    } catch ( NumberFormatException e ) {
      return false;
    }
  }

  public boolean is_integer( String string ) {
    try {
      Integer.valueOf( string );
      return true;
    } catch ( NumberFormatException e ) {
      return false;
    }
  }

  /**
   * Only checks for four dot-separated runs of digits found anywhere in the string; on failure the
   * user also sees a message.
   */
  public boolean is_ip4_address( String check_ip ) {
    String match_pattern = "(\\d+)\\.(\\d+)\\.(\\d+)\\.(\\d+)"; // Regex to match IPv4 address

    String match_ip[] = match( check_ip, match_pattern );

    if ( match_ip != null ) {
      return true;
    } else {
      ui.message_display( "Error: Invalid IP address (" + check_ip + ")." );
      return false;
    }
  }

  public boolean is_valid_layer_num( String layer_id ) {
    if ( is_integer( layer_id ) ) {
      int layer_num_int = Integer.valueOf( layer_id );

      if ( is_valid_layer_num( layer_num_int ) ) {
        return true;
      } else {
        return false;
      }
    } else {
      return false;
    }
  }

  public boolean is_valid_layer_num( int layer_num ) {
    // Layer numbers are 1-based, from 1 to layer_count inclusive.
    if ( ( ( layer_num > 0 ) && ( layer_num <= project.layer_count ) ) ) {
      return true;
    } else {
      return false;
    }
  }

  public Boolean is_valid_layer_id( int check_layer_id ) {
    if ( ( ( check_layer_id >= 0 ) && ( check_layer_id < project.layer_id_group_lookup.length ) ) ) {
      return true;
    } else {
      return false;
    }
  }

  public boolean is_valid_network_command( String command ) {
    command = sanitize_network_string( command );

    return project.network_command_alias_list.hasKey( command );
  }

  public boolean is_valid_port( int port_number ) {
    // Accepts 1 to 65535; 0 is rejected.
    if ( ( port_number > 0 ) && ( port_number < 65536 ) ) { // Valid port number range
      return true;
    } else {
      ui.message_display( "Error: Invalid port number (" + port_number + ")." );
      return false;
    }
  }

  /**
   * The user gives a 1-based preset number, converted to a 0-based id before the range check.
   */
  public boolean is_valid_preset_num( String preset_id ) {
    if ( is_integer( preset_id ) ) {
      int preset_id_int = get_id_from_number( Integer.valueOf( preset_id ) );

      if ( is_valid_preset_id( preset_id_int ) ) {
        return true;
      } else {
        return false;
      }
    } else {
      return false;
    }
  }


  public Boolean is_valid_preset_id( int check_preset_id ) {
    if ( ( ( check_preset_id >= 0 ) && ( check_preset_id < project.layer_presets.size() ) ) ) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Makes alias lookups ignore case and surrounding space: " Enable Layer " becomes
   * "enable_layer".
   */
  public String sanitize_network_string( String name ) {
    String name_trimmed = name.trim();
    String machine_name = name_trimmed.replaceAll( "\\s", "_" ); // Replace all whitespace with underscores

    machine_name = machine_name.toLowerCase(); // Convert to lowercase

    return machine_name;
  }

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

  public Boolean toggle_status( boolean current_status ) {
    return !current_status;
  }

  /**
   * Only 1 maps to 0; every other value, such as 2 or -1, maps to 1.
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
    size( 1280, 720, P2D ); // Create application window

    smooth(); // Enable anti-aliasing
    // Keeps one drawing pixel per screen pixel so UI positions match the 1280x720 layout.
    pixelDensity( 1 ); // Stop Processing from scaling elements on high density monitors by setting the pixel density to the default value
  }

  // MAIN void - begin processing sketch/app
  public static void main( String[] passedArgs ) {
    // PApplet.main creates the sketch by class name, so this string must match the class name.
    // Passed arguments are appended after it.
    String[] appletArgs = new String[] { "WoConditionalLayers" };
    if ( passedArgs != null ) {
      PApplet.main( concat( appletArgs, passedArgs ) );
    } else {
      PApplet.main( appletArgs );
    }
  }
}
