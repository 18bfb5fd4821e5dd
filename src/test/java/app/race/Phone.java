package app.race;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the game in MicroEmulator's headless phone, loaded by the emulator's own MIDlet class
 * loader, and reaches its classes through reflection.
 */
final class Phone {
  static final int LEFT_SOFT = -6;
  static final int RIGHT_SOFT = -7;
  static final int FIRE = -5;

  private Phone() {
  }

  /** Starts the MIDlet and waits for the title screen. */
  static void start(String... options) throws Exception {
    String[] args = new String[options.length + 3];
    System.arraycopy(options, 0, args, 0, options.length);
    args[options.length] = "--appclasspath";
    args[options.length + 1] = "target/classes";
    args[options.length + 2] = "app.race.MainClass";
    Headless.main(args);
    waitFor(() -> MIDletBridge.getCurrentMIDlet() != null && get("RaceCanvas", "instance") != null, 20);
    waitFor(() -> num("RaceCanvas", "phase") == 7, 10);
  }

  static Class<?> type(String name) throws ClassNotFoundException {
    return Class.forName("app.race." + name, true, MIDletBridge.getCurrentMIDlet().getClass().getClassLoader());
  }

  static Field field(Class<?> type, String name) throws Exception {
    Field f = type.getDeclaredField(name);
    f.setAccessible(true);
    return f;
  }

  static Object get(String type, String name) throws Exception {
    return field(type(type), name).get(null);
  }

  static void set(String type, String name, Object value) throws Exception {
    field(type(type), name).set(null, value);
  }

  static int num(String type, String name) throws Exception {
    return ((Number) get(type, name)).intValue();
  }

  /** A field of the canvas itself. */
  static int canvas(String name) throws Exception {
    Object canvas = get("RaceCanvas", "instance");
    return ((Number) field(canvas.getClass(), name).get(canvas)).intValue();
  }

  static Object rider(int index) throws Exception {
    return Array.get(get("RaceCanvas", "cars"), index);
  }

  static int rider(int index, String name) throws Exception {
    return ((Number) field(type("Car"), name).get(rider(index))).intValue();
  }

  static void setRider(int index, String name, Object value) throws Exception {
    field(type("Car"), name).set(rider(index), value);
  }

  static Object call(Object target, Class<?> type, String name, Object... args) throws Exception {
    for (Method m : type.getDeclaredMethods()) {
      if (m.getName().equals(name) && m.getParameterCount() == args.length) {
        m.setAccessible(true);
        return m.invoke(target, args);
      }
    }
    throw new NoSuchMethodException(name);
  }

  static void press(int code) {
    MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
  }

  static void release(int code) {
    MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
  }

  /** Holds a key for two game steps, so that the game takes it, then lets it go. */
  static void tap(int code) throws Exception {
    press(code);
    steps(2);
    release(code);
    steps(1);
  }

  /** Waits for n game steps of the current screen. */
  static void steps(int n) throws Exception {
    int start = num("RaceCanvas", "frameCounter");
    long end = System.currentTimeMillis() + n * 400L + 2000;
    while (num("RaceCanvas", "frameCounter") - start < n && num("RaceCanvas", "frameCounter") >= start) {
      if (System.currentTimeMillis() > end) {
        break;
      }
      Thread.sleep(20);
    }
  }

  static void waitFor(Callable<Boolean> condition, int seconds) throws Exception {
    long end = System.currentTimeMillis() + seconds * 1000L;
    while (!Boolean.TRUE.equals(condition.call())) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out");
      }
      Thread.sleep(20);
    }
  }

  /** From the main menu to a race of the given mode (0 practice, 1 race, 2 championship). */
  static void race(int mode) throws Exception {
    tap(RIGHT_SOFT);
    if (mode != 1) {
      tap(mode == 0 ? '4' : '6');
    }
    tap(RIGHT_SOFT);
    waitFor(() -> num("RaceCanvas", "phase") == 3, 10);
    tap(RIGHT_SOFT);
    waitFor(() -> num("RaceCanvas", "phase") == 4, 10);
  }

  /**
   * Rides the player's bike by keys until the results: the corner's key through each corner, and
   * the brake (5) before corners when fast, or whenever faster than 1700 when slow.
   */
  static void ride(boolean slow, int seconds) throws Exception {
    short[] line = (short[]) get("RaceCanvas", "trailData");
    int held = 0;
    long end = System.currentTimeMillis() + seconds * 1000L;
    while (num("RaceCanvas", "phase") == 4) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("race not over");
      }
      int segment = rider(0, "segment");
      int points = num("RaceCanvas", "trailCount");
      int turn = line[segment * 4 + 3] >> 12 & 3;
      int next = line[(segment + 1) % (points - 1) * 4 + 3] >> 12 & 3;
      int speed = rider(0, "speed");
      int key = turn == 1 ? '6' : turn == 2 ? '4' : 0;
      if (turn == 0 && (slow ? speed > 1700 : next != 0 && rider(0, "segmentProgress") > 60 && speed > 2600)) {
        key = '5';
      }
      if (key != held) {
        if (held != 0) {
          release(held);
        }
        if (key != 0) {
          press(key);
        }
        held = key;
      }
      Thread.sleep(20);
    }
    if (held != 0) {
      release(held);
    }
  }

  /** A race of the given mode held before its first step, for the tests that step it by hand. */
  static void heldRace(int mode) throws Exception {
    start();
    toMenu();
    race(mode);
    set("RaceCanvas", "overlay", (byte) 127);
    steps(1);
  }

  static void step(int rider, int times) throws Exception {
    for (int i = 0; i < times; i++) {
      call(rider(rider), type("Car"), "stepCar");
    }
  }

  /** From the title screen to the main menu. */
  static void toMenu() throws Exception {
    steps(5);
    tap('5');
    waitFor(() -> num("RaceCanvas", "phase") == 1, 20);
    steps(2);
  }
}
