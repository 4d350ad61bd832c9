package unnamed;

import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The game as MicroEmulator runs it: GameMIDlet started headless, its classes loaded by the
 * emulator's MIDlet class loader (so its resources are found) and its record stores kept as files
 * under user.home. Tests press the device's keys and read the running game by reflection.
 */
final class Game {
    /**
     * The codes the emulated device sends for its direction, fire and soft keys. STAR and POUND
     * and the digits are sent as their characters.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    static final int STAR = '*', POUND = '#';

    final Object midlet;

    private Game(Object midlet) {
        this.midlet = midlet;
    }

    /** A first start: no saved data. */
    static Game start() {
        // Removes the emulator's record stores, so the game starts with no save.
        deleteTree(new File(System.getProperty("user.home"), ".microemulator"));
        return restart();
    }

    /** Starts the MIDlet again, keeping what earlier runs saved. */
    static Game restart() {
        // --rms file keeps record stores as files between runs. The device is 240 by 320.
        Headless.main(new String[] {"--rms", "file", "--resizableDevice", "240", "320", "unnamed.GameMIDlet"});
        Game game = new Game(MIDletBridge.getCurrentMIDlet());
        // waitFor fails the test after 15 s, so a start that hangs ends the test.
        game.waitFor("the title screen", () -> game.screenIs("TitleMenu"));
        return game;
    }

    /** From the title: any key, then 新的故事, to the town with its map name shown. */
    static Game newGame() {
        Game game = start();
        // Any key leaves the splash, RIGHT moves to 新的故事, and FIRE picks it.
        game.key(FIRE);
        game.key(RIGHT);
        game.key(FIRE);
        // map is null until the map has loaded.
        game.waitFor("the town", () -> game.screenIs("GameScreen") && game.get(game.screen(), "map") != null);
        game.waitForIdle();
        return game;
    }

    /** A new game walked out of the town's east gap into the field. */
    static Game field() {
        Game game = newGame();
        // Two steps east leave the town. mapId 2 is the field.
        game.keys(RIGHT, RIGHT);
        game.waitFor("the field", () -> game.number(game.screen(), "mapId") == 2 && game.get(game.screen(), "map") != null);
        game.waitForIdle();
        return game;
    }

    private static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        // Children go first, because File.delete removes only an empty directory.
        file.delete();
    }

    // ---------------------------------------------------------------- keys

    void key(int code) {
        // A 60 ms hold lets the game loop see the key down. The 120 ms gap keeps the next press
        // separate.
        press(code, 60);
        pause(120);
    }

    void press(int code, long millis) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
        pause(millis);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
    }

    void keys(int... codes) {
        for (int code : codes) {
            key(code);
        }
    }

    static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Rethrown unchecked so that the test fails instead of carrying on.
            throw new RuntimeException(e);
        }
    }

    void waitFor(String what, BooleanSupplier condition) {
        // Polls every 20 ms for up to 15 s.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            pause(20);
        }
    }

    /** Waits until the hero stands still on the tile. */
    void waitForHero(int x, int y) {
        waitFor("the hero at " + x + "," + y, () -> number(hero(), "tileX") == x && number(hero(), "tileY") == y
            && number(hero(), "state") == 0);
    }

    /** Presses a direction and waits for the step onto the tile to end. */
    void step(int code, int x, int y) {
        key(code);
        waitForHero(x, y);
    }

    /** Waits until the game loop has run a few ticks with nothing blocking it. */
    void waitForIdle() {
        // A fixed pause. The loop itself is not checked.
        pause(300);
    }

    // ---------------------------------------------------------------- the running game

    Object canvas() {
        return get(midlet, "game");
    }

    Object screen() {
        return get(canvas(), "screen");
    }

    boolean screenIs(String simpleName) {
        // The canvas is null until the MIDlet has made it.
        Object screen = canvas() == null ? null : screen();
        return screen != null && screen.getClass().getSimpleName().equals(simpleName);
    }

    Vector widgets() {
        return (Vector) get(canvas(), "widgets");
    }

    Object topWidget() {
        Vector widgets = widgets();
        return widgets.isEmpty() ? null : widgets.lastElement();
    }

    boolean topIs(String simpleName) {
        Object top = topWidget();
        return top != null && top.getClass().getSimpleName().equals(simpleName);
    }

    Object hero() {
        return Array.get(get(screen(), "players"), 0);
    }

    int items(int itemId) {
        // This reads, and setItems writes, the game's own array, so changes take effect at once.
        return ((int[]) get(screen(), "itemCounts"))[itemId];
    }

    void setItems(int itemId, int count) {
        ((int[]) get(screen(), "itemCounts"))[itemId] = count;
    }

    int number(Object object, String field) {
        return ((Number) get(object, field)).intValue();
    }

    Class<?> type(String name) {
        // Loaded through the MIDlet's loader. A class of the same name from the test's loader
        // would be a different class, and its statics would be apart from the game's.
        try {
            return midlet.getClass().getClassLoader().loadClass(name);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    Vector messages() {
        return (Vector) get(get(screen(), "infoBox"), "messages");
    }

    /** The text of the talk or message box on top. */
    String boxText() {
        StringBuilder text = new StringBuilder();
        for (Object line : (Vector) get(topWidget(), "lines")) {
            for (String row : (String[]) get(line, "lines")) {
                text.append(row);
            }
        }
        return text.toString();
    }

    Object unit(int id) {
        return call(type("unnamed.Actor"), "findById", id);
    }

    Object statik(String className, String field) {
        return get(type(className), field);
    }

    // ---------------------------------------------------------------- reflection

    /** A field of an object, or a static field when the object is a Class. */
    static Object get(Object object, String name) {
        try {
            // Static fields take a null receiver.
            return field(object, name).get(object instanceof Class ? null : object);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    static void set(Object object, String name, Object value) {
        try {
            field(object, name).set(object instanceof Class ? null : object, value);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    private static Field field(Object object, String name) {
        // getDeclaredField sees only one class's fields, so the search walks up the superclasses.
        // A Class argument searches that class, never java.lang.Class.
        for (Class<?> c = object instanceof Class ? (Class<?>) object : object.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new IllegalArgumentException("no field " + name + " in " + object);
    }

    /** Calls a method by name and argument count; ints are narrowed to the parameter's type. */
    static Object call(Object object, String name, Object... args) {
        for (Class<?> c = object instanceof Class ? (Class<?>) object : object.getClass(); c != null; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                // The first method with this name and argument count wins. Overloads with the same
                // count are not told apart.
                if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                    method.setAccessible(true);
                    Class<?>[] types = method.getParameterTypes();
                    Object[] values = new Object[args.length];
                    for (int i = 0; i < args.length; i++) {
                        // Method.invoke only widens, so an Integer is cast here for byte and short
                        // parameters. Other arguments, nulls included, pass unchanged.
                        values[i] = args[i] instanceof Integer ? narrow((Integer) args[i], types[i]) : args[i];
                    }
                    try {
                        return method.invoke(object instanceof Class ? null : object, values);
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        }
        throw new IllegalArgumentException("no method " + name + " in " + object);
    }

    private static Object narrow(int value, Class<?> type) {
        if (type == byte.class || type == Byte.class) {
            return (byte) value;
        }
        if (type == short.class) {
            return (short) value;
        }
        if (type == long.class) {
            return (long) value;
        }
        return value;
    }
}
