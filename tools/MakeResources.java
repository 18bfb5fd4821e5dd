import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Writes the game's binary resources (number tables, placeholder images and tunes, circuits) into
 * the folder given as the argument. Not part of the game jar. Run from the project's root:
 * java tools/MakeResources.java src/main/resources/f1/Resources
 */
public class MakeResources {
  static File dir;

  // The grid slot 0 of each circuit, in world pixels (RaceCanvas.gridOrigins scaled by 12 / 8).
  static final int[][] GRID = {{3804, 2589}, {3900, 2398}, {1788, 2493}, {4093, 1920}, {2556, 2493}, {4189, 2592}, {5146, 1726}};
  // The loop: a square turned by 45 degrees, ridden clockwise. Corners Left, Top, Right and Bottom
  // in pixels from the block corner O just ahead of slot 0, and the corner radius.
  static final double[][] CORNERS = {{-250, -250}, {150, -650}, {850, 50}, {450, 450}};
  static final double RADIUS = 150;
  static final double ROAD = 60;

  public static void main(String[] args) throws IOException {
    dir = new File(args[0]);
    dir.mkdirs();
    tables();
    images();
    for (String name : new String[] {"inicio", "topgam", "congrats", "record"}) {
      write(name + ".mid", new byte[] {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
          'M', 'T', 'r', 'k', 0, 0, 0, 4, 0, (byte) 0xFF, 0x2F, 0});
    }
    circuits();
  }

  static void write(String name, byte[] data) throws IOException {
    try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
      out.write(data);
    }
  }

  // tablas.bin: 510 unread bytes, 22 square-root seeds, asin in degrees, then cos and sin in 2.14.
  static void tables() throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.write(new byte[510]);
    for (int k = 0; k < 22; k++) {
      out.writeInt(1 << k);
    }
    for (int i = 0; i <= 128; i++) {
      out.writeByte((int) Math.round(Math.toDegrees(Math.asin(i / 128.0))));
    }
    for (int a = 0; a < 256; a++) {
      out.writeShort((int) Math.round(Math.cos(a * Math.PI / 128) * 16384));
      out.writeShort((int) Math.round(Math.sin(a * Math.PI / 128) * 16384));
    }
    write("tablas.bin", bytes.toByteArray());
  }

  static BufferedImage image(int w, int h, int argb) {
    BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
    Graphics2D g = img.createGraphics();
    g.setColor(new Color(argb, true));
    g.fillRect(0, 0, w, h);
    g.dispose();
    return img;
  }

  // Equal horizontal strips, one colour each.
  static BufferedImage strips(int w, int h, int... colours) {
    BufferedImage img = image(w, h * colours.length, 0);
    Graphics2D g = img.createGraphics();
    for (int i = 0; i < colours.length; i++) {
      g.setColor(new Color(colours[i], true));
      g.fillRect(0, i * h, w, h);
    }
    return img;
  }

  static void png(String name, BufferedImage img) throws IOException {
    ImageIO.write(img, "png", new File(dir, name));
  }

  // Characters drawn into cells of w x h, down the columns when rows > 0, else along one column.
  static BufferedImage glyphs(String chars, int w, int h, int rows, int ink, int paper, boolean outline) {
    int columns = rows > 0 ? (chars.length() + rows - 1) / rows : 1;
    int height = rows > 0 ? rows * h : chars.length() * h;
    BufferedImage img = image(columns * w, height, paper);
    Graphics2D g = img.createGraphics();
    g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 11));
    for (int i = 0; i < chars.length(); i++) {
      int x = (rows > 0 ? i / rows : 0) * w;
      int y = (rows > 0 ? i % rows : i) * h + h - 2;
      // An outlined glyph reads on light and dark backgrounds alike.
      g.setColor(Color.BLACK);
      for (int d = 0; outline && d < 4; d++) {
        g.drawString(chars.substring(i, i + 1), x + (d < 2 ? d * 2 - 1 : 0), y + (d < 2 ? 0 : d * 2 - 5));
      }
      g.setColor(new Color(ink, true));
      g.drawString(chars.substring(i, i + 1), x, y);
    }
    return img;
  }

  static void images() throws IOException {
    png("Pedrosa_scr.png", image(176, 205, 0xFF224466));
    BufferedImage menu = image(140, 76, 0);
    Graphics2D g = menu.createGraphics();
    g.setColor(new Color(0xFFCC2222));
    g.fillRect(0, 0, 140, 40);
    g.setColor(new Color(0xFFEEEEEE));
    g.fillRect(0, 40, 100, 20);
    int[] tiles = {0xFF113355, 0xFF224466, 0xFF335577, 0xFF224466};
    for (int i = 0; i < 4; i++) {
      g.setColor(new Color(tiles[i]));
      g.fillRect(i * 16, 60, 16, 16);
    }
    png("topgam_total.png", menu);
    StringBuilder ascii = new StringBuilder();
    for (char c = 32; c < 127; c++) {
      ascii.append(c);
    }
    png("typo0.png", glyphs(ascii.toString(), 8, 12, 8, 0xFFFFFFFF, 0, true));
    png("typo1.png", glyphs(ascii.toString(), 8, 12, 8, 0xFFFFBB33, 0, false));
    for (int i = 0; i < 7; i++) {
      png("Cir" + i + ".png", image(110, 80, 0xFF336633));
    }
    png("Banderas.png", strips(14, 10, 0xFFDD2222, 0xFF2222DD, 0xFF22AA22, 0xFFDDDD22, 0xFFDD22DD, 0xFF22DDDD));
    png("Moto.png", image(14, 420, 0xFFEE2222));
    png("Rossi.png", image(14, 420, 0xFF2244EE));
    BufferedImage arrows = image(12, 48, 0);
    g = arrows.createGraphics();
    g.setColor(Color.WHITE);
    for (int i = 0; i < 4; i++) {
      g.fillPolygon(new int[] {1, 11, 1}, new int[] {i * 12 + 1, i * 12 + 6, i * 12 + 11}, 3);
    }
    png("Flechas.png", arrows);
    png("semaforo.png", strips(8, 8, 0xFFFF0000, 0xFF330000));
    png("humo.png", strips(8, 8, 0xFFDDDDDD, 0xFFBBBBBB, 0xFF999999, 0xFF777777));
    png("tierra.png", strips(8, 8, 0xFF886633, 0xFF775522, 0xFF664411, 0xFF553300));
    png("frenada.png", strips(12, 12, 0xFF222222, 0xFF222222, 0xFF222222, 0xFF222222, 0xFF222222));
    png("Marcador.png", image(176, 32, 0xFF001144));
    png("Velocidad.png", image(176, 8, 0xFF444444));
    png("numeros.png", glyphs("0123456789-+ ", 8, 12, 0, 0xFFFFFFFF, 0xFF001144, false));
    // caracteres.png: 0 grass, 1 road.
    png("caracteres.png", strips(12, 12, 0xFF338833, 0xFF777777));
  }

  // The racing line of one circuit in local pixels: point, direction byte, then the flags.
  static List<double[]> line() {
    List<double[]> points = new ArrayList<>();
    double s = RADIUS / Math.sqrt(2);
    // Travel directions along the four sides, as unit steps, and as direction bytes.
    double[][] step = {{-1, -1}, {1, -1}, {1, 1}, {-1, 1}};
    int[] bytes = {96, 32, 224, 160};
    // The start: the line through slot 0 and the corner Left, just ahead of the grid.
    points.add(new double[] {48, 48, 96, warning()});
    for (int i = 0; i < 4; i++) {
      double[] v = CORNERS[i];
      int next = (i + 1) % 4;
      points.add(new double[] {v[0] - s * step[i][0], v[1] - s * step[i][1], bytes[i], turn()});
      points.add(new double[] {v[0] + s * step[next][0], v[1] + s * step[next][1], bytes[next], i < 3 ? warning() : straight()});
    }
    points.add(points.get(0).clone());
    return points;
  }

  static final int LANE = 2 << 9;
  static final int SPEED = 230;
  static final int CORNER_SPEED = 120;

  static int straight() {
    return SPEED << 16 | LANE;
  }

  // A corner warning shown from half of the straight on, arrow frame 0 (right).
  static int warning() {
    return SPEED << 16 | 2 << 14 | 4 << 4 | LANE;
  }

  // A right-hand corner: clears the warning, and the other riders brake.
  static int turn() {
    return CORNER_SPEED << 16 | 1 << 14 | 1 << 12 | 1 << 8 | LANE;
  }

  // Bezier control points of the segment from a to b: straight thirds, or the quarter arc.
  static double[] controls(double[] a, double[] b) {
    boolean corner = ((int) a[3] >> 12 & 3) != 0;
    double length = corner ? RADIUS : Math.hypot(b[0] - a[0], b[1] - a[1]);
    double k = corner ? 0.5523 : 1 / 3.0;
    double ax = Math.cos(a[2] * Math.PI / 128), ay = -Math.sin(a[2] * Math.PI / 128);
    double bx = Math.cos(b[2] * Math.PI / 128), by = -Math.sin(b[2] * Math.PI / 128);
    return new double[] {a[0] + k * length * ax, a[1] + k * length * ay, b[0] - k * length * bx, b[1] - k * length * by};
  }

  static double[] bezier(double[] a, double[] c, double[] b, double t) {
    double u = 1 - t;
    return new double[] {u * u * u * a[0] + 3 * u * u * t * c[0] + 3 * u * t * t * c[2] + t * t * t * b[0],
        u * u * u * a[1] + 3 * u * u * t * c[1] + 3 * u * t * t * c[3] + t * t * t * b[1]};
  }

  static void circuits() throws IOException {
    List<double[]> points = line();
    // The line sampled every few pixels, to find each cell's distance from it.
    List<double[]> samples = new ArrayList<>();
    for (int i = 0; i + 1 < points.size(); i++) {
      double[] c = controls(points.get(i), points.get(i + 1));
      for (int t = 0; t < 100; t++) {
        samples.add(bezier(points.get(i), c, points.get(i + 1), t / 100.0));
      }
    }
    List<short[]> blocks = new ArrayList<>();
    blocks.add(new short[64]);
    byte[] maps = new byte[512 * 7];
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream trails = new DataOutputStream(bytes);
    for (int level = 0; level < 7; level++) {
      int ox = Math.round((GRID[level][0] - 60) / 96f) * 96;
      int oy = Math.round((GRID[level][1] - 94) / 96f) * 96;
      for (int row = 0; row < 32; row++) {
        for (int column = 0; column < 16; column++) {
          short[] block = new short[64];
          for (int cell = 0; cell < 64; cell++) {
            // The map wraps: take the cell's place nearest the loop's centre.
            double x = Math.floorMod(column * 96 + cell % 8 * 12 + 6 - ox - 300 + 768, 1536) - 768 + 300;
            double y = Math.floorMod(row * 96 + cell / 8 * 12 + 6 - oy + 100 + 1536, 3072) - 1536 - 100;
            double nearest = Double.MAX_VALUE;
            for (double[] p : samples) {
              nearest = Math.min(nearest, Math.hypot(p[0] - x, p[1] - y));
            }
            block[cell] = nearest <= ROAD ? (short) (1 << 8) : (short) 2;
          }
          int id = 0;
          while (id < blocks.size() && !Arrays.equals(blocks.get(id), block)) {
            id++;
          }
          if (id == blocks.size()) {
            blocks.add(block);
          }
          maps[level * 512 + row * 16 + column] = (byte) id;
        }
      }
      trails.writeShort(points.size());
      for (double[] p : points) {
        trails.writeShort((int) Math.round((ox + p[0]) / 1.5));
        trails.writeShort((int) Math.round((oy + p[1]) / 1.5));
        trails.writeShort((int) p[2] << 8 | (int) p[3] >> 16);
        trails.writeShort((int) p[3] & 0xFFFF);
      }
      for (int i = 0; i + 1 < points.size(); i++) {
        double[] c = controls(points.get(i), points.get(i + 1));
        trails.writeShort((int) Math.round((ox + c[0]) / 1.5));
        trails.writeShort((int) Math.round((oy + c[1]) / 1.5));
        trails.writeShort((int) Math.round((ox + c[2]) / 1.5));
        trails.writeShort((int) Math.round((oy + c[3]) / 1.5));
      }
    }
    if (blocks.size() > 98) {
      throw new IllegalStateException(blocks.size() + " blocks");
    }
    ByteArrayOutputStream tiles = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(tiles);
    for (int id = 0; id < 98; id++) {
      for (short cell : id < blocks.size() ? blocks.get(id) : blocks.get(0)) {
        out.writeShort(cell);
      }
    }
    write("BLOQUES.BIN", tiles.toByteArray());
    write("tracks.bin", maps);
    write("trazadas.bin", bytes.toByteArray());
    System.out.println(blocks.size() + " blocks");
  }
}
