/**
 * Constants class used by the game engine.
 */
public class Constants {
  
    /**
     * Constants related with the device screen definition.
     */
    public static final int SCREEN_WIDTH      = 120;
    /**
     * This is the smallest canvas the board is drawn on and the span cellSize is computed from.
     */
    public static final int SCREEN_HEIGHT     = 120;
    
    /**
     * Constants related with cells definition.
     */
    public static final int MIN_CELL_WIDTH    = 7;
    public static final int MIN_CELL_HEIGHT   = 7;
  
    /**
     * Constants related with colors.
     */
    public static final int MIN_COLORS        = 6;
    /**
     * MAX_COLORS equals the 15 entries in COLORS; numOfColors must not exceed it.
     */
    public static final int MAX_COLORS        = 15;
    /**
     * Pixels between cells. init centers the board as if this were 1.
     */
    public static final int BORDER_LEN        = 1;
  
    /**
     * Constants related with columns.
     */
    public static final int MIN_COLS          = 3;
    /**
     * At 14 cells, cellSize is (120-13)/14 = 7, equal to MIN_CELL_WIDTH.
     */
    public static final int MAX_COLS          = 14;
    
    /**
     * Constants related with rows.
     */
    public static final int MIN_ROWS          = 3;
    /**
     * Same bound for rows.
     */
    public static final int MAX_ROWS          = 14;
    
    /**
     * Color constants used for drawing different cells.
     */
    public static final int[] COLORS = {
	                                0x0000FF,
	                                0x00FF00,
	                                0xFF0000,
	                                0xFF00FF,
	                                0xFFFF00,
	                                0x00FFFF,
	                                0xFF7F00,
	                                0xFF007F,
	                                0x7FFF00,
	                                0x7F00FF,
	                                0x00FF7F,
	                                0x007FFF,
	                                0x7F0000,
	                                0x007F00,
	                                0x00007F
                                       };

    /**
     * Constants related with the players.
     */
    public static final int SW               = 0;
    /**
     * SW, SE, NE and NW are 0 to 3, so they index score, and rand(4) in startApp picks one of
     * them.
     */
    public static final int SE               = 1;
    public static final int NE               = 2;
    public static final int NW               = 3;
}
