/*
 * Runs one sketch per instance in a real AWT window and lets a test act on it and observe it. The
 * anonymous subclass records every text() call into texts, and exitActual does nothing, so exit()
 * ends the sketch but keeps the JVM alive. Work that touches drawing state is queued in tasks and
 * run by post() between frames, while clicks and keys are posted as Processing events. Device
 * plays the meter over loopback TCP, and Socat runs socat to create serial ports. waitFor polls
 * every 10 ms and fails after 8 s, and close() must run so that exit() saves the sketch's state.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import processing.awt.PSurfaceAWT;
import processing.core.PApplet;
import processing.event.KeyEvent;
import processing.event.MouseEvent;

/** Starts a sketch in a real window (under Xvfb), drives it with events and reads back what it shows. */
public class SketchDriver implements AutoCloseable {
  /**
   * Used both to pick the subclass and as the sketch name given to runSketch.
   */
  static final String S102 = "METROPWR_SW_102_FONT", S103 = "METROPWR_SW_103_RESIZE";

  final PApplet sketch;
  /**
   * Written on the animation thread and read or cleared on the test thread. It keeps every string
   * drawn until cleared, so shows() also passes on an earlier draw.
   */
  final Queue<String> texts = new ConcurrentLinkedQueue<>();
  final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

  SketchDriver(String name, Path dir) {
    // The sketch itself, with text() watched and the JVM kept alive by exit().
    sketch = name.equals(S102) ? new METROPWR_SW_102_FONT() {
      // Records the string before drawing it, for shows() and texts.contains().
      @Override public void text(String s, float x, float y) { texts.add(s); super.text(s, x, y); }
      @Override public void exitActual() { }
    } : new METROPWR_SW_103_RESIZE() {
      @Override public void text(String s, float x, float y) { texts.add(s); super.text(s, x, y); }
      @Override public void exitActual() { }
    };
    // Processing calls post() after each draw(), which is where queued tasks run.
    sketch.registerMethod("post", this);
    // --sketch-path makes the sketch's relative config files resolve inside dir.
    PApplet.runSketch(new String[] {"--sketch-path=" + dir, name}, sketch);
    // Waiting past frame 3 means setup() has finished and a few frames are drawn before any test
    // step.
    waitFor(() -> sketch.frameCount > 3);
  }

  /** Runs queued work on the animation thread, between two frames. */
  public void post() {
    // Drains everything queued so far, in order.
    for (Runnable task; (task = tasks.poll()) != null; ) task.run();
  }

  <T> T call(Supplier<T> work) {
    // The test thread waits up to 5 s for the animation thread to complete the future. A timeout
    // or error becomes an AssertionError.
    CompletableFuture<T> result = new CompletableFuture<>();
    tasks.add(() -> result.complete(work.get()));
    try {
      return result.get(5, TimeUnit.SECONDS);
    } catch (Exception e) {
      throw new AssertionError("the sketch did not run the work", e);
    }
  }

  /** Waits until the sketch has drawn the text. */
  void shows(String text) {
    waitFor(() -> texts.contains(text));
  }

  int pixel(int x, int y) {
    // get() returns ARGB, so masking leaves 0xRRGGBB for comparing with colour constants.
    return call(() -> sketch.get(x, y)) & 0xffffff;
  }

  Object field(String name) {
    try {
      // The sketch is an anonymous subclass, so its own fields are declared one class up. Only
      // fields declared directly there are found.
      Field f = sketch.getClass().getSuperclass().getDeclaredField(name);
      f.setAccessible(true);
      return f.get(sketch);
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
  }

  float number(String name) {
    // Any Number becomes a float, so tests compare 2f alike whether the field is int or float.
    return ((Number) field(name)).floatValue();
  }

  void frames(int n) {
    // Counts n frames from now, not from frame zero.
    int until = sketch.frameCount + n;
    waitFor(() -> sketch.frameCount >= until);
  }

  void click(int x, int y) {
    press(x, y, PApplet.LEFT);
    // Three frames let the sketch handle both events and redraw before the test checks anything.
    frames(3);
  }

  void press(int x, int y, int button) {
    long now = System.currentTimeMillis();
    // Press and release at the same point and time, so handlers on either action fire. postEvent
    // queues them for the animation thread.
    sketch.postEvent(new MouseEvent(null, now, MouseEvent.PRESS, 0, x, y, button, 1));
    sketch.postEvent(new MouseEvent(null, now, MouseEvent.RELEASE, 0, x, y, button, 1));
  }

  void type(String text) {
    for (char c : text.toCharArray()) {
      // Backspace goes as PRESS and every other character as TYPE, which is how the text fields
      // take them.
      int action = c == PApplet.BACKSPACE ? KeyEvent.PRESS : KeyEvent.TYPE;
      sketch.postEvent(new KeyEvent(null, System.currentTimeMillis(), action, 0, c, c));
    }
    frames(3);
  }

  /** Answers the label dialog that a right click opened: OK with the text, or Cancel for null. */
  void answerDialog(String text) throws Exception {
    // The dialog opens asynchronously after the right click.
    waitFor(() -> dialog() != null);
    JDialog d = dialog();
    // Swing components are changed on the event thread, and invokeAndWait returns after the
    // button's click has run.
    SwingUtilities.invokeAndWait(() -> {
      if (text != null) find(d, JTextField.class, null).setText(text);
      // Buttons are found by the look-and-feel's own OK or Cancel text, so this works in any
      // locale.
      String key = text != null ? "OptionPane.okButtonText" : "OptionPane.cancelButtonText";
      find(d, JButton.class, UIManager.getString(key)).doClick();
    });
    waitFor(() -> dialog() == null);
    frames(3);
  }

  static JDialog dialog() {
    // Returns the first showing JDialog, so it assumes only one is open at a time.
    for (Window w : Window.getWindows()) {
      if (w instanceof JDialog && w.isShowing()) return (JDialog) w;
    }
    return null;
  }

  static <C> C find(Container c, Class<C> type, String text) {
    for (java.awt.Component child : c.getComponents()) {
      // The text test casts to JButton, so a text may only be passed when type is JButton.
      if (type.isInstance(child) && (text == null || text.equals(((JButton) child).getText()))) {
        return type.cast(child);
      }
      if (child instanceof Container) {
        C found = find((Container) child, type, text);
        if (found != null) return found;
      }
    }
    return null;
  }

  Frame frame() {
    // Reaches the frame through the AWT surface's canvas, which only works with the default Java2D
    // renderer.
    return ((PSurfaceAWT.SmoothCanvas) sketch.getSurface().getNative()).getFrame();
  }

  /** Closes the window the way the program does: exit(). */
  @Override
  public void close() {
    // With exitActual empty, exit() runs the sketch's own exit handling and stops the surface. The
    // frame is then disposed here, because the JVM keeps running.
    sketch.exit();
    waitFor(() -> sketch.getSurface().isStopped());
    frame().dispose();
  }

  static void waitFor(BooleanSupplier condition) {
    // The deadline is 8 s, and each check happens after a 10 ms sleep.
    long end = System.currentTimeMillis() + 8000;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) fail("timed out");
      try {
        Thread.sleep(10);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
  }

  static List<String> lines(Path file) throws IOException {
    return Files.readAllLines(file);
  }

  /** The meter's side of a link: a socket on 127.0.0.1 that the sketch connects to. */
  static class Device implements AutoCloseable {
    final ServerSocket server;
    Socket link;

    Device() throws IOException {
      // Port 0 takes a free port. The 8 s timeout makes accept() throw instead of hanging when the
      // sketch never connects.
      server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
      server.setSoTimeout(8000);
    }

    int port() {
      return server.getLocalPort();
    }

    Device accept() throws IOException {
      link = server.accept();
      // The same 8 s limit applies to read().
      link.setSoTimeout(8000);
      return this;
    }

    /**
     * Reads one byte at a time up to n, and returns fewer when the stream ends, for example ""
     * once the sketch closes the link.
     */
    String read(int n) throws IOException {
      InputStream in = link.getInputStream();
      StringBuilder got = new StringBuilder();
      while (got.length() < n) {
        int c = in.read();
        if (c < 0) break;
        got.append((char) c);
      }
      return got.toString();
    }

    void send(String line) throws IOException {
      // Appends a newline and writes ASCII, so every send ends a line.
      link.getOutputStream().write((line + "\n").getBytes(StandardCharsets.US_ASCII));
      link.getOutputStream().flush();
    }

    @Override
    public void close() throws IOException {
      // link is null when accept() never ran.
      if (link != null) link.close();
      server.close();
    }
  }

  /** socat joining two addresses, the serial ports among them linked in /dev as jssc lists them. */
  static class Socat implements AutoCloseable {
    final Process process;

    Socat(String... addresses) throws IOException {
      // assumeTrue skips the test instead of failing it where /dev cannot take the links.
      assumeTrue(Files.isWritable(Path.of("/dev")), "the serial tests link ports in /dev, as root");
      // Only the first two addresses go to socat. inheritIO shows socat's errors in the test
      // output.
      process = new ProcessBuilder(List.of("socat", addresses[0], addresses[1])).inheritIO().start();
      for (String a : addresses) {
        // Takes everything after link= to the end of the address, so link must be the last option.
        // pty,raw,echo=0,link=/dev/ttyUSB92 gives /dev/ttyUSB92.
        if (a.contains("link=")) waitFor(() -> Files.exists(Path.of(a.substring(a.indexOf("link=") + 5))));
      }
    }

    @Override
    public void close() throws Exception {
      process.destroy();
      // Waits for socat to end so the next test does not meet its ports.
      process.waitFor();
    }
  }

  /** Steps with the arrow key until the port is the chosen one. */
  void choose(String port) {
    // At most 20 arrow clicks, stopping once the choice matches. The assertion fails when the port
    // never comes up.
    for (int i = 0; i < 20 && !port.equals(field("serial_list")); i++) click(357, 395);
    assertEquals(port, field("serial_list"));
  }

  /** Writes networkConfig.txt so that LAN ON reaches the device. */
  static void pointAt(Path dir, Device device) throws IOException {
    // Five lines: ip, netmask, dns, gateway and port, the same order that SETUP LAN saves.
    Files.write(dir.resolve("networkConfig.txt"),
        List.of("127.0.0.1", "255.255.255.0", "8.8.8.8", "192.168.0.1", "" + device.port()));
  }

  /** Starts the sketch pointed at the device, presses LAN ON and takes the connection. */
  static SketchDriver onLan(String name, Path dir, Device device) throws IOException {
    pointAt(dir, device);
    SketchDriver s = new SketchDriver(name, dir);
    s.lanOn(device);
    return s;
  }

  /** Presses LAN ON and takes the connection, with the '<' the sketch sends. */
  void lanOn(Device device) throws IOException {
    click(50, 395);
    // LAN ON must send exactly twenty '<' characters once connected.
    assertTrue(device.accept().read(20).matches("<{20}"));
  }
}
