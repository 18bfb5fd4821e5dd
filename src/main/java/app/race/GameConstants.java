package app.race;

/**
 * Constant tables shared by the game classes. Image sizes and frame tables here describe the
 * files under /f1/Resources.
 */
public interface GameConstants
{
    // Default best time of one lap per circuit, in game milliseconds (Car.tickLapTimer adds 305 a
    // step). MainClass scales them by 3, 5 and 7 laps.
    int[] BASE_LAP_TIMES = {50000, 50000, 50000, 50000, 50000, 50000, 50000};

    // topgam_total.png, (w, h, x, y) per frame: 0 title, 1 second title image, 2..5 background
    // tiles.
    short[] MENU_FRAMES = {140, 40, 0, 0, 100, 20, 0, 40, 16, 16, 0, 60, 16, 16, 16, 60, 16, 16, 32, 60, 16, 16, 48, 60};

    // typo0.png and typo1.png: cells of (w, h), glyphs running down the columns.
    short[] FONT_FRAMES = {8, 12};

    // Item selected when a menu level opens: main menu, options, modes.
    byte[] defaultMenuItems = {1, 0, 1};

    // Items per menu level in block 1 of Textos.txt.
    byte[] menuItemCounts = {4, 4, 4};

    // Lines per help page in block 2 of Textos.txt, the title included.
    byte[] pageItemCounts = {6, 6, 5};

    // Per circuit: map widths and heights the last racing-line point is shifted by, and the two
    // linked sectors for the camera.
    byte[] trackPairs = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    // (w, h) of the rider frames 0..29 of Moto.png and Rossi.png.
    short[] motoFrames = {14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14,
        14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14,
        14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14};

    short[] carSize = {14, 14};

    // Flechas.png, (w, h) of its 4 frames, and the transform of each corner-warning arrow.
    short[] arrowFrames = {12, 12, 12, 12, 12, 12, 12, 12};
    byte[] arrowFlips = {0, 2, 0, 2, 0, 2, 0, 2, 0, 2, 0, 2, 0, 2, 0, 2};

    // Banderas.png strip of each circuit.
    byte[] bannerFrames = {0, 1, 2, 3, 4, 5, 0};

    // Glyph of each byte from 161 to 255.
    short[] charIndex = new short[95];

    // Width of each glyph, from byte 32 to 126.
    byte[] charWidths = {4, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7,
        7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7,
        7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7};

    // Championship points by finishing place.
    short[] pointsTable = {10, 6, 4, 3, 2, 1};

    // Steering steps (fineHeading units, 10 = one of 32 headings) by heading error 0..8. In a
    // corner: rows 0 and 1 the player's other keys, 2 a rider turned past the line, 3 inside the
    // line, 4 outside it or overtaking. Row 5 the player on a straight by key repeat, 6 the other
    // riders on a straight.
    byte[][] steerSteps = {
        {0, 8, 12, 16, 18, 20, 22, 24, 24},
        {0, 8, 12, 16, 18, 20, 22, 24, 24},
        {0, 4, 6, 8, 10, 12, 14, 16, 16},
        {0, 8, 12, 16, 18, 20, 22, 24, 24},
        {0, 8, 12, 16, 18, 20, 22, 24, 24},
        {2, 3, 4, 5, 6, 7, 8, 9, 10},
        {2, 3, 4, 5, 6, 7, 8, 9, 10}};

    // Top speeds of riders 0..5 (0 the player) and 6, the catch-up speed.
    short[] speedLimits = {3072, 2900, 2950, 3000, 2850, 2800, 3100};
}
