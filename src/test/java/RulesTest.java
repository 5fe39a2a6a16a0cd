/*
 * Checks the rules the jobs depend on, for both sketches through the same SketchDriver setup. It
 * covers which packets change the readings, colours at the LED and bar limits, fallbacks when
 * saved files are short or bad, a cancelled label dialog, SETUP LAN's BACK and a non-numeric port,
 * and links that fail to open. The last test also swaps System.out to check the log and puts it
 * back in a finally block.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Point;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import processing.core.PApplet;

/** The rules that the jobs rest on: packets, readouts, saved files, dialogs and link errors. */
class RulesTest {
  static final String PACKET = JobsTest.PACKET;

  @TempDir
  Path dir;

  @ParameterizedTest
  @ValueSource(strings = {SketchDriver.S102, SketchDriver.S103})
  void onlyCompletePacketsChangeTheReadings(String name) throws Exception {
    try (SketchDriver.Device meter = new SketchDriver.Device();
        SketchDriver s = SketchDriver.onLan(name, dir, meter)) {
      meter.send(PACKET);
      s.shows("13.8V");
      // other changes both B and L, so if any of the three broken packets below were taken, the
      // volts readout or pep would move.
      String other = PACKET.replace("B100", "B40").replace("L13.8", "L12.1");
      meter.send(other.replace("B40", "B")); // an empty field
      meter.send(other.replace("V", "")); // no closing 'V'
      meter.send(other.replace("N90V", "N90M10V")); // 'V' after M, not N
      s.texts.clear();
      s.frames(30);
      assertFalse(s.texts.contains("12.1V"));
      // pep stays 100, so none of the broken packets were taken, not even partly.
      assertEquals(100f, s.number("pep"));
      // L1-2J.5x becomes 12.5 once everything but digits and '.' is dropped.
      meter.send(PACKET.replace("L13.8", "L1-2J.5x")); // only digits and '.' are kept
      s.shows("12.5V");
      // The start of the next packet after the newline must neither block this one nor change B,
      // so pep stays 100.
      meter.send(PACKET.replace("L13.8", "L14.4") + "\nA7000B40C"); // then the start of the next one
      s.shows("14.4V");
      assertEquals(100f, s.number("pep"));
    }
  }

  @ParameterizedTest
  @ValueSource(strings = {SketchDriver.S102, SketchDriver.S103})
  void ledColoursBarScalesAndLowPowerDbm(String name) throws Exception {
    try (SketchDriver.Device meter = new SketchDriver.Device();
        SketchDriver s = SketchDriver.onLan(name, dir, meter)) {
      // field as sent, x, y, colour there
      Object[][] cases = {
        {"C3", 565, 73, 0xffff00}, {"C5", 565, 73, 0xff0000}, {"B0.5", 565, 73, 0x646464},
        {"D100", 360, 140, 0xff0000}, {"D150", 298, 140, 0xff0000}, {"D150", 310, 140, 0x323232},
        {"D5000", 340, 140, 0xff0000}, {"D5000", 350, 140, 0x323232}};
      for (int i = 0; i < cases.length; i++) {
        String field = (String) cases[i][0];
        // replaceFirst swaps the first letter-and-number run, so C[0-9.]+ matches C1.5. Every case
        // starts again from PACKET, so earlier cases do not carry over.
        meter.send(PACKET.replaceFirst(field.substring(0, 1) + "[0-9.]+", field).replace("L13.8", "L" + (20 + i)));
        s.shows((20 + i) + ".0V");
        s.frames(2);
        assertEquals((int) cases[i][3], s.pixel((int) cases[i][1], (int) cases[i][2]), field);
      }
      // Switches the readout to dBm before sending a forward power of 0.1.
      s.click(577, 171); // dBm
      meter.send(PACKET.replace("B100", "B0.1"));
      s.shows("0.0");
    }
  }

  @ParameterizedTest
  @ValueSource(strings = {SketchDriver.S102, SketchDriver.S103})
  void shortOrBadConfigFilesKeepTheDefaults(String name) throws Exception {
    // Only four network lines with no port, two non-numeric window lines, seven labels and
    // background 11: each file must be ignored, so the defaults below are expected.
    Files.write(dir.resolve("networkConfig.txt"), List.of("127.0.0.1", "255.0.0.0", "1.1.1.1", "127.0.0.2"));
    Files.write(dir.resolve(name.equals(SketchDriver.S102) ? "windowPosition.txt" : "windowConfig.txt"), List.of("x", "y"));
    Files.write(dir.resolve("label.txt"), List.of("1", "2", "3", "4", "5", "6", "7"));
    Files.write(dir.resolve("backgroundConfig.txt"), List.of("11"));
    try (SketchDriver s = new SketchDriver(name, dir)) {
      assertEquals("192.168.0.124", s.field("ip"));
      assertEquals(new Point(10, 10), s.frame().getLocation());
      assertEquals("Label 1", ((String[]) s.field("buttonLabels"))[0]);
      assertEquals(0f, s.number("currentBackgroundIndex"));
    }
  }

  @Test
  void windowSizesOutOfRangeFallBackToTheBaseSize() throws Exception {
    Path config = dir.resolve("windowConfig.txt");
    // A width of 2000 and mode 7 are out of range, so the base 729×436 size and mode 0 are
    // expected.
    Files.write(config, List.of("10", "10", "2000", "100", "7"));
    try (SketchDriver s = new SketchDriver(SketchDriver.S103, dir)) {
      assertEquals(List.of(729, 436, 0f), List.of(s.sketch.width, s.sketch.height, s.number("sizeMode")));
    }
    // A valid size with no fifth line keeps 650×390 but leaves the mode at 0.
    Files.write(config, List.of("10", "10", "650", "390"));
    try (SketchDriver s = new SketchDriver(SketchDriver.S103, dir)) {
      assertEquals(List.of(650, 390, 0f), List.of(s.sketch.width, s.sketch.height, s.number("sizeMode")));
    }
  }

  @ParameterizedTest
  @ValueSource(strings = {SketchDriver.S102, SketchDriver.S103})
  void cancelOrAnEmptyLabelKeepsTheOldOne(String name) throws Exception {
    try (SketchDriver s = new SketchDriver(name, dir)) {
      s.press(350, 302, PApplet.RIGHT); // A1
      // null presses Cancel and "" presses OK with an empty field. Neither may change the label or
      // create label.txt.
      s.answerDialog(null);
      s.press(350, 302, PApplet.RIGHT);
      s.answerDialog("");
      assertEquals("Label 1", ((String[]) s.field("buttonLabels"))[0]);
      assertFalse(Files.exists(dir.resolve("label.txt")));
    }
  }

  @ParameterizedTest
  @ValueSource(strings = {SketchDriver.S102, SketchDriver.S103})
  void setupLanBackKeepsTheFileAndABadPortIsSavedAsZero(String name) throws Exception {
    try (SketchDriver s = new SketchDriver(name, dir)) {
      s.click(75, 420); // SETUP LAN
      s.click(300, 75); // ip
      s.type("\b".repeat(15) + "10.0.0.9");
      // BACK must drop the typed address and write no file.
      s.click(355, 345); // BACK
      assertFalse((Boolean) s.field("showConfig"));
      assertEquals("192.168.0.124", s.field("ip"));
      assertFalse(Files.exists(dir.resolve("networkConfig.txt")));
      s.click(75, 420);
      s.click(300, 275); // port
      // After four backspaces the port text becomes 70x0, which is not a number and is saved as 0.
      s.type("\b\b\b\b70x0");
      s.click(245, 345); // SAVE
      assertEquals("0", SketchDriver.lines(dir.resolve("networkConfig.txt")).get(4));
    }
  }

  @ParameterizedTest
  @ValueSource(strings = {SketchDriver.S102, SketchDriver.S103})
  void linksThatCannotOpenAreLoggedAndLeftClosed(String name) throws Exception {
    int closedPort;
    // Closing the device right away frees its port, so the sketch's first LAN ON is refused.
    try (SketchDriver.Device gone = new SketchDriver.Device()) {
      closedPort = gone.port();
    }
    Files.write(dir.resolve("networkConfig.txt"), List.of("127.0.0.1", "255.255.255.0", "8.8.8.8", "192.168.0.1", "" + closedPort));
    PrintStream out = System.out;
    ByteArrayOutputStream log = new ByteArrayOutputStream();
    // A listener whose queue is full answers no connect, like an address where no meter is.
    try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Socket first = new Socket(silent.getInetAddress(), silent.getLocalPort());
        Socket second = new Socket(silent.getInetAddress(), silent.getLocalPort());
        SketchDriver.Socat port = new SketchDriver.Socat("pty,link=/dev/ttyUSB93", "pty,link=/dev/ttyUSB94");
        SketchDriver s = new SketchDriver(name, dir)) {
      s.choose("/dev/ttyUSB93");
      // Closing socat removes the pseudo terminal after it was chosen, so serial ON must fail.
      port.close(); // the port is gone
      // Captures what the sketch prints so the two error messages can be checked after the window
      // closes.
      System.setOut(new PrintStream(log, true));
      s.click(50, 395); // LAN ON
      assertFalse((Boolean) s.field("useLan"));
      s.click(75, 420); // SETUP LAN
      s.click(300, 275); // port
      s.type("\b".repeat(6) + silent.getLocalPort());
      s.click(245, 345); // SAVE
      s.click(50, 395); // LAN ON, which must not hold the window until the system gives up
      assertFalse((Boolean) s.field("useLan"));
      s.click(100, 395); // LAN OFF
      s.click(190, 395); // serial ON
      // After a failed open, both the port and its writer must stay null.
      assertNull(s.field("serial_port"));
      assertNull(s.field("writer"));
    } finally {
      System.setOut(out);
    }
    assertTrue(log.toString().contains("Error reconnecting TCP"), log.toString());
    assertTrue(log.toString().contains("Failed to connect to serial port"), log.toString());
  }
}
