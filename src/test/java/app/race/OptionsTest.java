/*
 * Opens the options, toggles sound and vibration, cycles the lap count, then goes back. It then
 * changes the fields in memory and calls initGame, checking that the values saved on leaving are
 * read back from the store.
 */
package app.race;

import static app.race.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class OptionsTest {
  /**
   * Reads a numeric field of the MainClass instance by reflection.
   */
  static int option(String name) throws Exception {
    Object game = get("MainClass", "instance");
    return ((Number) field(game.getClass(), name).get(game)).intValue();
  }

  @Test
  public void togglesCycleAndBackSaves() throws Exception {
    start();
    toMenu();
    tap('6');
    tap(RIGHT_SOFT);
    assertEquals(1, canvas("menuLevel"));
    tap(RIGHT_SOFT);
    // Sound starts at 1, so one toggle gives 0.
    assertEquals(0, option("soundEnabled"));
    tap('6');
    tap(RIGHT_SOFT);
    assertEquals(0, option("vibrationEnabled"));
    tap('6');
    // The lap count cycles 3 to 5 to 7 and round to 3, starting from 3.
    int[] laps = {5, 7, 3, 5};
    for (int expected : laps) {
      tap(RIGHT_SOFT);
      assertEquals(expected, option("lapCount"));
    }
    tap('6');
    tap(RIGHT_SOFT);
    assertEquals(0, canvas("menuLevel"));
    // The next start reads the store again.
    Object game = get("MainClass", "instance");
    field(game.getClass(), "lapCount").set(game, (byte) 3);
    field(game.getClass(), "soundEnabled").set(game, (byte) 1);
    // initGame reloads the store over the in-memory values changed just above.
    call(game, game.getClass(), "initGame");
    assertEquals(0, option("soundEnabled"));
    assertEquals(0, option("vibrationEnabled"));
    assertEquals(5, option("lapCount"));
  }
}
