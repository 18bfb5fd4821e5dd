/*
 * Opens the help pages from the main menu and steps through them with keys 8 and 2. It checks that
 * the page stops at both ends and that the left soft key returns to menu level 0.
 */
package app.race;

import static app.race.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class HelpTest {
  @Test
  public void pagesMoveAndStopAtBothEnds() throws Exception {
    start();
    toMenu();
    tap('4');
    tap(RIGHT_SOFT);
    assertEquals(1, canvas("menuMode"));
    tap('2');
    assertEquals(0, canvas("menuPage"));
    // The page count comes from pageItemCounts, which holds three pages.
    int pages = ((byte[]) get("GameConstants", "pageItemCounts")).length;
    for (int page = 1; page < pages; page++) {
      tap('8');
      assertEquals(page, canvas("menuPage"));
    }
    tap('8');
    assertEquals(pages - 1, canvas("menuPage"));
    tap('2');
    assertEquals(pages - 2, canvas("menuPage"));
    tap(LEFT_SOFT);
    assertEquals(0, canvas("menuMode"));
    assertEquals(0, canvas("menuLevel"));
  }
}
