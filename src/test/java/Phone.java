import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * The phone the tests run the game on: MicroEmulator in this JVM without a window, set up as its Headless mode
 * does, with the handset of phone/device/handset.xml and a record store in memory that outlives each game.
 * Keys go in through the handset's buttons, so the game gets the codes that the descriptor gives them.
 */
final class Phone {

    interface Condition {
        boolean holds() throws Exception;
    }

    private static Common emulator;

    static ShooterCanvas game;

    /** Starts GameMIDlet as the phone does, after closing the game before, and waits for the main menu. */
    static ShooterCanvas start() throws Exception {
        // Closes the game before starting another, using the -10 close key.
        if (game != null && running()) {
            close();
        }
        if (emulator == null) {
            // Headless keeps its Common in a private field. Taking it by reflection sets the
            // emulator up just as Headless does.
            Field field = Headless.class.getDeclaredField("emulator");
            field.setAccessible(true);
            emulator = (Common) field.get(new Headless());
            // Built once per JVM with "--rms memory", so the record store outlives each game.
            // SoundTest relies on this.
            emulator.initParams(new ArrayList(Arrays.asList(new String[] {"--usesystemclassloader", "--rms", "memory",
                    "--device", "device/handset.xml", "GameMIDlet"})),
                    new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                    J2SEDevice.class);
        }
        emulator.initMIDlet(true);
        final MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        // The canvas becomes current some time after initMIDlet returns, hence the wait.
        await("the game's canvas", new Condition() {
            public boolean holds() {
                return Display.getDisplay(midlet).getCurrent() instanceof ShooterCanvas;
            }
        });
        game = (ShooterCanvas) Display.getDisplay(midlet).getCurrent();
        await("the main menu", new Condition() {
            public boolean holds() throws Exception {
                // Screen state 6 is the main menu.
                return state() == 6;
            }
        });
        return game;
    }

    /** Starts the game and chooses Start on the main menu: stage 1 in play. */
    static ShooterCanvas play() throws Exception {
        start();
        press("SOFT2");
        await("stage 1 in play", new Condition() {
            public boolean holds() throws Exception {
                return state() == 3 && game.player != null;
            }
        });
        return game;
    }

    /** Clears stages as the game does at a stage's end (fade, stats, next stage) until the given one is in play. */
    static void enter(final int stage) throws Exception {
        // Advances one stage per round and waits for each stage before the next.
        while (game.stage < stage) {
            final int from = game.stage;
            set(game, "fadeStep", Integer.valueOf(1));
            set(game, "transitionTicks", Integer.valueOf(0));
            set(game, "transitioning", Boolean.TRUE);
            // These flags are set as a stage's own end sets them, so the game runs its fade, stats
            // and next stage.
            game.stageDone = true;
            await("stage " + (from + 1), new Condition() {
                public boolean holds() throws Exception {
                    // Waits for all four: the stage advanced, play on, stageDone cleared and the
                    // fade finished. Otherwise the next round would start mid-transition.
                    return game.stage > from && state() == 3 && !game.stageDone
                            && ((Integer) get(game, "fadeStep")).intValue() == 0;
                }
            });
        }
        // Without this pause, tests could read game.enemies before the stage's enemies spawn.
        Thread.sleep(200); // the stage's first frames: its enemies spawn there
    }

    /** Puts the hero at x on the ground of stage 3 or 4, the view 23 units behind him as it follows him. */
    static void moveTo(int x) {
        game.player.gridX = x;
        game.player.targetX = x;
        // The view stays 23 units behind the hero: x = 142 gives 119.
        game.player.scrollOffset = x - 23;
    }

    /** Puts the hero on the stage-2 floor at height y, the view under him. */
    static void climbTo(int y) {
        game.player.gridY = y;
        game.player.targetY = y;
        // The view stays 14 units under the hero: y = 304 gives 290.
        game.player.yOffset = y - 14;
    }

    /** Holds the right key until the condition holds. */
    static void walkRightUntil(String what, int seconds, Condition condition) throws Exception {
        hold("RIGHT");
        await(what, seconds, condition);
        release("RIGHT");
    }

    static GameScene[] bosses() throws Exception {
        return (GameScene[]) get(game, "bosses");
    }

    /** Sets every living boss's health to at most the given value. */
    static void weaken(int health) throws Exception {
        GameScene[] bosses = bosses();
        for (int i = 0; bosses != null && i < bosses.length; i++) {
            // Only lowers health. Bosses at or below the value, and null slots, are left alone.
            if (bosses[i] != null && bosses[i].health > health) {
                bosses[i].health = health;
            }
        }
    }

    /** The close key (-10), which the phone sends when it closes the game. */
    static void close() throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(-10);
        await("the game to exit", new Condition() {
            public boolean holds() {
                return !running();
            }
        });
    }

    /** True while the game's MIDlet is the phone's current one. */
    static boolean running() {
        return MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet;
    }

    static int state() throws Exception {
        return ((Integer) get(game, "screenState")).intValue();
    }

    static int page() throws Exception {
        return ((Integer) get(game, "menuPage")).intValue();
    }

    private static J2SEButton button(String name) {
        // Names as the handset descriptor gives them. An unknown name throws.
        for (Object b : DeviceFactory.getDevice().getButtons()) {
            if (((J2SEButton) b).getName().equals(name)) {
                return (J2SEButton) b;
            }
        }
        throw new IllegalArgumentException(name);
    }

    /** Waits until the phone has handed the game every key event so far: callSerially runs after them. */
    private static void sync() throws Exception {
        final boolean[] done = new boolean[1];
        // callSerially runs after the events queued ahead of it. Checking running() in the wait
        // stops it hanging if the key closed the game.
        Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(new Runnable() {
            public void run() {
                done[0] = true;
            }
        });
        await("the key events handled", new Condition() {
            public boolean holds() {
                return done[0] || !running();
            }
        });
    }

    /** Holds down a handset button: SOFT1, SOFT2, UP, DOWN, LEFT, RIGHT, SELECT, 0-9, ASTERISK. */
    static void hold(String name) throws Exception {
        ((J2SEInputMethod) DeviceFactory.getDevice().getInputMethod()).buttonPressed(button(name), '\0');
        sync();
    }

    /** Lets a button go. The phone hands the release on from a timer 50 ms later: wait for a task queued behind it. */
    static void release(String name) throws Exception {
        J2SEInputMethod input = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
        input.buttonReleased(button(name), '\0');
        final boolean[] done = new boolean[1];
        ((Timer) get(input, "keyReleasedDelayTimer")).schedule(new TimerTask() {
            public void run() {
                done[0] = true;
            }
        }, 50);
        await("the release handed on", new Condition() {
            public boolean holds() {
                return done[0];
            }
        });
        // Then waits for the handed-on release to reach the game.
        sync();
    }

    static void press(String name) throws Exception {
        hold(name);
        release(name);
    }

    /** Waits up to 30 s for the condition: the game runs a frame every 80 ms on a busy machine. */
    static void await(String what, Condition condition) throws Exception {
        await(what, 30, condition);
    }

    static void await(String what, int seconds, Condition condition) throws Exception {
        // 1000L keeps the multiplication in long.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    static Object get(Object owner, String name) throws Exception {
        return field(owner, name).get(owner);
    }

    static void set(Object owner, String name, Object value) throws Exception {
        field(owner, name).set(owner, value);
    }

    private static Field field(Object owner, String name) throws Exception {
        // Only fields declared on the runtime class are found. An inherited field throws
        // NoSuchFieldException.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
