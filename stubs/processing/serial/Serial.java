/*
 * Stand-in for Processing's serial library (processing.serial), which no package registry
 * reachable here serves. It holds only the members the sketches call and hands the port work on
 * to jssc: list() gives the machine's serial ports, the constructor opens one, and the bytes that
 * arrive are kept until read; after bufferUntil(b) the sketch's serialEvent(Serial) is called
 * each time byte b arrives (before it, on every byte).
 */
package processing.serial;

import java.lang.reflect.Method;

import jssc.SerialPort;
import jssc.SerialPortEvent;
import jssc.SerialPortEventListener;
import jssc.SerialPortException;
import jssc.SerialPortList;
import processing.core.PApplet;

public class Serial implements SerialPortEventListener {
  final PApplet parent;
  final SerialPort port;
  final StringBuilder buffer = new StringBuilder();
  Method serialEventMethod;
  int until = -1;

  public Serial(PApplet parent, String portName, int baudRate) {
    this.parent = parent;
    port = new SerialPort(portName);
    try {
      port.openPort();
      port.setParams(baudRate, 8, 1, 0);
      port.addEventListener(this, SerialPort.MASK_RXCHAR);
    } catch (SerialPortException e) {
      stop();
      throw new RuntimeException(e.getMessage(), e);
    }
    try {
      serialEventMethod = parent.getClass().getMethod("serialEvent", Serial.class);
    } catch (NoSuchMethodException e) {
      serialEventMethod = null;
    }
  }

  public static String[] list() {
    return SerialPortList.getPortNames();
  }

  public void bufferUntil(int inByte) {
    until = inByte;
  }

  public void write(int what) {
    try {
      port.writeInt(what & 0xff);
    } catch (SerialPortException e) {
      throw new RuntimeException(e.getMessage(), e);
    }
  }

  public synchronized int available() {
    return buffer.length();
  }

  /** The next byte as a char, or (char) -1 when none is waiting. */
  public synchronized char readChar() {
    if (buffer.length() == 0) return (char) -1;
    char c = buffer.charAt(0);
    buffer.deleteCharAt(0);
    return c;
  }

  public void stop() {
    try {
      if (port.isOpened()) port.closePort();
    } catch (SerialPortException e) {
      PApplet.println("Error closing " + port.getPortName() + ": " + e.getMessage());
    }
  }

  public void serialEvent(SerialPortEvent event) {
    try {
      byte[] bytes = port.readBytes();
      if (bytes == null) return;
      for (byte b : bytes) {
        synchronized (this) {
          buffer.append((char) (b & 0xff));
        }
        if (serialEventMethod != null && (until < 0 || (b & 0xff) == until)) {
          serialEventMethod.invoke(parent, this);
        }
      }
    } catch (Exception e) {
      PApplet.println("Error reading " + port.getPortName() + ": " + e);
    }
  }
}
