/*
 * Stand-in for the meter device (hardware these machines lack), so that the serial and LAN links
 * of the sketches can be tried here. It listens on 127.0.0.1 and, once a connection has sent 'A'
 * or '<', sends it a packet about every 200 ms. The keys' letters move its switches: q w j k pick
 * keys 1-4 of bank A, g t r z keys 1-4 of bank B, o channel 1 and s channel 10.
 *
 * java -cp target/classes MeterStandIn [port] [--freq kHz] [--watts W] [--swr S] [--volts V]
 */
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

public class MeterStandIn {
  static final int[] SWITCH_CODES = {0, 110, 11, 111};

  float freq = 14200, watts = 100, swr = 1.5f, volts = 13.8f;
  int swa = SWITCH_CODES[0], swb = SWITCH_CODES[0], ch = 1;

  public static void main(String[] args) throws Exception {
    MeterStandIn meter = new MeterStandIn();
    int port = 7122;
    for (int i = 0; i < args.length; i++) {
      switch (args[i]) {
        case "--freq": meter.freq = Float.parseFloat(args[++i]); break;
        case "--watts": meter.watts = Float.parseFloat(args[++i]); break;
        case "--swr": meter.swr = Float.parseFloat(args[++i]); break;
        case "--volts": meter.volts = Float.parseFloat(args[++i]); break;
        default: port = Integer.parseInt(args[i]);
      }
    }
    try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
      System.out.println("Meter stand-in listening on 127.0.0.1:" + port);
      while (true) {
        Socket client = server.accept();
        new Thread(() -> meter.serve(client)).start();
      }
    }
  }

  void serve(Socket client) {
    boolean started = false;
    long next = 0;
    try (client; InputStream in = client.getInputStream(); OutputStream out = client.getOutputStream()) {
      client.setSoTimeout(50);
      while (true) {
        try {
          int c = in.read();
          if (c < 0) break;
          if (c == 'A' || c == '<') started = true;
          command(c);
        } catch (SocketTimeoutException e) {
          // nothing arrived: time to send, maybe
        }
        if (started && System.currentTimeMillis() >= next) {
          out.write(packet().getBytes(StandardCharsets.US_ASCII));
          out.flush();
          next = System.currentTimeMillis() + 200;
        }
      }
    } catch (Exception e) {
      System.out.println("Connection ended: " + e.getMessage());
    }
  }

  synchronized void command(int c) {
    int a = "qwjk".indexOf(c), b = "gtrz".indexOf(c);
    if (a >= 0) swa = SWITCH_CODES[a];
    if (b >= 0) swb = SWITCH_CODES[b];
    if (c == 'o') ch = 1;
    if (c == 's') ch = 10;
  }

  synchronized String packet() {
    return "A" + num(freq) + "B" + num(watts) + "C" + num(swr) + "D" + num(watts) + "E" + num(50)
        + "F" + num(50 * swr) + "G" + num(0) + "H" + swa + "I" + swb + "L" + num(volts) + "M" + ch
        + "N" + num(watts / 2) + "V\n";
  }

  static String num(float v) {
    return new BigDecimal(Float.toString(v)).stripTrailingZeros().toPlainString();
  }
}
