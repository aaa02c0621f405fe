import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

/**
 * Color Invasion or Coloring for J2ME front-end.
 */
public class Coloring extends MIDlet {
  
    /**
     * Welcome screen class.
     */
    static class WelcomeScreen extends Canvas {
  
        /**
         * Parent (outer) class reference.
         */
        private final Coloring outer;
      
        /**
         * Overloaded constructor parameter is needed for accessing 
         * the static variables.
         */
        public WelcomeScreen(Coloring outer) {
            // Initialize the parent class reference
            this.outer = outer;
        }
      
        /**
         * Implementation of the paint() method.
         * @param g Graphics object.
         */
        public void paint(Graphics g) {
            // Prepare background
            g.setColor(127, 127, 127);
            g.fillRect(0, 0, getWidth(), getHeight());
          
            // Prepare small size font
            Font cf = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
          
            // Prepare medium size font
            g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
          
            // Draw caption
            g.setColor(0, 0, 0);
            // Black one pixel right and down, then white on top, gives a drop shadow.
            g.drawString("Coloring for J2ME", 5, 11, Graphics.TOP|Graphics.LEFT);
            g.setColor(255, 255, 255);
            g.drawString("Coloring for J2ME", 4, 10, Graphics.TOP|Graphics.LEFT);
          
            // Draw white rectangle below the caption
            g.setColor(255, 255, 255);
            // The panel starts at y=30 under the caption and leaves 10 pixels at the bottom, so
            // its height is getHeight()-40.
            g.fillRect(4, 30, getWidth()-8, getHeight()-30-10);
            g.setColor(0, 0, 0);
            // Same bounds as the fill; drawRect reaches one pixel further right and down.
            g.drawRect(4, 30, getWidth()-8, getHeight()-30-10);
          
            // Write info in the white rectangle
            g.setFont(cf);
            g.setColor(0, 0, 0);
            g.drawString("Jane Doe", 6, 36, Graphics.TOP|Graphics.LEFT);
            g.drawString("Copyright (c) 2007", 6, 60, Graphics.TOP|Graphics.LEFT);
            g.drawString("+1 555 0100", 6, 75, Graphics.TOP|Graphics.LEFT);
            g.drawString("jane.doe@mail.example", 6, 90, Graphics.TOP|Graphics.LEFT);
        }
    }
  
    /**
     * Game board special coloring canvas.
     */
    static class ColoringCanvas 
                 extends    Canvas 
                 implements Runnable {
  
        /**
         * Time in ms to fresh the screen.
         */
        public static final int REDRAW_WAIT = 10;
      
        /**
         * Ready to run flag.
         */
        private boolean ready;
      
        /**
         * Game board redraw thread.
         */
        private Thread redraw;
      
        /**
         * Double buffering image.
         */
        private Image frameBuffer;
      
        /**
         * Parent (outer) class reference.
         */
        private final Coloring outer;
      
        /**
         * Overloaded constructor parameter is needed for accessing 
         * the static members.
         */
        public ColoringCanvas(Coloring outer) {
            // Initialize the parent class reference
            this.outer = outer;
          
            // Device does not support double buffering
            frameBuffer = null;

            // Set current screen
            outer.display.setCurrent(this);

            // Create buffer when it is possible
            if (!isDoubleBuffered()) frameBuffer = Image.createImage(getWidth(), getHeight());
        }
      
        /**
         * Overridden method.
         * @param g Graphics object on which things should be drawn.
         */
        protected void paint(Graphics g) {
          
            // Marker position and the screen graphics
            int x=0, y=0;
            // The original screen is kept so the buffer can be copied onto it at the end.
            Graphics screen = g;
          
            // Use the double buffer when it is available
            if (frameBuffer != null) g = frameBuffer.getGraphics();
          
            // Clear background
            g.setColor(0x000000);
            g.fillRect(x, y, getWidth(), getHeight());
          
            // Draw only when the screen is big enough
            if (getWidth() >= Constants.SCREEN_WIDTH && getHeight() >= Constants.SCREEN_HEIGHT) {
                // Paint rectangles
                for (int r=0, vy=outer.fieldTop; r<outer.rows; r++, vy+=outer.cellSize+Constants.BORDER_LEN) {
                    // Each step adds cellSize plus BORDER_LEN, leaving a background-colored gap of
                    // BORDER_LEN pixels between cells. field is indexed [column][row].
                    for (int c=0, vx=outer.fieldLeft; c<outer.cols; c++, vx+=outer.cellSize+Constants.BORDER_LEN) {
                        g.setColor(outer.field[c][r]);
                        g.fillRect(vx, vy, outer.cellSize, outer.cellSize);
                    }
                }
              
                // Show player on turn
                switch(outer.whoIsOnTurn) {
                case Constants.SW:
                    x = outer.fieldLeft;
                    // The marker sits on the player's own corner cell; e.g. rows 8 and cellSize 14
                    // put the bottom row at fieldTop + 7*15 = fieldTop + 105.
                    y = outer.fieldTop + (outer.rows-1) * (outer.cellSize+Constants.BORDER_LEN);
                    break;
                  
                case Constants.SE:
                    x = outer.fieldLeft + (outer.cols-1) * (outer.cellSize + Constants.BORDER_LEN);
                    y = outer.fieldTop + (outer.rows-1) * (outer.cellSize+Constants.BORDER_LEN);
                    break;
                  
                case Constants.NE:
                    x = outer.fieldLeft + (outer.cols-1) * (outer.cellSize+Constants.BORDER_LEN);
                    y = outer.fieldTop;
                    break;
                  
                case Constants.NW:
                    x = outer.fieldLeft;
                    y = outer.fieldTop;
                    break;
                  
                default: break;
                }
                // The marker shows the color under selection, not the corner's current color.
                g.setColor(outer.chosenColor);
                g.fillRect(x, y, outer.cellSize, outer.cellSize);
                g.setColor(0xFFFFFF);
                // drawRect covers width+1 by height+1 pixels, so cellSize-1 keeps the outline
                // inside the cell.
                g.drawRect(x, y, outer.cellSize-1, outer.cellSize-1);
            }
            else {
                // Show information about the problem on the device
                g.setColor(0xFFFFFF);
                g.drawString("Screen is not supported!", 0, 0, Graphics.TOP|Graphics.LEFT);
            }
              
            // Flush to the screen
            if (g != screen) {
                // Copy only when drawing went to the off-screen buffer.
                screen.drawImage(frameBuffer, 0, 0, Graphics.TOP|Graphics.LEFT);
            }
        }
      
        /**
         * Game engine input events handling.
         */
        public void keyPressed(int keyCode) {

            // Keys with no game action map to 0; they set no flag but still click.
            switch(getGameAction(keyCode)) {
            case LEFT  : Coloring.leftPressed  = true; break;
            case RIGHT : Coloring.rightPressed = true; break;
            case UP    : Coloring.upPressed    = true; break;
            case DOWN  : Coloring.downPressed  = true; break;
            case FIRE  : Coloring.firePressed  = true; break;
            case GAME_A: Coloring.aPressed     = true; break;
            case GAME_B: Coloring.bPressed     = true; break;
            case GAME_C: Coloring.cPressed     = true; break;
            }      
          
            // Make a click
            try {
                // Covers a null player and playback failures; the key flag above is already set.
                outer.soundClick.start();
            }
            catch (Exception ignore) {}
        }

        /**
         * Game engine resuming.
         */
        public void start() {
            // Make the game engine ready to play
            ready = true;

            // Create the redraw thread
            redraw = new Thread(this);
          
            // Start the redraw thread
            redraw.start();
        }
      
        /**
         * Dedicated game board redraw of the game process.
         */
        public void run() {
            // Any exception ends the loop and the thread; only a new start() call restarts
            // redrawing.
            try {
                // Game state update and redraw
                while (ready) {
                    // Update the state of the game (different components)
                    outer.gameUpdate();
          
                    // Repainting
                    repaint();
          
                    // Method to sleep that thread. It gets off 
                    // the remaining time but it triggers the 
                    // InterruptedException when other thread calls
                    // interrupt() for it.
                    Thread.sleep(REDRAW_WAIT);
                }
            }
            catch (Exception ignore) {}
        }
      
        /**
         * Pause the game engine.
         */
        public void stop() {
            // run checks this flag once per pass, so the thread ends after at most one more update
            // and repaint.
            ready = false;
        }
    }
  
    /**
     * Random numbers generator.
     */
    private static Random rnd = new Random(System.currentTimeMillis());
  
    /**
     * Current cell coordinates used by the recursive occupation.
     */
    private int iDir, jDir;
  
    /**
     * Device display.
     */
    private Display display;
  
    /**
     * Game board canvas.
     */
    private ColoringCanvas canvas;
  
    /**
     * Velcome screen canvas.
     */
    WelcomeScreen wsCanvas;
  
    /**
     * Textbox for getting the value of the columns.
     */
    private TextBox colsBox = new TextBox("Columns", "8", 2, TextField.NUMERIC);
  
    /**
     * Textbox for getting the value of the rows.
     */
    private TextBox rowsBox = new TextBox("Rows", "8", 2, TextField.NUMERIC);
  
    /**
     * Textbox for getting the value of the colors number.
     */
    private TextBox colorsBox = new TextBox("Colors", "7", 2, TextField.NUMERIC);
  
    /**
     * Textbox for presenting the information about the author of the game.
     */
    private TextBox aboutBox = new TextBox(
        "About", 
        "Coloring for J2ME by Jane Doe\n" +
        "Copyright (c) 2007\n" + 
        "\n" +
        "+1 555 0100\n" +
        "jane.doe@mail.example\n" +
        "\n" +
        "This program is under the terms of the GNU General Public License.\n" +
        "\n" +
        "Coloring for J2ME is a classic Color Invasion game. The game supports " +
        "four players in each corner of the screen. You can select color by " +
        "navigating arrows and select key. Each time when a player is changing " +
        "its color new cells are conquered. The winner is the player with the most " +
        "cells at the end of the game. ", 
        500, TextField.UNEDITABLE);
  
    /**
     * Textbox for presenting the information for the score of the game.
     */
    private TextBox scoreBox = new TextBox(
        "Score", 
        "", 
        300, TextField.UNEDITABLE);
  
    /**
     * Number of columns for the game board.
     */
    private int cols;
  
    /**
     * Number of rows for that game board.
     */
    private int rows;
  
    /**
     * Size in pixels of cells.
     */
    private int cellSize;
  
    /**
     * Left and top coordinates of the game board for drawing.
     */
    private int fieldLeft, fieldTop;
  
    /**
     * Number of colors in the game.
     */
    private int numOfColors;
  
    /**
     * Game field.
     */
    static private int[][] field;
  
    /**
     * Array for counting color occupation in the game board. 
     */
    static private int[] occupied;
  
    /**
     * Array for counting score of each player.
     */
    static private int[] score = new int[4];
  
    /**
     * Determination whose player is on turns.
     */
    private int whoIsOnTurn;
  
    /**
     * Color before last conquering.
     */
    private int oldColor;
  
    /**
     * Color of the player on turn.
     */
    private int chosenColor;
  
    /**
     * Index of the chosen color for the player on turn.
     */
    private int chosenColorIndex;
  
    /**
     * Status of the buttons on the keyboard.
     */
    static private boolean leftPressed  = false, 
                         rightPressed = false, 
                         upPressed    = false, 
                         downPressed  = false, 
                         firePressed  = false,
                         aPressed     = false, 
                         bPressed     = false, 
                         cPressed     = false;
  
    /**
     * Commands for buttons on the screen.
     */
    private 
    Command okCommand    = new Command("OK",         Command.OK,     1),
            cancelCommand= new Command("Cancel",     Command.CANCEL, 1),
            exitCommand  = new Command("Exit",       Command.EXIT,   1),
            aboutCommand = new Command("About",      Command.HELP,   2),
            startCommand = new Command("Start",      Command.ITEM,   1),
            settingsCommand = new Command("Settings",Command.ITEM,   2),
            scoreCommand = new Command("Score",      Command.ITEM,   3);
  
    /**
     * Click sound.
     */
    private Player soundClick;
  
    /**
     * Generates a non-negative random number below the given range.
     * @param range Exclusive upper bound for the random number.
     * @return Random number.
     */
    private int rand(int range) { 
        // Masking the sign bit makes the value non-negative before the modulo, since Java keeps
        // the dividend's sign; e.g. -7 becomes 2147483641, and with range 6 that gives 1. range
        // must be positive or the modulo throws ArithmeticException.
        return (rnd.nextInt()&0x7FFFFFFF) % range; 
    }
  
    /**
     * Function which determines the number of occupied colors
     * in the game board.
     * @return Number of occupied colors.
     */
    private int occupation() {
        // Start from scores equal to zero
        int sum = 0;
      
        // Clear the occupations
        for (int i=0; i<numOfColors; i++) occupied[i] = 0;
      
        // Count the cells of each color
        for (int k=0; k<numOfColors; k++) {
            // field is indexed [column][row]. The board is scanned once per palette color.
            for (int r=0; r<rows; r++) {
                for (int c=0; c<cols; c++) {
                    if (field[c][r] == Constants.COLORS[k]) occupied[k]++;
                }
            }
        }
      
        // Find the number of occupied colors
        for (int i=0; i<numOfColors; i++) {
            if (occupied[i] > 0) sum++;
        }
      
        // Corner colors stay distinct, so once the board is set up this never falls below 4; 4
        // means no other color is left.
        return sum;
    }
  
    /**
     * Compute the actual score of the game.
     */
    private void updateScore() {
        // Count the cells of each color on the board as it stands
        occupation();

        // Find how many cells already are occupied for each player
        for (int i=0; i<numOfColors; i++) {
            // Each player is credited with every cell of its corner's color, connected or not.
            // Totals are replaced, so the score is the same however often it is computed.
            if (field[0][0]                == Constants.COLORS[i]) score[Constants.NW] = occupied[i];
            if (field[cols-1][0]           == Constants.COLORS[i]) score[Constants.NE] = occupied[i];
            if (field[0][rows-1]           == Constants.COLORS[i]) score[Constants.SW] = occupied[i];
            if (field[cols-1][rows-1]      == Constants.COLORS[i]) score[Constants.SE] = occupied[i];
        }
      
        // Show the scores
        scoreBox.setString(
            "Player 1: "+score[Constants.NW]  +"\n" +
            "Player 2: "+score[Constants.NE]  +"\n" +
            "Player 3: "+score[Constants.SW]  +"\n" +
            "Player 4: "+score[Constants.SE]  +"\n" );
    }
  
    /**
     * This is the main game loop for the entire game engine.
     */
    private void gameUpdate() {
        // keyPressed sets the key flags on the UI thread and they are consumed here on the redraw
        // thread. Several presses of one key between two passes count once. Each flag is cleared
        // after handling.
        if (firePressed) {
            // Change the player color
            changeColor();
          
            // Game ending condition, only color from each corner is available
            if (occupation() == 4) {
  
                try {
                    Thread.sleep(Coloring.ColoringCanvas.REDRAW_WAIT);
                }
                catch (Exception ignore) {}
      
                // The game ends when only the four corner colors remain. finishGame computes the
                // score and saves the setup before the score screen is shown.
                finishGame();
                display.setCurrent(scoreBox);
            }
            firePressed = false;
        }
        // Left and up both step back through the colors; right and down step forward.
        if (leftPressed) {
            prevColor();
            leftPressed = false;
        }
        if (upPressed) {
            prevColor();
            upPressed = false;
        }
        if (rightPressed) {
            nextColor();
            rightPressed = false;
        }
        if (downPressed) {
            nextColor();
            downPressed = false;
        }
        // The A, B and C game keys have no action; their flags are only cleared.
        if (aPressed) aPressed = false;
        if (bPressed) bPressed = false;
        if (cPressed) cPressed = false;
    }
  
    /**
     * Navigation metod between the colors available for use.
     */
    private void prevColor() {
  
        // Adding numOfColors-1 instead of subtracting 1 keeps the left operand non-negative, so
        // index 0 wraps to the last color; e.g. with 7 colors, (0+6)%7 = 6.
        chosenColorIndex = (chosenColorIndex+numOfColors-1)%numOfColors;
          
        // Skips every color held by a corner, the player's own included, so a player cannot take
        // an opponent's color. The loop ends only if some color is on no corner. Because the four
        // corners are distinct, that needs at least five colors.
        while (Constants.COLORS[chosenColorIndex] == field[0][0] ||
               Constants.COLORS[chosenColorIndex] == field[cols-1][0] ||
               Constants.COLORS[chosenColorIndex] == field[0][rows-1] ||
               Constants.COLORS[chosenColorIndex] == field[cols-1][rows-1] ) {
            chosenColorIndex = (chosenColorIndex+numOfColors-1)%numOfColors;
        }
          
        chosenColor = Constants.COLORS[chosenColorIndex];
    }
  
    /** 
     * Navigation metod between the colors available for use.
     */
    private void nextColor() {
  
        // Same wrap and skip as prevColor, moving forward; with 7 colors, index 6 wraps to 0.
        chosenColorIndex = (chosenColorIndex+1)%numOfColors;
          
        while (Constants.COLORS[chosenColorIndex] == field[0][0] ||
               Constants.COLORS[chosenColorIndex] == field[cols-1][0] ||
               Constants.COLORS[chosenColorIndex] == field[0][rows-1] ||
               Constants.COLORS[chosenColorIndex] == field[cols-1][rows-1] ) {
            chosenColorIndex = (chosenColorIndex+1)%numOfColors;
        }

        chosenColor = Constants.COLORS[chosenColorIndex];
    }
  
    /**
     * Recursive function for occupying cells in the game board with
     * the desired color.
     */
    private void occupy() {
        // Inner condition for the recursion
        if (iDir < 0 || 
            jDir < 0 || 
            iDir >= cols || 
            jDir >= rows) return;

        // Continue the recursion
        if (field[iDir][jDir] == oldColor) {
            // Recolor before recursing so this cell no longer matches oldColor; that is what stops
            // the fill from coming back to it. The steps visit left, up, right and down, and each
            // move is undone, so iDir and jDir point at this cell again on return. Depth can reach
            // cols*rows calls, 196 on a 14 by 14 board.
            field[iDir][jDir] = chosenColor;
            iDir--;
            occupy();
            iDir++; jDir--;
            occupy();
            jDir++; iDir++;
            occupy();
            iDir--; jDir++;
            occupy();
            jDir--;
        }
    }
  
    /**
     * Occupy all cells with the same color available.
     */
    private void changeColor() {
        // The fill starts from the corner of the player on turn.
        switch (whoIsOnTurn) {
        case Constants.NW: iDir = 0;      jDir = 0;      break;
        case Constants.NE: iDir = cols-1; jDir = 0;      break;
        case Constants.SE: iDir = cols-1; jDir = rows-1; break;
        case Constants.SW: iDir = 0;      jDir = rows-1; break;
        }
      
        // It is not possible to select the color which is already there for the player
        if (field[iDir][jDir] == chosenColor) return;
      
        // Execute the recursive algorithm for the correct color occupation
        oldColor = field[iDir][jDir];
        // oldColor must hold the corner's color before the fill starts. It differs from
        // chosenColor because of the return above; with equal colors a recolored cell would still
        // match and the fill would never stop.
        occupy();
      
        // Change the player on turn
        switch (whoIsOnTurn) {
        // Turn order is SW, SE, NE, NW, then back to SW. The turn passes only after a real move,
        // since choosing the player's own color returned earlier. setWhoIsOnTurn also resets the
        // selection to the next player's corner color.
        case Constants.SW: setWhoIsOnTurn(Constants.SE); break;
        case Constants.SE: setWhoIsOnTurn(Constants.NE); break;
        case Constants.NE: setWhoIsOnTurn(Constants.NW); break;
        case Constants.NW: setWhoIsOnTurn(Constants.SW); break;
        }
    }
  
    /**
     * Function aggregating some of the important events at the end of the game.
     */
    private void finishGame() {
        // Compute the score
        updateScore();
      
        // Store last game setup at the end of the game
        try {
            // Deleting first leaves the new store with exactly the three records below. Any
            // failure here is swallowed and the setup is not saved.
            RecordStore.deleteRecordStore("Coloring");
            RecordStore rs = RecordStore.openRecordStore("Coloring", true);
          
            // Records are added as cols, rows, colors, in the platform default encoding.
            rs.addRecord(colsBox.getString().getBytes(), 0, colsBox.getString().getBytes().length);
            rs.addRecord(rowsBox.getString().getBytes(), 0, rowsBox.getString().getBytes().length);
            rs.addRecord(colorsBox.getString().getBytes(), 0, colorsBox.getString().getBytes().length);
          
            rs.closeRecordStore();
        }
        catch (Exception ignore) {}
    }
  
    /**
     * Function which closes the entire game engine for good.
     */
    private void closeGame() {
        // destroyApp has an empty body, so this catch is not reached as the code stands.
        // notifyDestroyed then tells the platform the MIDlet has ended.
        try {
            destroyApp(true);
        }
        catch (MIDletStateChangeException e) {
            e.printStackTrace();
        }
        notifyDestroyed();
    }
  
    /**
     * Game class constructor.
     */
    public Coloring() {
        // Create the global sound clicker
        try {
            // On any failure soundClick stays null or lacks the volume setting. The player is kept
            // even when no VolumeControl is returned. The level uses the 0 to 100 scale.
            soundClick = Manager.createPlayer(
                this.getClass().getResourceAsStream("/snd/click.wav"), 
                "audio/x-wav");

            ((VolumeControl)soundClick.getControl("VolumeControl")).setLevel(20);
        } 
        catch (Exception ignore) {}
      
        // Create the display
        display = Display.getDisplay(this);
      
        // Create the canvas for the coloring game
        canvas = new ColoringCanvas(this);
        canvas.addCommand(exitCommand);
        canvas.addCommand(aboutCommand);
      
        // Create the canvas for the welcome screen
        wsCanvas = new WelcomeScreen(this);
        wsCanvas.addCommand(startCommand);
        wsCanvas.addCommand(settingsCommand);
        wsCanvas.addCommand(scoreCommand);
        // exitCommand is shared with the game canvas. Each screen's listener gives it its own
        // meaning; here it closes the MIDlet.
        wsCanvas.addCommand(exitCommand);
      
        // Map event handlers
        colsBox.addCommand(okCommand);
        rowsBox.addCommand(okCommand);
        colorsBox.addCommand(okCommand);
        aboutBox.addCommand(okCommand);
        scoreBox.addCommand(okCommand);
      
        // Exit from the board saves the setup and returns to the welcome screen; the board is
        // kept.
        canvas.setCommandListener(
            new CommandListener() {
                public void commandAction(Command c, Displayable s) {
                    // Exit of the game
                    if (c == exitCommand) {
                        finishGame();
                        display.setCurrent(wsCanvas);
                    }
                    else if (c == aboutCommand) display.setCurrent(aboutBox);
                }
            }
        );
  
        wsCanvas.setCommandListener(
            new CommandListener() {
                public void commandAction(Command c, Displayable s) {
                    // Start rebuilds the board from the text boxes, replacing the random setup
                    // from startApp. parseInt throws NumberFormatException when a box is empty.
                    if (c == startCommand) {
                        // Initialize game engine
                        setCols(Integer.parseInt(colsBox.getString()));
                        setRows(Integer.parseInt(rowsBox.getString()));
                        setNumOfColors(Integer.parseInt(colorsBox.getString()));
                        init();
                      
                        //Start the game
                        display.setCurrent(canvas);
                    }
                    else if (c == settingsCommand) display.setCurrent(colsBox); 
                    else if (c == exitCommand    ) closeGame();
                    else if (c == scoreCommand   ) {
                        // Compute the score
                        updateScore();
                      
                        display.setCurrent(scoreBox);
                    }
                }
            }
        );
  
        colsBox.setCommandListener(
            new CommandListener() {
                public void commandAction(Command c, Displayable s) {
                    // Numbers of the columns map event handler
                    if (c == okCommand) {
                        setCols(Integer.parseInt(colsBox.getString()));
                        display.setCurrent(rowsBox);
                    } 
                }
            }
        );
  
        rowsBox.setCommandListener(
            new CommandListener() {
                public void commandAction(Command c, Displayable s) {
                    // Numbers of the rows map event handler
                    if (c == okCommand) {
                        setRows(Integer.parseInt(rowsBox.getString()));
                        display.setCurrent(colorsBox);
                    }
                }
            }
        );
  
        colorsBox.setCommandListener(
            new CommandListener() {
                public void commandAction(Command c, Displayable s) {
                    // Numbers of the colors map event handler
                    if (c == okCommand) {
                        setNumOfColors(Integer.parseInt(colorsBox.getString()));

                        // OK on the last settings box starts a new board with all three values.
                        init();
                        display.setCurrent(canvas);
                    }
                }
            }
        );
  
        aboutBox.setCommandListener(
            new CommandListener() {
                public void commandAction(Command c, Displayable s) {
                    // Return to the game board
                    if (c == okCommand) display.setCurrent(canvas);
                }
            }
        );
  
        scoreBox.setCommandListener(
            new CommandListener() {
                public void commandAction(Command c, Displayable s) {
                    // Return to the welcome screen
                    if (c == okCommand) display.setCurrent(wsCanvas);
                }
            }
        );

        // Try to restore last configuration of the game
        try {
            // Opening with create set to true makes sure the store exists. finishGame depends on
            // that: its deleteRecordStore call throws when the store is missing, and then nothing
            // is saved.
            RecordStore rs = RecordStore.openRecordStore("Coloring", true);
            
            // Only a complete save of three records is restored; anything else keeps the text box
            // defaults.
            if (rs.getNumRecords() == 3) {
                // finishGame adds cols, rows and colors to a new store, so their record IDs are
                // 1, 2 and 3; MIDP leaves the order of an enumeration unspecified.
                colsBox.setString(new String(rs.getRecord(1)));
                rowsBox.setString(new String(rs.getRecord(2)));
                colorsBox.setString(new String(rs.getRecord(3)));
            }
          
            rs.closeRecordStore();
        } 
        catch (Exception ignore) {}          

        // score is static and is zeroed here; updateScore replaces it.
        score[Constants.NW] = 0;
        score[Constants.NE] = 0;
        score[Constants.SW] = 0;
        score[Constants.SE] = 0;
    }
  
    /**
     * Game engine and canvas initialization.
     */
    public void init() {
        // Define cell size for all cells
        if (cols > rows) cellSize = (Constants.SCREEN_WIDTH  - Constants.BORDER_LEN*(cols-1)) / cols;
        else             cellSize = (Constants.SCREEN_HEIGHT - Constants.BORDER_LEN*(rows-1)) / rows;
      
        // Define positions of the game board
        fieldLeft = canvas.getWidth()  / 2 - ( cellSize*cols + cols - 1 ) / 2;
        // cellSize*n + n-1 is the board span only while BORDER_LEN is 1. Example: 8 by 8 gives
        // cellSize (120-7)/8 = 14 and a span of 119 pixels, so the board starts 59 pixels above
        // the canvas middle.
        fieldTop  = canvas.getHeight() / 2 - ( cellSize*rows + rows - 1 ) / 2;
      
        // Allocate memory for tha cells of the game
        field = new int[cols][];
        // new int[cols][] leaves every column null until it is allocated here.
        for (int c=0; c<cols; c++) field[c] = new int[rows]; // Tha allocation step is necessary
      
        // Randomize the colors of the cells
        for (int r=0; r<rows; r++) {
            // Only the first numOfColors palette entries are used, so numOfColors must be from 1
            // to COLORS.length.
            for (int c=0; c<cols; c++) {
                // Generate random color from the appropriate palette
                field[c][r] = Constants.COLORS[rand(numOfColors)];
            }
        }
      
        // Exclude color equality for the players on corners
        while (field[0][0]      == field[cols-1][0] ) {
            // Corners are made distinct one at a time: NE against NW, then SW against both, then
            // SE against the other three. Each loop needs at least four colors and at least two
            // rows and columns. With fewer, two corners stay equal or are the same cell, and the
            // loop never ends. prevColor, nextColor and the end test in gameUpdate rely on
            // distinct corners.
            field[cols-1][0] = Constants.COLORS[rand(numOfColors)];
        }
      
        // Exclude color equality for the players on corners
        while (field[0][0]      == field[0][rows-1] || 
               field[cols-1][0] == field[0][rows-1] ) {
            field[0][rows-1] = Constants.COLORS[rand(numOfColors)];
        }

        // Exclude color equality for the players on corners
        while (field[0][0]           == field[cols-1][rows-1] || 
               field[cols-1][0]      == field[cols-1][rows-1] ||
               field[0][rows-1]      == field[cols-1][rows-1] ) {
            field[cols-1][rows-1] = Constants.COLORS[rand(numOfColors)];
        }
          
        // Create cell occupation score
        occupied = new int[numOfColors];
          
        // Initialize key status
        leftPressed  = false;
        // Clearing the flags keeps presses made before this board from acting on it.
        upPressed    = false;
        rightPressed = false;
        downPressed  = false;
        firePressed  = false;
        aPressed     = false;
        bPressed     = false;
        cPressed     = false;

        // A new board starts with the player on turn having its own corner color selected
        setWhoIsOnTurn(whoIsOnTurn);
    }
  
    /**
     * Setter for the number of columns. At least two keep the corners apart, or init never ends.
     * @param newCols New number of columns for the game.
     */
    public void setCols(int newCols) { cols = Math.max(2, newCols); }	  
  
    /**
     * Setter for the number of rows. At least two keep the corners apart, or init never ends.
     * @param newRows New rows value for the game.
     */
    public void setRows(int newRows) { rows = Math.max(2, newRows); }
  
    /**
     * Setter for the colors in the game. At least five leave one color beside the four corners,
     * or init and the color navigation never end; at most MAX_COLORS are in the palette.
     * @param newNumOfColors New number of colors for the game engine.
     */
    public void setNumOfColors(int newNumOfColors) {
        numOfColors = Math.max(5, Math.min(Constants.MAX_COLORS, newNumOfColors));
    }
  
    /**
     * Setter for the player on turn.
     * @param newWhoIsOnTurn New player on turn.
     */
    public void setWhoIsOnTurn(int newWhoIsOnTurn) {

        whoIsOnTurn = newWhoIsOnTurn;
          
        switch (whoIsOnTurn) {
        // A new turn starts with the player's own corner color selected, so FIRE without choosing
        // another color does nothing.
        case Constants.SE: chosenColor = field[cols-1][rows-1]; break;
        case Constants.SW: chosenColor = field[0][rows-1];      break;
        case Constants.NW: chosenColor = field[0][0];           break;
        case Constants.NE: chosenColor = field[cols-1][0];      break;
        }
          
        // init draws the corner color only from the first numOfColors palette entries, so this
        // search always finds its index.
        for (int i=0; i<numOfColors; i++) {
            if (chosenColor == Constants.COLORS[i]) {
                chosenColorIndex = i;
                break;
            }
        }
    }
  
    /**
     * Required empty body.
     */
    protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {}

    /**
     * Pauses the game engine; startApp starts it again.
     */
    protected void pauseApp() { canvas.stop(); }

    /**
     * Required startup method.
     * @throws MIDletStateChangeException Critical case for the starting method.
     */
    protected void startApp() throws MIDletStateChangeException {
        // A resume after pauseApp keeps the board and the screen and only restarts the redraw
        // thread, which exists from the first start on.
        if (canvas.redraw != null) {
            canvas.start();
            return;
        }

        // Necessary object initialization
        setNumOfColors(Constants.MIN_COLORS+rand(Constants.MAX_COLORS-Constants.MIN_COLORS+1));
        // MIN + rand(MAX-MIN+1) yields MIN to MAX inclusive; e.g. 3 + rand(12) gives 3 to 14
        // columns.
        setCols(Constants.MIN_COLS+rand(Constants.MAX_COLS-Constants.MIN_COLS+1));
        setRows(Constants.MIN_ROWS+rand(Constants.MAX_ROWS-Constants.MIN_ROWS+1));
	
        // Game initialization
        init();
	  
        // Player selection on turn
        setWhoIsOnTurn(rand(4));

        // Update game state and repaint on the screen
        canvas.start();
      
        // Go to the initial welcome screen
        display.setCurrent(wsCanvas);
    }
}
