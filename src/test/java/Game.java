import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import javax.microedition.midlet.MIDlet;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the real MIDlet SanGuo in MicroEmulator's headless host inside the test's JVM, loaded by
 * MicroEmulator's own MIDlet class loader from the built classes, and presses keys on its canvas.
 * The game's state is read through that class loader.
 */
final class Game {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    /**
     * Waits are wall-clock time, and a frame is taken as 60 ms. press therefore takes 6 × 60 = 360
     * ms in all.
     */
    private static final long FRAME_MS = 60;

    final MIDlet midlet;
    private final ClassLoader loader;

    private Game(MIDlet midlet) {
        this.midlet = midlet;
        // The game's classes live in this loader. The same names loaded by the test's own loader
        // would be other classes, each with its own statics.
        this.loader = midlet.getClass().getClassLoader();
    }

    /** Starts the MIDlet on empty record stores. */
    static Game start() {
        // The record stores kept under this directory are removed, children first.
        delete(new File(System.getProperty("user.home"), ".microemulator"));
        return restart();
    }

    /** Starts the MIDlet again on the record stores that the earlier runs left. */
    static Game restart() {
        // Remembered so that the loop below waits for a new instance rather than taking the one a
        // stop has just ended.
        MIDlet before = MIDletBridge.getCurrentMIDlet();
        Headless.main(new String[] {"--rms", "file", "--appclasspath", System.getProperty("game.classes", "target/classes"), "SanGuo"});
        long end = System.currentTimeMillis() + 10000;
        // The current MIDlet must also be of class SanGuo, for up to 10 seconds.
        while (MIDletBridge.getCurrentMIDlet() == null || MIDletBridge.getCurrentMIDlet() == before
                || !"SanGuo".equals(MIDletBridge.getCurrentMIDlet().getClass().getName())) {
            if (System.currentTimeMillis() > end) {
                fail("the MIDlet did not start");
            }
            sleep(20);
        }
        return new Game(MIDletBridge.getCurrentMIDlet());
    }

    /** Starts the MIDlet and answers the music prompt and the title, up to the main menu. */
    static Game toMainMenu() {
        Game game = start();
        game.waitScreen(1);
        // Accepts music.
        game.press(SOFT_LEFT);
        game.openMenu();
        return game;
    }

    /** On the title (screen 2), presses a key in its "press any key" phase to open the menu. */
    void openMenu() {
        waitScreen(2);
        // A few frames pass on the title before the key is pressed.
        waitFrames(4);
        press(FIRE);
        // frameCounter above 85 is taken as the menu being open.
        waitUntil("the main menu", () -> intValue("frameCounter") > 85);
    }

    /** Ends the game loop the way its exit screen does, which destroys the MIDlet. */
    void stop() {
        try {
            Field f = Class.forName("GameCanvas", true, loader).getDeclaredField("screenId");
            f.setAccessible(true);
            // Screen 5 is the exit screen's id. Setting it makes the loop end the MIDlet.
            f.set(null, 5);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        waitUntil("the MIDlet to end", () -> value("SanGuo", "app") == null);
    }

    /** Opens main menu item {@code item} (0 story, 1 free mode, 2 sound, 3 help, 4 about, 5 exit). */
    void openItem(int item) {
        // Steps down from the current item, not from item 0.
        for (int i = 0; i < item; i++) {
            press(DOWN);
        }
        press(FIRE);
    }

    /** From the main menu: story mode, continue, the stage select. */
    void toStageSelect() {
        openItem(0);
        waitScreen(49);
        press(FIRE);
        waitScreen(46);
    }

    /** On the stage select, moves to locked stage 1 and confirms the purchase twice. */
    void unlockStage2() {
        press(RIGHT);
        press(FIRE);
        waitScreen(100);
        // The first confirmation sends once. The second is pressed only after that send is
        // counted.
        press(SOFT_LEFT);
        waitUntil("the first send", () -> ((int[]) value("GameCanvas", "sentCounts"))[0] == 1);
        press(SOFT_LEFT);
        waitScreen(46);
    }

    /** Starts the MIDlet, unlocks story stage 1 and chooses it, up to its status screen. */
    static Game toStage1Status() {
        Game game = toMainMenu();
        game.toStageSelect();
        game.unlockAndChooseStage1();
        return game;
    }

    /** On the stage select, unlocks story stage 1 and chooses it, up to its status screen. */
    void unlockAndChooseStage1() {
        unlockStage2();
        press(FIRE);
        waitScreen(45);
        press(FIRE);
        waitScreen(11);
    }

    /** After a stage clear: past the text page and the loot screen to the stage select. */
    void passTheClearToTheStageSelect(int seconds) {
        waitUntil("the stage select", seconds, () -> {
            // Fire passes the text page (50), and the left soft key leaves the loot screen (13).
            if (screen() == 50) {
                press(FIRE);
            } else if (screen() == 13) {
                press(SOFT_LEFT);
            }
            return screen() == 46;
        });
    }

    /** Reads the opening dialog until play on the given level, with its script ended. */
    void readToPlayOn(int level) {
        waitUntil("play on level " + level, 60, () -> {
            if (screen() == 40) {
                press(FIRE);
            }
            // Play has started only when all three hold, so a level switching over during the wait
            // is not mistaken for the target.
            return screen() == 38 && (Integer) value("Stage", "levelId") == level && intValue("scriptState") == 5;
        });
    }

    /** The value of script variable {@code name}. */
    int scriptVariable(String name) {
        String[] names = (String[]) value("GameCanvas", "variableNames");
        // An unknown name gives index -1 and so an ArrayIndexOutOfBoundsException.
        return ((int[]) value("GameCanvas", "variableValues"))[Arrays.asList(names).indexOf(name)];
    }

    /** On the status screen, swaps the first bag weapon in. */
    void equipBagWeapon() {
        int first = ((int[]) value("GameCanvas", "bagSlots"))[0];
        press(SOFT_LEFT);
        waitUntil("pick mode", () -> (Boolean) value("GameCanvas", "weaponPickMode"));
        press(SOFT_LEFT);
        waitUntil("the swap", () -> intValue("equippedWeapon") == first);
    }

    int screen() {
        return intValue("screenId");
    }

    int intValue(String field) {
        return ((Number) value("GameCanvas", field)).intValue();
    }

    Object value(String className, String field) {
        try {
            // Static fields only: get(null) fails on an instance field.
            Field f = Class.forName(className, true, loader).getDeclaredField(field);
            f.setAccessible(true);
            return f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** A field of one of the game's objects, found in its class or a superclass. */
    static Object field(Object object, String name) {
        try {
            // The first match wins, so a subclass field hides one of the same name further up.
            for (Class<?> c = object.getClass(); c != null; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    if (f.getName().equals(name)) {
                        f.setAccessible(true);
                        return f.get(object);
                    }
                }
            }
            throw new AssertionError("no field " + name);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    static int intField(Object object, String name) {
        return ((Number) field(object, name)).intValue();
    }

    /** Presses a key for three frames and releases it for three frames. */
    void press(int keyCode) {
        hold(keyCode, 3);
    }

    /** Presses a key for one frame only. */
    void tap(int keyCode) {
        down(keyCode);
        waitFrames(1);
        up(keyCode);
        waitFrames(1);
    }

    void hold(int keyCode, int frames) {
        down(keyCode);
        waitFrames(frames);
        up(keyCode);
        // After each hold, the key stays released for three frames so that a following press is
        // seen as a new one.
        waitFrames(3);
    }

    void down(int keyCode) {
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(keyCode);
    }

    void up(int keyCode) {
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyReleased(keyCode);
    }

    void waitFrames(int frames) {
        sleep(frames * FRAME_MS);
    }

    void waitScreen(int id) {
        waitUntil("screen " + id, () -> screen() == id);
    }

    void waitUntil(String what, java.util.function.BooleanSupplier condition) {
        waitUntil(what, 20, condition);
    }

    void waitUntil(String what, int seconds, java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + seconds * 1000L;
        // The condition is checked before the deadline, so one that turns true on the last poll
        // still passes. Polls come every 10 ms.
        while (!condition.getAsBoolean()) {
            assertTrue("waiting for " + what + ", on screen " + screen(), System.currentTimeMillis() < end);
            sleep(10);
        }
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        // listFiles gives null for a plain file or a missing path.
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        // Runs after the children are gone, because a directory that is not empty is not deleted.
        file.delete();
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
