import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.RecordStore;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/**
 * The Coloring MIDlet, played in MicroEmulator's Headless mode as a player plays it.
 */
public class ColoringTest {

    /**
     * Palette entries used by the seeded boards.
     */
    private static final int[] C = Constants.COLORS;

    /**
     * Launches the MIDlet on the default device with an empty record store.
     */
    @Before
    public void launch() throws Exception {
        launch("org/microemu/device/default/device.xml");
    }

    /**
     * Ends the redraw thread: key flags and the board are static and shared by every launch.
     */
    @After
    public void stopRedraw() throws Exception {
        for (Thread t : redrawThreads()) {
            t.interrupt();
            t.join(5000);
        }
    }

    /**
     * The welcome screen with its caption, author box and commands, and the redraw thread.
     */
    @Test
    public void launchShowsWelcomeScreen() throws Exception {
        assertEquals("[Exit, Score, Settings, Start]", commands());
        Image img = Image.createImage(display().getCurrent().getWidth(), display().getCurrent().getHeight());
        ((Coloring.WelcomeScreen) display().getCurrent()).paint(img.getGraphics());
        // Black shadow and white letters of the caption on the grey background
        boolean black = false, white = false;
        for (int x=0; x<img.getWidth(); x++) {
            for (int y=10; y<28; y++) {
                black |= pixel(img, x, y) == 0x000000;
                white |= pixel(img, x, y) == 0xFFFFFF;
            }
        }
        assertTrue(black && white);
        // Author box: white panel with a black frame
        assertEquals(0x000000, pixel(img, 4, 30));
        assertEquals(0xFFFFFF, pixel(img, img.getWidth()-10, 50));
        // The redraw thread runs the game loop
        assertEquals(1, redrawThreads().size());
        // A pause and resume by the platform keep the board and the screen, with one such thread
        command("Start", "ColoringCanvas");
        Object board = get("field");
        MIDletBridge.getMIDletAccess().pauseApp();
        for (int i=0; i<500 && !redrawThreads().isEmpty(); i++) Thread.sleep(10);
        MIDletBridge.getMIDletAccess().startApp();
        assertSame(board, get("field"));
        assertEquals("ColoringCanvas", screen());
        assertEquals(1, redrawThreads().size());
    }

    /**
     * Every new board from Start is 8 by 8 of 7 colors, centred, with the player on turn having
     * its own corner color selected.
     */
    @Test
    public void startShowsNewBoardWithOwnCornerColorSelected() throws Exception {
        for (int i=0; i<3; i++) {
            command("Start", "ColoringCanvas");
            assertBoard(8, 8, 7);
            int left = (Integer) get("fieldLeft"), span = 8 * (Integer) get("cellSize") + 7;
            assertTrue(Math.abs(display().getCurrent().getWidth() - span - 2*left) <= 1);
            assertEquals(cornerColor(), get("chosenColor"));
            assertEquals(cornerColor(), marker());
            command("Exit", "WelcomeScreen");
        }
    }

    /**
     * Columns, Rows and Colors, each with OK, build a board with those values; values the
     * game cannot play are raised to the fewest it can, or cut to the palette.
     */
    @Test(timeout = 20000)
    public void settingsBuildBoardWithTheirValues() throws Exception {
        settings("10", "5", "6");
        assertBoard(10, 5, 6);
        assertEquals(cornerColor(), marker());
        command("Exit", "WelcomeScreen");
        settings("1", "0", "4");
        assertBoard(2, 2, 5);
        press(Canvas.RIGHT);
        command("Exit", "WelcomeScreen");
        settings("8", "8", "99");
        assertBoard(8, 8, C.length);
    }

    /**
     * The selection steps through the first Colors entries, wrapping round and skipping
     * every corner color; the marker shows it.
     */
    @Test
    public void arrowsChooseColorSkippingCorners() throws Exception {
        command("Start", "ColoringCanvas");
        seed(C[0], C[1], C[3], C[6]);
        int[] keys = {Canvas.DOWN, Canvas.RIGHT, Canvas.RIGHT, Canvas.LEFT, Canvas.UP};
        int[] expected = {C[4], C[5], C[2], C[5], C[4]};
        for (int i=0; i<keys.length; i++) {
            press(keys[i]);
            assertEquals(expected[i], get("chosenColor"));
            assertEquals(expected[i], marker());
        }
    }

    /**
     * FIRE on the player's own color changes nothing and keeps the turn; on another color
     * the connected area from the corner takes it, stopping at other colors and the board's
     * edges, and the turn passes SW, SE, NE, NW, SW with each one's corner color selected.
     */
    @Test
    public void fireFloodsConnectedAreaAndPassesTurn() throws Exception {
        command("Start", "ColoringCanvas");
        int[][] field = seed(C[0], C[1], C[3], C[2]);
        // SW's area is three cells; one more cell of its color lies beyond another color
        field[1][7] = C[3];
        field[0][6] = C[3];
        field[3][7] = C[3];
        int[][] expected = copy(field);
        press(Canvas.FIRE);
        assertArrayEquals(expected, field);
        assertEquals(Constants.SW, get("whoIsOnTurn"));
        expected[0][7] = expected[1][7] = expected[0][6] = C[4];
        press(Canvas.RIGHT);
        press(Canvas.FIRE);
        assertArrayEquals(expected, field);
        // Each player in turn takes the next free color
        int[] order = {Constants.SE, Constants.NE, Constants.NW, Constants.SW};
        for (int i=0; i<order.length; i++) {
            assertEquals(order[i], get("whoIsOnTurn"));
            assertEquals(cornerColor(), marker());
            if (i < 3) {
                press(Canvas.RIGHT);
                press(Canvas.FIRE);
            }
        }
        assertEquals("ColoringCanvas", screen());
    }

    /**
     * When only the corner colors are left the score shows and the setup is saved; OK
     * returns to the welcome screen.
     */
    @Test
    public void gameEndShowsScoreAndSavesSetup() throws Exception {
        command("Start", "ColoringCanvas");
        int[][] field = seed(C[0], C[1], C[3], C[2]);
        field[4][4] = field[5][5] = C[4];
        press(Canvas.RIGHT);
        press(Canvas.FIRE);
        await("Score");
        assertEquals("Player 1: 1\nPlayer 2: 1\nPlayer 3: 61\nPlayer 4: 1\n", text());
        assertSaved("8", "8", "7");
        command("OK", "WelcomeScreen");
    }

    /**
     * The score is each corner color's cells on the board, however often it is asked.
     */
    @Test
    public void scoreCountsCornerColorsEveryTime() throws Exception {
        int[][] field = (int[][]) get("field");
        int[] corners = {field[0][0], field[field.length-1][0], field[0][field[0].length-1],
                         field[field.length-1][field[0].length-1]};
        String expected = "";
        for (int p=0; p<4; p++) {
            int n = 0;
            for (int[] column : field) for (int cell : column) if (cell == corners[p]) n++;
            expected += "Player " + (p+1) + ": " + n + "\n";
        }
        for (int i=0; i<2; i++) {
            command("Score", "Score");
            assertEquals(expected, text());
            command("OK", "WelcomeScreen");
        }
    }

    /**
     * About shows the About text; OK returns to the board.
     */
    @Test
    public void aboutReturnsToBoard() throws Exception {
        command("Start", "ColoringCanvas");
        command("About", "About");
        assertTrue(text().startsWith("Coloring for J2ME by Jane Doe"));
        command("OK", "ColoringCanvas");
    }

    /**
     * Exit from the board saves the setup and returns to the welcome screen; the board is
     * kept.
     */
    @Test
    public void exitFromBoardSavesSetupAndKeepsBoard() throws Exception {
        command("Start", "ColoringCanvas");
        int[][] board = copy((int[][]) get("field"));
        command("Exit", "WelcomeScreen");
        assertSaved("8", "8", "7");
        int[][] kept = (int[][]) get("field");
        assertArrayEquals(board, kept);
    }

    /**
     * The next launch fills the Columns, Rows and Colors boxes from the saved setup.
     */
    @Test
    public void nextLaunchRestoresSetup() throws Exception {
        settings("9", "10", "6");
        command("Exit", "WelcomeScreen");
        stopRedraw();
        // Start the MIDlet again in the same emulator, which keeps the record store
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        await("WelcomeScreen");
        command("Settings", "Columns");
        assertEquals("9", text());
        command("OK", "Rows");
        assertEquals("10", text());
        command("OK", "Colors");
        assertEquals("6", text());
    }

    /**
     * Exit on the welcome screen closes the MIDlet.
     */
    @Test
    public void exitFromWelcomeScreenClosesMidlet() throws Exception {
        command("Exit", null);
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof Coloring);
    }

    /**
     * The click is a WAV resource of the MIDlet; a click that cannot play leaves the key
     * working.
     */
    @Test
    public void clickSoundIsWavAndFailureIsIgnored() throws Exception {
        AudioFormat format = AudioSystem.getAudioInputStream(
            Coloring.class.getResourceAsStream("/snd/click.wav")).getFormat();
        assertEquals(AudioFormat.Encoding.PCM_SIGNED, format.getEncoding());
        command("Start", "ColoringCanvas");
        int chosen = (Integer) get("chosenColor");
        press(Canvas.RIGHT);
        assertNotEquals(chosen, get("chosenColor"));
    }

    /**
     * init always leaves the four corners different, even with one color more than corners.
     */
    @Test
    public void cornersAlwaysDiffer() throws Exception {
        settings("3", "3", "5");
        for (int i=0; i<20; i++) {
            int[][] f = (int[][]) get("field");
            int[] corners = {f[0][0], f[2][0], f[0][2], f[2][2]};
            for (int a=0; a<4; a++) {
                for (int b=a+1; b<4; b++) assertNotEquals(corners[a], corners[b]);
            }
            command("Exit", "WelcomeScreen");
            command("Start", "ColoringCanvas");
        }
    }

    /**
     * A canvas smaller than 120 by 120 shows "Screen is not supported!" instead of the board.
     */
    @Test
    public void smallScreenIsNotSupported() throws Exception {
        stopRedraw();
        launch("org/microemu/device/default/small.xml");
        command("Start", "ColoringCanvas");
        Canvas canvas = (Canvas) display().getCurrent();
        assertTrue(canvas.getWidth() < 120 || canvas.getHeight() < 120);
        Image img = Image.createImage(canvas.getWidth(), canvas.getHeight());
        ((Coloring.ColoringCanvas) canvas).paint(img.getGraphics());
        // White text at the top, and no color of the board anywhere
        boolean text = false;
        for (int x=0; x<img.getWidth(); x++) {
            for (int y=0; y<img.getHeight(); y++) {
                text |= y < 20 && pixel(img, x, y) == 0xFFFFFF;
                for (int color : C) assertNotEquals(color, pixel(img, x, y));
            }
        }
        assertTrue(text);
    }

    /**
     * Starts the emulator windowless on this device and waits for the welcome screen.
     */
    private static void launch(String device) throws Exception {
        Headless.main(new String[] {"--device", device, "--appclassloader", "system", "Coloring"});
        await("WelcomeScreen");
    }

    /**
     * Goes through Settings with these values and waits for the new board.
     */
    private static void settings(String cols, String rows, String colors) throws Exception {
        command("Settings", "Columns");
        ((TextBox) display().getCurrent()).setString(cols);
        command("OK", "Rows");
        ((TextBox) display().getCurrent()).setString(rows);
        command("OK", "Colors");
        ((TextBox) display().getCurrent()).setString(colors);
        command("OK", "ColoringCanvas");
    }

    /**
     * The display of the running MIDlet.
     */
    private static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /**
     * The current screen: its title, or its class for a canvas.
     */
    private static String screen() {
        Displayable d = display().getCurrent();
        return d == null ? null : d.getTitle() != null ? d.getTitle() : d.getClass().getSimpleName();
    }

    /**
     * Waits until the named screen is shown.
     */
    private static void await(String name) throws Exception {
        for (int i=0; i<500 && !name.equals(screen()); i++) Thread.sleep(10);
        assertEquals(name, screen());
    }

    /**
     * The labels of the current screen's commands, sorted.
     */
    private static String commands() {
        TreeSet<String> labels = new TreeSet<String>();
        for (Object ui : display().getCurrentUI().getCommandsUI()) {
            labels.add(((CommandUI) ui).getCommand().getLabel());
        }
        return labels.toString();
    }

    /**
     * Chooses the command of this label on the current screen and waits for the next screen.
     */
    private static void command(String label, String next) throws Exception {
        for (Object ui : display().getCurrentUI().getCommandsUI()) {
            Command c = ((CommandUI) ui).getCommand();
            if (c.getLabel().equals(label)) {
                display().commandAction(c, display().getCurrent());
                if (next != null) await(next);
                return;
            }
        }
        fail("No " + label + " on " + screen());
    }

    /**
     * Presses the key of a game action and waits until the game loop has handled it.
     */
    private static void press(int action) throws Exception {
        display().keyPressed(((Canvas) display().getCurrent()).getKeyCode(action));
        // The key event is delivered before this one
        final CountDownLatch delivered = new CountDownLatch(1);
        display().getDisplay().callSerially(delivered::countDown);
        delivered.await();
        for (int i=0; i<500 && keysPending(); i++) Thread.sleep(10);
        assertFalse(keysPending());
    }

    /**
     * Whether a key flag waits for the game loop.
     */
    private static boolean keysPending() throws Exception {
        return (Boolean) get("leftPressed") || (Boolean) get("rightPressed") || (Boolean) get("upPressed")
               || (Boolean) get("downPressed") || (Boolean) get("firePressed");
    }

    /**
     * Reads a member of the running MIDlet.
     */
    private static Object get(String name) throws Exception {
        Field f = Coloring.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(MIDletBridge.getCurrentMIDlet());
    }

    /**
     * Seeds the 8 by 8 board with color 4 and these corner colors, with SW on turn.
     */
    private static int[][] seed(int nw, int ne, int sw, int se) throws Exception {
        int[][] field = (int[][]) get("field");
        for (int[] column : field) Arrays.fill(column, C[4]);
        // Two more colors keep the game going
        field[4][4] = C[5];
        field[5][5] = C[6];
        field[0][0] = nw;
        field[7][0] = ne;
        field[0][7] = sw;
        field[7][7] = se;
        ((Coloring) MIDletBridge.getCurrentMIDlet()).setWhoIsOnTurn(Constants.SW);
        return field;
    }

    /**
     * Copies a board.
     */
    private static int[][] copy(int[][] field) {
        int[][] copy = new int[field.length][];
        for (int c=0; c<field.length; c++) copy[c] = field[c].clone();
        return copy;
    }

    /**
     * Checks the board's size and that its cells come from the first colors of the palette.
     */
    private static void assertBoard(int cols, int rows, int colors) throws Exception {
        int[][] field = (int[][]) get("field");
        assertEquals(cols, field.length);
        assertEquals(rows, field[0].length);
        String palette = "";
        for (int i=0; i<colors; i++) palette += C[i] + " ";
        for (int[] column : field) {
            for (int cell : column) assertTrue(palette.contains(cell + " "));
        }
    }

    /**
     * The corner cell of the player on turn, as column and row.
     */
    private static int[] corner() throws Exception {
        int[][] field = (int[][]) get("field");
        int right = field.length-1, bottom = field[0].length-1;
        switch ((Integer) get("whoIsOnTurn")) {
        case Constants.SW: return new int[] {0, bottom};
        case Constants.SE: return new int[] {right, bottom};
        case Constants.NE: return new int[] {right, 0};
        default:           return new int[] {0, 0};
        }
    }

    /**
     * The color of the corner of the player on turn.
     */
    private static int cornerColor() throws Exception {
        int[] cell = corner();
        return ((int[][]) get("field"))[cell[0]][cell[1]];
    }

    /**
     * The color the board canvas paints in the middle of the marker.
     */
    private static int marker() throws Exception {
        Canvas canvas = (Canvas) display().getCurrent();
        Image img = Image.createImage(canvas.getWidth(), canvas.getHeight());
        ((Coloring.ColoringCanvas) canvas).paint(img.getGraphics());
        int[] cell = corner();
        int step = (Integer) get("cellSize") + Constants.BORDER_LEN;
        return pixel(img, (Integer) get("fieldLeft") + cell[0]*step + step/2,
                          (Integer) get("fieldTop") + cell[1]*step + step/2);
    }

    /**
     * The RGB color of an image pixel.
     */
    private static int pixel(Image img, int x, int y) {
        int[] rgb = new int[1];
        img.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    /**
     * The text of the current text box.
     */
    private static String text() {
        return ((TextBox) display().getCurrent()).getString();
    }

    /**
     * Checks the three records of the saved setup, in the order they are added.
     */
    private static void assertSaved(String cols, String rows, String colors) throws Exception {
        RecordStore rs = RecordStore.openRecordStore("Coloring", false);
        assertEquals(3, rs.getNumRecords());
        assertEquals(cols, new String(rs.getRecord(1)));
        assertEquals(rows, new String(rs.getRecord(2)));
        assertEquals(colors, new String(rs.getRecord(3)));
        rs.closeRecordStore();
    }

    /**
     * The threads running the game loop of a board canvas.
     */
    private static List<Thread> redrawThreads() {
        List<Thread> threads = new ArrayList<Thread>();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            for (StackTraceElement e : t.getStackTrace()) {
                if (e.getClassName().equals("Coloring$ColoringCanvas") && e.getMethodName().equals("run")) {
                    threads.add(t);
                }
            }
        }
        return threads;
    }
}
