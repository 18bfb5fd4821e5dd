/*
 * On a fresh store, checks the default best times, circuit flags and options. It then saves
 * changed values, overwrites them in memory, and calls initGame to show that the saved values come
 * back from the store.
 */
package app.race;

import static app.race.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class SavedDataTest {
  @Test
  public void newStoreGetsDefaultsAndSavedDataIsReadBack() throws Exception {
    start();
    Object game = get("MainClass", "instance");
    int[] base = (int[]) get("GameConstants", "BASE_LAP_TIMES");
    int[][] best = (int[][]) get("MainClass", "bestTimes");
    for (int row = 0; row < 3; row++) {
      for (int level = 0; level < 7; level++) {
        // Row r holds 3 + 2 * r laps, so for example row 1 of circuit 0 is 50000 * 5 = 250000.
        assertEquals(base[level] * (3 + 2 * row), best[row][level]);
      }
    }
    // Only the first circuit is open at the start.
    assertArrayEquals(new byte[] {1, 0, 0, 0, 0, 0, 0}, (byte[]) get("MainClass", "flags"));
    assertEquals(3, OptionsTest.option("lapCount"));
    assertEquals(1, OptionsTest.option("soundEnabled"));
    best[1][4] = 12345;
    ((byte[]) get("MainClass", "flags"))[3] = 1;
    field(game.getClass(), "lapCount").set(game, (byte) 7);
    call(game, game.getClass(), "saveData", (byte) 0);
    // The values are cleared before reloading, so the asserts below can only pass on what saveData
    // wrote.
    best[1][4] = 0;
    ((byte[]) get("MainClass", "flags"))[3] = 0;
    field(game.getClass(), "lapCount").set(game, (byte) 3);
    call(game, game.getClass(), "initGame");
    assertEquals(12345, best[1][4]);
    assertEquals(1, ((byte[]) get("MainClass", "flags"))[3]);
    assertEquals(7, OptionsTest.option("lapCount"));
  }
}
