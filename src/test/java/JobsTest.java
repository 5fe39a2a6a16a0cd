/*
 * Drives each job of the front panel end to end through SketchDriver, mostly once for each of the
 * two sketch class names given by the parameter. Each test starts a sketch on a fresh temporary
 * folder and sets it up with saved files, clicks, keys or packets from a loopback Device. It then
 * checks fields read by reflection, the texts the sketch drew, pixel colours and the files the
 * sketch wrote back. Starting a second SketchDriver on the same folder within one test shows what
 * a restart restores. Tests that use Socat are skipped rather than failed where /dev is not
 * writable.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Point;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import processing.core.PApplet;

/** One test for each job of the front panel, in both sketches where the job is in both. */
class JobsTest {
  /**
   * A complete packet with a letter before each value and a closing V. Tests change one field with
   * replace, for example L13.8 to L12.1, so the change shows up in a single readout. Device.send
   * adds the newline.
   */
  static final String PACKET = "A14200B100C1.5D100E50F75G0H11I110L13.8M10N90V";
  /**
   * Both colours are 24-bit values, because pixel() drops the alpha byte before comparing.
   */
  static final int GREEN = 0x00ff00, GREY = 0x646464;

  /**
   * Passed as the sketch path, so every config file the sketch reads or writes lives here, and
   * each test starts with none.
   */
  @TempDir
  Path dir;

  @ParameterizedTest
  @ValueSource(strings = {SketchDriver.S102, SketchDriver.S103})
  void startOpensThePanelWithWhatWasSaved(String name) throws Exception {
    // Line order sets buttonLabels, so the fourth line W is expected at index 3. Background 2 is
    // checked below by comparing pixel (5,5) with pixel (1,1) of frontale_2.png.
    Files.write(dir.resolve("label.txt"), List.of("N", "S", "E", "W", "B1", "B2", "B3", "B4"));
    Files.write(dir.resolve("backgroundConfig.txt"), List.of("2"));
    Files.write(dir.resolve("networkConfig.txt"), List.of("127.0.0.1", "255.0.0.0", "1.1.1.1", "127.0.0.2", "7000"));
    boolean is102 = name.equals(SketchDriver.S102);
    // S102 reads windowPosition.txt and S103 reads windowConfig.txt. Both take x and y first, but
    // only S103 is expected to apply the size: 550 wide, against 729 for S102.
    Files.write(dir.resolve(is102 ? "windowPosition.txt" : "windowConfig.txt"), List.of("40", "30", "550", "330", "2"));
    try (SketchDriver s = new SketchDriver(name, dir)) {
      s.shows("SW 1.0.2");
      assertEquals(is102 ? 729 : 550, s.sketch.width);
      assertEquals(new Point(40, 30), s.frame().getLocation());
      // Only checks that the two fonts are separate objects, not what they look like.
      assertNotSame(s.field("font3"), s.field("font8"));
      assertEquals("W", ((String[]) s.field("buttonLabels"))[3]);
      assertEquals(List.of("127.0.0.1", "255.0.0.0", "1.1.1.1", "127.0.0.2", 7000),
          List.of(s.field("ip"), s.field("netmask"), s.field("dns"), s.field("gateway"), s.field("port")));
      // The image is loaded through call() so it runs on the animation thread. The mask drops
      // alpha to match pixel().
      int theme = s.call(() -> s.sketch.loadImage("frontale_2.png").get(1, 1)) & 0xffffff;
      assertEquals(theme, s.pixel(5, 5));
    }
  }

  @ParameterizedTest
  @ValueSource(strings = {SketchDriver.S102, SketchDriver.S103})
  void serialPortChoiceIsSavedAndRestored(String name) throws Exception {
    // socat creates two linked pseudo terminals with symlinks in /dev, so the sketch's port list
    // includes both names.
    try (SketchDriver.Socat ports = new SketchDriver.Socat("pty,link=/dev/ttyUSB90", "pty,link=/dev/ttyUSB91")) {
      try (SketchDriver s = new SketchDriver(name, dir)) {
        assertTrue(List.of((String[]) s.field("port_list")).containsAll(List.of("/dev/ttyUSB90", "/dev/ttyUSB91")));
        s.choose("/dev/ttyUSB91");
        // Starting from ...91, the v key is expected to move the choice to ...90 and write that
        // name as the only line of usbb.txt.
        s.click(397, 395); // v
        assertEquals("/dev/ttyUSB90", s.field("serial_list"));
        assertEquals(List.of("/dev/ttyUSB90"), SketchDriver.lines(dir.resolve("usbb.txt")));
      }
      // A fresh sketch on the same folder must read usbb.txt back.
      try (SketchDriver s = new SketchDriver(name, dir)) {
        assertEquals("/dev/ttyUSB90", s.field("serial_list"));
      }
    }
  }

  @ParameterizedTest
  @ValueSource(strings = {SketchDriver.S102, SketchDriver.S103})
  void serialLinkOpensShowsPacketsAndCloses(String name) throws Exception {
    try (SketchDriver.Device meter = new SketchDriver.Device();
        SketchDriver.Socat port = new SketchDriver.Socat("pty,raw,echo=0,link=/dev/ttyUSB92", "tcp:127.0.0.1:" + meter.port())) {
      // Waits up to 8 s for socat's TCP connection before the sketch opens the serial side.
      meter.accept();
      try (SketchDriver s = new SketchDriver(name, dir)) {
        s.choose("/dev/ttyUSB92");
        s.click(190, 395); // serial ON
        // Opening the serial link must send A before any packet is read.
        assertEquals("A", meter.read(1));
        meter.send(PACKET);
        s.shows("13.8V");
        s.click(237, 395); // serial OFF
        assertNull(s.field("serial_port"));
        meter.send(PACKET.replace("L13.8", "L12.1"));
        // Thirty frames give a packet sent after OFF time to be drawn if it were still read.
        // Because 12.1V was never shown before, texts did not need clearing.
        s.frames(30);
        assertFalse(s.texts.contains("12.1V"));
      }
    }
  }

  @ParameterizedTest
  @ValueSource(strings = {SketchDriver.S102, SketchDriver.S103})
  void lanLinkConnectsShowsPacketsAndCloses(String name) throws Exception {
    // onLan points networkConfig.txt at the meter, presses LAN ON and takes the connection with
    // its twenty '<' characters.
    try (SketchDriver.Device meter = new SketchDriver.Device();
        SketchDriver s = SketchDriver.onLan(name, dir, meter)) {
      meter.send(PACKET);
      s.shows("13.8V");
      s.click(100, 395); // LAN OFF
      // An empty result means read() hit end of stream, so LAN OFF must close the socket.
      assertEquals("", meter.read(1));
      assertFalse((Boolean) s.field("useLan"));
    }
  }

  @ParameterizedTest
  @ValueSource(strings = {SketchDriver.S102, SketchDriver.S103})
  void packetsShowTheReadings(String name) throws Exception {
    try (SketchDriver.Device meter = new SketchDriver.Device();
        SketchDriver s = SketchDriver.onLan(name, dir, meter)) {
      // Samples the link LED 60 ms after each of 12 packets. Seeing both green and grey shows it
      // changes with packets rather than staying lit.
      Set<Integer> lnk = new HashSet<>();
      for (int i = 0; i < 12; i++) {
        meter.send(PACKET);
        Thread.sleep(60);
        lnk.add(s.pixel(565, 98));
      }
      s.shows("14200");
      for (String text : List.of("100 w", "1.5", "13.8V", "CH2")) s.shows(text);
      // number() turns any numeric field into a float, so the check holds whether r, z and x are
      // int or float.
      assertEquals(List.of(50f, 75f, 0f), List.of(s.number("r"), s.number("z"), s.number("x")));
      assertTrue(lnk.containsAll(Set.of(GREEN, GREY)));
      assertEquals(GREEN, s.pixel(565, 73)); // SWR LED
      assertEquals(GREEN, s.pixel(490, 282)); // A3
      assertEquals(GREEN, s.pixel(420, 326)); // B2
      assertEquals(GREY, s.pixel(350, 282));
      assertEquals(GREEN, s.pixel(577, 124)); // CH2
      assertEquals(0x0078ff, s.pixel(200, 140)); // PEP bar
      assertEquals(0xffffff, s.pixel(200, 160)); // AVG bar
      assertEquals(0xffff00, s.pixel(66, 205)); // SWR bar
    }
  }

  @ParameterizedTest
  @ValueSource(strings = {SketchDriver.S102, SketchDriver.S103})
  void switchKeysSendTheirLettersFourTimes(String name) throws Exception {
    try (SketchDriver.Device meter = new SketchDriver.Device();
        SketchDriver s = SketchDriver.onLan(name, dir, meter)) {
      // Clicks the two rows of four keys, at x 350, 420, 490 and 560. With CH1 and CH2 that makes
      // 10 clicks, and at four letters each 40 characters: qwjk for the first row, gtrz for the
      // second, then o and s.
      for (int y : new int[] {302, 346}) {
        for (int x = 350; x <= 560; x += 70) s.click(x, y);
      }
      s.click(517, 141); // CH1
      s.click(577, 141); // CH2
      // read(40) blocks until all 40 characters arrive, and throws once the 8 s socket timeout
      // passes.
      assertEquals("qqqqwwwwjjjjkkkkggggttttrrrrzzzzoooossss", meter.read(40));
    }
  }

  @ParameterizedTest
  @ValueSource(strings = {SketchDriver.S102, SketchDriver.S103})
  void modeAndDbmKeysChangeTheReadouts(String name) throws Exception {
    try (SketchDriver.Device meter = new SketchDriver.Device();
        SketchDriver s = SketchDriver.onLan(name, dir, meter)) {
      // SWR 2 makes the last step's value distinct from the 1.5 in PACKET.
      String swr2 = PACKET.replace("C1.5", "C2");
      // Each step gives the x of a key in the row at y 171, the mode text it must draw and the
      // value. Key 517 toggles FWD AVG and FWD PEP, and key 577 steps through dBm, REF and SWR.
      // The dBm value 50.0 matches 100 W, since 10·log10(100000 mW) = 50.
      String[][] steps = {
        {"517", "FWD AVG ", "90 w"}, {"517", "FWD PEP ", "100 w"},
        {"577", "dBm", "50.0"}, {"577", "REF", "10.00 w"}, {"577", "SWR", "2"}};
      for (String[] step : steps) {
        s.click(Integer.parseInt(step[0]), 171);
        // Clearing before the packet means only a draw made after this click can satisfy shows().
        s.texts.clear();
        meter.send(swr2);
        s.shows(step[1]);
        s.shows(step[2]);
      }
    }
  }

  @ParameterizedTest
  @ValueSource(strings = {SketchDriver.S102, SketchDriver.S103})
  void themeCyclesTheBackgroundsAndIsRestored(String name) throws Exception {
    try (SketchDriver s = new SketchDriver(name, dir)) {
      // Each click on the theme key is expected to advance the index by one and save it at once:
      // 1, 2, 3.
      for (int i = 1; i <= 3; i++) {
        s.click(305, 395);
        assertEquals(List.of("" + i), SketchDriver.lines(dir.resolve("backgroundConfig.txt")));
      }
    }
    // The restart reads 3 back from backgroundConfig.txt, checked against frontale_3.png.
    try (SketchDriver s = new SketchDriver(name, dir)) {
      int theme = s.call(() -> s.sketch.loadImage("frontale_3.png").get(1, 1)) & 0xffffff;
      assertEquals(theme, s.pixel(5, 5));
      // Eight more clicks from 3 would reach 11. The saved 0 shows that the index wraps there.
      for (int i = 4; i <= 11; i++) s.click(305, 395);
      assertEquals(List.of("0"), SketchDriver.lines(dir.resolve("backgroundConfig.txt")));
    }
  }

  @ParameterizedTest
  @ValueSource(strings = {SketchDriver.S102, SketchDriver.S103})
  void setupLanSavesReconnectsAndReturns(String name) throws Exception {
    try (SketchDriver.Device first = new SketchDriver.Device();
        SketchDriver.Device second = new SketchDriver.Device();
        SketchDriver s = SketchDriver.onLan(name, dir, first)) {
      // The fields below are only drawn while the IP configuration screen is showing.
      s.click(75, 420); // SETUP LAN
      s.shows("IP CONFIGURATION");
      for (String field : List.of("IP", "NETMASK", "DNS", "GATEWAY", "PORT")) s.shows(field);
      s.click(300, 275); // port
      // Six backspaces empty a port of up to five digits before the second device's port is typed.
      s.type("\b\b\b\b\b\b" + second.port());
      s.click(245, 345); // SAVE
      // SAVE writes all five lines. The first four are the values pointAt wrote, and only the port
      // changes.
      assertEquals(List.of("127.0.0.1", "255.255.255.0", "8.8.8.8", "192.168.0.1", "" + second.port()),
          SketchDriver.lines(dir.resolve("networkConfig.txt")));
      // Saving must reconnect at once to the new port, shown by its first ten '<' characters.
      assertEquals("<<<<<<<<<<", second.accept().read(10));
      assertFalse((Boolean) s.field("showConfig"));
    }
  }

  @ParameterizedTest
  @ValueSource(strings = {SketchDriver.S102, SketchDriver.S103})
  void rightClickRelabelsAKey(String name) throws Exception {
    try (SketchDriver s = new SketchDriver(name, dir)) {
      // A right click opens the label dialog, and answerDialog presses OK with the text.
      s.press(490, 302, PApplet.RIGHT); // A3
      s.answerDialog("NORTH-EAST-1");
      // Labels are cut to nine characters: NORTH-EAST-1 has 12 and keeps NORTH-EAS. Index 2 is A3.
      assertEquals("NORTH-EAS", ((String[]) s.field("buttonLabels"))[2]);
      assertEquals("NORTH-EAS", SketchDriver.lines(dir.resolve("label.txt")).get(2));
    }
  }

  @ParameterizedTest
  @ValueSource(strings = {SketchDriver.S102, SketchDriver.S103})
  void windowPlaceIsSavedOnExitAndRestored(String name) throws Exception {
    boolean is103 = name.equals(SketchDriver.S103);
    try (SketchDriver s = new SketchDriver(name, dir)) {
      // On S103 one SIZE click moves to size mode 1, 650 wide, so the restart can check that the
      // size was kept as well.
      if (is103) s.click(677, 110); // SIZE
      // The frame is a Swing window, so it is moved on the event thread. close() then calls
      // exit(), which must save the new place.
      SwingUtilities.invokeAndWait(() -> s.frame().setLocation(120, 80));
    }
    try (SketchDriver s = new SketchDriver(name, dir)) {
      assertEquals(new Point(120, 80), s.frame().getLocation());
      assertEquals(is103 ? 650 : 729, s.sketch.width);
    }
  }

  @Test
  void sizeCyclesTheWindowAndClicksFollowTheScale() throws Exception {
    try (SketchDriver s = new SketchDriver(SketchDriver.S103, dir)) {
      // Each row holds the click point for SIZE, the expected width and height, and the saved
      // mode. The SIZE key scales with the window. From 729 wide, 677 × 650/729 ≈ 603 and 110 ×
      // 650/729 ≈ 98 give the next click, and the same ratio sets the third.
      int[][] steps = {{677, 110, 650, 390, 1}, {603, 98, 550, 330, 2}, {510, 83, 729, 436, 0}};
      for (int[] step : steps) {
        s.click(step[0], step[1]); // SIZE, where the last size put it
        // The resize is applied asynchronously, so this polls instead of checking once.
        SketchDriver.waitFor(() -> s.sketch.width == step[2] && s.sketch.height == step[3]);
        // The fifth line of windowConfig.txt holds the size mode.
        assertEquals("" + step[4], SketchDriver.lines(dir.resolve("windowConfig.txt")).get(4));
        if (step[4] == 1) {
          // At 650/729 scale, the MODE key at (517, 171) lands near (461, 152), so a scaled click
          // must still reach it.
          s.click(461, 152); // MODE, scaled
          assertEquals(2f, s.number("case_mode"));
        }
      }
    }
  }
}
