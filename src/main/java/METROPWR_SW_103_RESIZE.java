/*
 * Runs a Processing window that shows twelve numeric fields received from a device as power, SWR,
 * dBm and bar readouts, and sends single-character switch commands back. Bytes arrive through
 * serialEvent or through receiveDataFromTcp, which draw polls. Both feed processReceivedByte,
 * which builds the fields and publishes a snapshot into volts_shown once a complete packet ends.
 * draw repaints the whole panel each frame from that snapshot through voltage, scaled by uiScale,
 * while mouse handlers convert clicks back to base coordinates with mouseBaseX and mouseBaseY.
 * Window geometry, network settings, background choice, button labels and the last serial port are
 * kept in small text files that are read at startup and rewritten when they change.
 */
import controlP5.ControlP5;
import controlP5.Textfield;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Toolkit;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;

import javax.swing.JOptionPane;

import processing.awt.PSurfaceAWT;
import processing.core.PApplet;
import processing.core.PFont;
import processing.core.PImage;
import processing.serial.Serial;

/**
 * As a PApplet subclass, Processing calls settings, then setup once, then draw repeatedly; mouse
 * clicks arrive through mousePressed and serial data through serialEvent.
 */
public class METROPWR_SW_103_RESIZE extends PApplet {

Serial serial_port = null;
Button btn_serial_up, btn_serial_dn, btn_serial_connect, btn_serial_disconnect;
Button btn_tcp_disconnect;
Button btn_a1, btn_a2, btn_a3, btn_a4;
Button btn_b1, btn_b2, btn_b3, btn_b4;
Button btn_mode, btn_dbm, btn_ch1, btn_ch2, btn_theme, btn_tcp_connect;
Button btn_config;
Button btn_size;

Dimension screenSize;
/**
 * All drawing and hit testing use this 729 x 436 base layout; the other window sizes are reached
 * by scaling with uiScale, not by moving elements.
 */
final int BASE_W = 729;
final int BASE_H = 436;
int windowX = 10, windowY = 10, windowW = BASE_W, windowH = BASE_H;
int sizeMode = 0; // 0 = 729x436, 1 = 650x390, 2 = 550x330
/**
 * Ratio of the current window to the base layout, kept by sanitizeWindowSize as the smaller of the
 * width and height ratios so the layout fits without stretching.
 */
float uiScale = 1;

String configFile = "windowConfig.txt"; 
String networkConfigFile = "networkConfig.txt";
String backgroundConfigFile = "backgroundConfig.txt";

String serial_list = "No ports available";
int serial_list_index=0;
int num_serial_ports = 0;

PFont font1, font2, font3, font4, font5, font6, font7, font8;
PImage img;

/**
 * The THEME button steps through this list in order; the chosen index is stored as a number in
 * backgroundConfig.txt and checked against this array's length on load.
 */
String[] backgrounds = {"frontale.png", "frontale_1.png","frontale_2.png","frontale_3.png","frontale_4.png","frontale_5.png","frontale_6.png","frontale_7.png","frontale_8.png","frontale_9.png","frontale_10.png"};
int currentBackgroundIndex = 0;

// Variabili per i dati ricevuti
float swr, dir, ref, avg, frequency, r, z, x, swa, swb, volt, ch, pep, coef, dbm;
char rx_byte;
/**
 * Working buffer for the twelve fields of the packet being received, indexed 0 to 11; only
 * processReceivedByte writes it.
 */
String[] volts = { "", "", "", "", "", "", "", "", "", "", "", ""};
// The last complete packet, copied when its 'V' arrives. draw() shows this, so a packet with an
// empty field or without its closing 'V' changes nothing, nor do the bytes that follow on the
// serial thread.
volatile String[] volts_shown = volts.clone();
/**
 * Field that incoming digits are appended to; a packet letter selects it.
 */
int volts_index = 0;
/**
 * stato records whether the ON button's serial open succeeded.
 */
boolean got_volts = false, stato;

boolean useLan = false;

// Variabili per la configurazione rete
boolean showConfig = false;

// Variabili per il check della rete
int time, sstepx;
/**
 * time and wait drive the LNK blink in check_rete: ledState flips once at least 100 ms have passed
 * since time.
 */
int i, wait = 100, ledState = 0;

// Variabili per la modalità display
int case_mode = 1; // 2 = AVG, 1 = PEP
/**
 * Buttons in handleMousePress advance both values, and each wraps around: case_mode alternates
 * between 1 and 2, and case_dbm cycles 1, 2, 3.
 */
int case_dbm=1;//3=REF 2=dbm 1=swr

// Variabili per le porte seriali
int num_ports;
String[] port_list = {"No ports available"};
String detected_port = "";
/**
 * Fallback that Load returns when reading usbb.txt throws; initializeSerialPorts does not use the
 * returned value.
 */
String[] usbFileLines = {"COM10"};

// Configurazione TCP
Socket socket;
BufferedReader reader;
PrintWriter writer;
String tcpAddress = "192.168.0.124"; // IP del server TCP
int tcpPort = 7122;           // Porta del server TCP

// Variabili per la configurazione IP
String ip = "192.168.0.124";
String netmask = "255.255.255.0";
String dns = "8.8.8.8";
String gateway = "192.168.0.1";
int port = 7122;

// Controlli UI
ControlP5 cp5;

// Etichette dei pulsanti
String[] buttonLabels = new String[8];
/**
 * Index of the keypad button whose label is being edited, or -1 when a right click hits none.
 */
int labelIndex = -1;
String labelFile = "label.txt";

public void setup() {
  // Starts the blink timer used by check_rete.
  time = millis();
  
  // Caricamento font
  initializeFonts();
  
  screenSize = Toolkit.getDefaultToolkit().getScreenSize();
  
  // Saved settings load before any drawing: the background index picks the image, and the labels
  // must exist before crea_tastiera builds the keypad buttons.
  loadWindowPosition();
  loadNetworkConfig();
  loadBackgroundConfig();
  loadButtonLabels();
  // Keeps the window on screen. Example: a 1920 pixel wide screen and a 729 wide window allow x
  // from 0 to 1191, so a saved x of 1500 becomes 1191; Math.max keeps the upper bound from going
  // negative when the window is wider than the screen.
  windowX = constrain(windowX, 0, Math.max(0, screenSize.width - windowW));
  windowY = constrain(windowY, 0, Math.max(0, screenSize.height - windowH));
  applyWindowConfig();
  
  try {
    img = loadImage(backgrounds[currentBackgroundIndex]);
    if (img != null) {
      image(img, 0, 0);
    }
  } catch (Exception e) {
    println("Could not load background image: " + e.getMessage());
    background(50); // Sfondo grigio di default
  }
  
  // Indicatore stato
  fill(255, 0, 0);
  rect(667, 60, 26, 6);
  
  // Requests up to 500 frames per second; the check_rete blink is timed with millis, so its rate
  // does not follow the frame rate.
  frameRate(500);
  
  // Creazione tasti
  crea_tasti();
  // crea_tastiera reads buttonLabels, so loadButtonLabels above must run first.
  crea_tastiera();
  
  led_tastiera();
  reset_led_off();
  set_com_port();
  
  fill(0, 0, 0);
  rect(46, 43, 570, 325, 9);
  
  VersionSw();
  
  // Inizializza le porte seriali
  initializeSerialPorts();
  
  // The setup text fields are filled with the values just read by loadNetworkConfig, so that call
  // has to come earlier in setup.
  initializeControlP5();

  // Paints the scaled main screen once; draw then repaints it on every frame.
  returnToMainScreen();
  
}

/**
 * Loads the bitmap fonts and a 128 point font8 from an OpenType file; if any call throws, every
 * font falls back to the same 12 point Arial.
 */
public void initializeFonts() {
  try {
    // Caricamento font con gestione degli errori
    font1 = loadFont("Gas-35.vlw");
    font3 = loadFont("ArialUnicodeMS-10.vlw");
    font4 = loadFont("ArialUnicodeMS-12.vlw");
    font2 = loadFont("ArialMT-18.vlw");
    font5 = loadFont("Segment14-30.vlw");
    font6 = loadFont("ArialMT-54.vlw");
    font7 = loadFont("SourceCodePro-Regular-14.vlw");
    
    // Usa RoundControl-Regular.otf per font8
    
    font8 = createFont("RoundControl-Regular.otf", 128);
  } catch (Exception e) {
    println("Error loading fonts: " + e.getMessage());
    // Usa font generici come fallback
    font8 = font7 = font6 = font5 = font4 = font3 = font2 = font1 = createFont("Arial", 12);
  }
}

/**
 * Creates the five text fields and two buttons of the network setup screen. ControlP5 links a
 * button by name to the sketch method of the same name, so SAVE calls saveConfig and BACK calls
 * back; renaming either breaks that link. Positions are in base pixels, which is why
 * enterConfigScreen sets the scale back to 1.
 */
public void initializeControlP5() {
  try {
    cp5 = new ControlP5(this);
    
    // Font per i controlli di configurazione
    PFont configFont = createFont("Arial", 15, true);
    
    // Configura TextField
    cp5.addTextfield("ip")
      .setPosition(200, 60)
      .setSize(200, 30)
      .setFont(configFont)
      .setText(ip)
      .setAutoClear(false);
    
    cp5.addTextfield("netmask")
      .setPosition(200, 110)
      .setSize(200, 30)
      .setFont(configFont)
      .setText(netmask)
      .setAutoClear(false);
    
    cp5.addTextfield("dns")
      .setPosition(200, 160)
      .setSize(200, 30)
      .setFont(configFont)
      .setText(dns)
      .setAutoClear(false);
    
    cp5.addTextfield("gateway")
      .setPosition(200, 210)
      .setSize(200, 30)
      .setFont(configFont)
      .setText(gateway)
      .setAutoClear(false);
    
    cp5.addTextfield("port")
      .setPosition(200, 260)
      .setSize(200, 30)
      .setFont(configFont)
      .setText(str(port))
      .setAutoClear(false);
    
    // Configura Pulsanti
    cp5.addButton("saveConfig")
      .setLabel("SAVE")
      .setFont(configFont)
      .setPosition(200, 330)
      .setSize(90, 30);
    
    cp5.addButton("back")
      .setLabel("BACK")
      .setFont(configFont)
      .setPosition(310, 330)
      .setSize(90, 30);
    
  } catch (Exception e) {
    println("Error initializing ControlP5: " + e.getMessage());
  }
}

/**
 * Fills port_list from the system's serial ports and picks the starting selection. With no ports,
 * or when listing throws, port_list holds one placeholder and num_serial_ports stays 0, which
 * makes the arrow and ON buttons do nothing. With one port, that port is selected; with several,
 * usbb.txt names the last one used.
 */
public void initializeSerialPorts() {
  try {
    String[] availablePorts = Serial.list();
    num_ports = availablePorts.length;
    
    if (num_ports == 0) {
      println("Warning: No serial ports found!");
      port_list = new String[1];
      port_list[0] = "No ports available";
      serial_list = "No ports available";
      num_serial_ports = 0;
    } else {
      port_list = new String[num_ports];
      for (int i = 0; i < num_ports; i++) {
        port_list[i] = availablePorts[i];
      }
      num_serial_ports = num_ports;
      
      if (num_ports >= 1) {
        serial_list = availablePorts[0];
        // Carica last port used se ci sono più porte
        if (num_ports > 1) {
          // Load sets serial_list from the file's first entry, or to the first listed port when
          // the file is empty or missing.
          Load("usbb.txt", usbFileLines);
          // Index of the saved port in the list; when the saved name is not listed, indexOf gives
          // -1 and max turns it into 0.
          serial_list_index = max(0, Arrays.asList(port_list).indexOf(serial_list));
        }
      }
    }
  } catch (Exception e) {
    println("Error initializing serial ports: " + e.getMessage());
    port_list = new String[1];
    port_list[0] = "Error loading ports";
    serial_list = "Error loading ports";
    num_serial_ports = 0;
  }
}

/**
 * Shared reset after any drawing that changed the font or alignment, so the next text starts from
 * 10 point font3, left aligned.
 */
public void resetFontsToDefault() {
  if (font3 != null) {
    textFont(font3);
    textSize(10);
  }
  textAlign(LEFT); // Ripristina allineamento di default
}

/**
 * Draws the version string at the bottom right; the main screen calls it on each frame.
 */
public void VersionSw() {
  resetFontsToDefault();
  textSize(12);
  fill(180, 180, 180);
  text("SW 1.0.2", 635, 415);  
}

/**
 * Copies the five text fields into the network settings, writes them to networkConfig.txt,
 * reconnects if LAN mode is on, then restores the main screen at the saved window size. An
 * exception before showConfig is cleared skips every later step and leaves the setup screen shown.
 */
public void saveConfig() {
  try {
    // Salva i dati della rete
    ip = cp5.get(Textfield.class, "ip").getText();
    netmask = cp5.get(Textfield.class, "netmask").getText();
    dns = cp5.get(Textfield.class, "dns").getText();
    gateway = cp5.get(Textfield.class, "gateway").getText();
    port = parseInt(cp5.get(Textfield.class, "port").getText());
    
    // Salva i dati della rete
    saveNetworkConfig();
    
    // Torna alla schermata principale
    showConfig = false;
    
    // Riconnetti ai nuovi parametri
    reconnectTcp();
    
    // Aggiorna l'interfaccia
    cp5.hide();
    resetFontsToDefault();
    leaveConfigScreen();
    returnToMainScreen();
  } catch (Exception e) {
    println("Error saving config: " + e.getMessage());
  }
}

/**
 * BACK handler: leaves the setup screen without reading the text fields or writing
 * networkConfig.txt.
 */
public void back() {
  showConfig = false;
  resetFontsToDefault();
  leaveConfigScreen();
  returnToMainScreen();
  
  // Ridisegna i componenti principali
  fill(0, 0, 0);
  rect(46, 43, 570, 325, 9);
  displayAllButtons();
  VersionSw();
  
  // Nasconde i controlli di configurazione
  if (cp5 != null) {
    cp5.hide();
  }
}

/**
 * Repaints the background image and the panel buttons under the current uiScale, reloading the
 * image from disk; pushMatrix and popMatrix keep the scale from reaching later drawing.
 */
public void returnToMainScreen() {
pushMatrix();
scale(uiScale);
  
  // Ripulisci lo sfondo
  fill(0, 0, 0);
  rect(0, 0, BASE_W, BASE_H);
  
  // Ricarica lo sfondo
  try {
    img = loadImage(backgrounds[currentBackgroundIndex]);
    if (img != null) {
      image(img, 0, 0);
    }
  } catch (Exception e) {
    background(50);
  }
  
  // Ripeti gli elementi di sfondo necessari
  fill(0, 0, 0);
  
  // Ripristina i font originali
  resetFontsToDefault();
  
  // Ridisegna i pulsanti
  displayAllButtons();
  
popMatrix();
}

/**
 * Base 10 logarithm built from natural logs: log10(100) = 4.605 / 2.303 = 2.
 */
public float log10(float y) {
  return log(y) / log(10);
}

/**
 * Writes fileData when it has at least one entry, then reads the file back and returns what was
 * read, or fileData when the read gives null or throws.
 */
public String[] Save(String filename, String[] fileData) {
  try {
    if (fileData != null && fileData.length > 0) {
      saveStrings(filename, fileData);
      println("Saved to " + filename);
    }
    String[] loaded = loadStrings(filename);
    delay(50);
    return loaded != null ? loaded : fileData;
  } catch (Exception e) {
    println("Error saving file " + filename + ": " + e.getMessage());
    return fileData;
  }
}

/**
 * The result goes into serial_list, not the return value: it takes the first entry of filename.
 * The array read is returned, which may be null for a missing file; fileData comes back only when
 * an exception is caught.
 */
public String[] Load(String filename, String[] fileData) {
  try {
    String[] loaded = loadStrings(filename);
    if (loaded != null && loaded.length > 0) {
      serial_list = loaded[0];
      println("Loaded serial port: " + serial_list);
    } else {
      println("Warning: " + filename + " is empty or doesn't exist, using default");
      if (port_list != null && port_list.length > 0) {
        serial_list = port_list[0];
      }
    }
    delay(50);
    return loaded;
  } catch (Exception e) {
    println("Error loading file " + filename + ": " + e.getMessage());
    if (port_list != null && port_list.length > 0) {
      serial_list = port_list[0];
    }
    return fileData;
  }
}

/**
 * Each frame draws either the setup screen alone or the full main panel from the latest complete
 * packet. LAN data is polled here, once per frame on the animation thread, while serial data
 * arrives through serialEvent.
 */
public void draw() {
  // Gestisci la modalità configurazione
  if (showConfig) {
    if (cp5 != null) {
      cp5.show();
    }
    drawConfigScreen();
    return;
  }
  
  // Nascondi i controlli cp5 quando siamo nella schermata principale
  if (cp5 != null) {
    cp5.hide();
  }
  
  // Gestisci la ricezione dati TCP
  if (useLan) {
    receiveDataFromTcp();
  }
  
  // Se abbiamo dati completi, resetta flag e prepara per nuovo ciclo
  if (got_volts) {
    got_volts = false;
  }
pushMatrix();
// Everything up to popMatrix is drawn in base coordinates and then scaled; at sizeMode 2 a point
// at x 400 lands near pixel 302.
scale(uiScale);
  // Sfondo principale
  background(0);
  
  // Carica immagine sfondo in modo sicuro
  try {
    // The image is loaded only when none is held; the THEME button and returnToMainScreen replace
    // img directly, so the frame loop does not reload it from disk.
    if (img == null) {
      img = loadImage(backgrounds[currentBackgroundIndex]);
    }
    if (img != null) {
      image(img, 0, 0);
    }
  } catch (Exception e) {
    background(50);
  }
  
  // Assicurati che il font sia quello di default
  resetFontsToDefault();
  
  // Pannello display principale
  fill(0, 0, 0);
  rect(46, 43, 570, 325, 9);
  
  // Aggiorna stato porta seriale
  set_com_port();
  
  // Disegna pulsanti
  displayAllButtons();
  
  // Versione software
  VersionSw();
  
  // Indicatore stato
  fill(0, 255, 0);
  rect(667, 60, 26, 6);
  
  // Se connesso, disegna il resto del display
  if ((serial_port != null) || useLan) {
    
    // Display principale
    fill(50);
    // The rest of the panel is drawn only while a serial port is open or LAN mode is on; otherwise
    // the black display area stays empty.
    rect(47, 44, 569, 70, 9);
    
    // Pannello parametri
    fill(50);
    rect(47, 272, 130, 94, 9);
    
    // Display tensione e canale
    fill(50);
    rect(465, 203, 150, 30, 5);
    
    fill(0);
    rect(50, 220, 295, 40, 9);
    rect(287, 280, 30, 80, 9);
    rect(400, 245, 100, 30, 9);
    
    // Aggiorna display con dati ricevuti
    String[] volts = volts_shown; // the last complete packet
    // Fields are drawn in order 1 to 12, and some depend on values left by earlier calls: field 1
    // tests pep, which field 2 set on the previous frame, and field 12 uses coef from field 3 of
    // this frame.
    voltage(1, volts[0]);
    voltage(2, volts[1]);
    voltage(3, volts[2]);
    voltage(4, volts[3]);
    voltage(5, volts[4]);
    voltage(6, volts[5]);
    voltage(7, volts[6]);
    voltage(8, volts[7]);
    voltage(9, volts[8]);
    voltage(10, volts[9]);
    voltage(11, volts[10]);
    voltage(12, volts[11]);
    
    // Runs after fields 8 and 9, whose reset_led greys every switch LED, so the LEDs matching swa
    // and swb are painted over the grey.
    led_tastiera();
    check_rete();
  
    // Scritte principali
    if (font3 != null) textFont(font3);
    textSize(12);
    fill(255, 255, 255);
    text("SWITCH A/B", 420, 270);
    text("SWA", 290, 305);
    text("SWB", 290, 350);
    text("PARAMTR", 65, 290);
    
    // Indicatori
    fill(0, 255, 0);
    rect(585, 95, 20, 7);
    
    fill(100, 100, 100);
    rect(585, 70, 20, 7);
    
    rect(144, 280, 15, 5);
    rect(595, 210, 15, 5);
    
    fill(255, 0, 0);
    rect(64, 214, 200, 3);
    rect(282, 125, 118, 2);
    
    fill(100, 190, 255);
    rect(64, 125, 219, 2);

    fill(200);
    rect(64, 170, 335, 2);

    fill(100);
    rect(240, 256, 140, 3);
  }

popMatrix();
}

/**
 * Blinks the LNK lamp: once at least wait (100) ms have passed since time, ledState flips and time
 * restarts, which gives a 200 ms on-off period.
 */
public void check_rete() {
  if (millis() - time >= wait) {
    time = millis();
    
    if (ledState == 0) {
      fill(0, 255, 0);
      rect(555, 95, 20, 7); 
      ledState = 1;
    } else {
      ledState = 0;
      fill(100);
      rect(555, 95, 20, 7);
    }
  }
  // draw() repaints the panel on every frame, so the LED is drawn on every frame too.
  fill(ledState == 1 ? color(0, 255, 0) : color(100));
  rect(555, 95, 20, 7);
}

/**
 * Parses one field of the packet and draws its readout; channel is the field number counted from
 * 1. When the text does not parse, each numeric field falls back to a fixed value. Several
 * channels leave results in shared fields (pep, dir, coef, avg, ref, sstepx) that later channels
 * read. After the channel work, the static labels are drawn on every call, so twelve times per
 * frame at the same positions.
 */
public void voltage(int channel, String volts) {
  String txt = "";
  
  if (font3 != null) textFont(font3, 18);
  
  if (channel == 1) {
    fill(255, 255, 255);
    if (font2 != null) textFont(font2, 24);
    
    // pep comes from field 2, which is handled after this one, so the value tested is the previous
    // frame's; the field 1 text shows only above 2, otherwise dashes.
    if (pep > 2) {
      text(volts, 250, 250);
    } else {
      text("---.---", 250, 250);
    }
  }
  else if (channel == 2) {
    fill(255, 255, 255);
    try {
      dir = Float.valueOf(volts);
    } catch (Exception e) {
      dir = 50;
    }
    // pep keeps the parsed value of field 2, because field 4 rewrites dir into a bar position.
    pep = dir;
    // Calcola dBm
    if (dir > 0.2f) {
      // Watts to dBm: 100 gives 10 * 2 + 30 = 50, shown as 50.0; values at or below 0.2 show 0.
      dbm = 10 * log10(dir / 1) + 30;
    }else{
      dbm=0;
    }
    
    String dbmText = nf(dbm, 0, 1);
    
    // The field 2 text is the large left readout only in PEP mode; in AVG mode field 12 takes that
    // spot.
    if (case_mode == 1) {
      txt = volts + " w";
      if (font8 != null) textFont(font8, 50);
      fill(255);
      text(txt, 80, 105);
    }

    
    if (case_dbm == 2) {
      fill(255, 255, 0);
      if (font8 != null) textFont(font8, 50);
      text(dbmText, 400, 105);
    }
  }
  else if (channel == 3) {
    fill(255, 255, 255);
    txt = volts;
    try {
      swr = Float.valueOf(volts);
    } catch (Exception e) {
      swr = 50;
    }
    // Reflection coefficient from the parsed SWR, computed before clamping: SWR 2 gives (2 - 1) /
    // (2 + 1) = 0.333, which stays in coef for field 12.
    coef = (swr - 1) / (swr + 1);
    ref = abs(avg * coef) ;
    
    // Clamped to 0..10 for the lamp and the scale; a field that does not parse defaults to 50 and
    // so shows as 10.
    if (swr > 10) swr = 10;
    if (swr < 0) swr = 0;
    
    // Pannello SWR
    if (pep > 1) {
      // The SWR lamp is drawn only while pep exceeds 1: green up to 2, yellow up to 3.5, red
      // above; an SWR below 1 draws no lamp.
      if (swr >= 1 && swr <= 2) {
        fill(0, 255, 0);
        rect(555, 70, 20, 7);
      }
      else if (swr > 2 && swr <= 3.5f) {
        fill(255, 255, 0);
        rect(555, 70, 20, 7);
      }
      else if (swr > 3.5f && swr <= 100) {
        fill(255, 0, 0);
        rect(555, 70, 20, 7);
      }

    }
     else {
       fill(100);
       rect(555, 70, 20, 7);
    }
    
    // Scala SWR
    if (swr >= 0 && swr <= 10) {
      sstepx = 10;
    }
    // SWR 1..10 is spread over x 59..265, and swr now holds that position. SWR 2 gives 59 + 206 /
    // 9 = 81.9, so segments are drawn for i = 60 to 80, eleven of them; an SWR below 1 maps left
    // of the start and draws none.
    swr = map(swr, 1, sstepx, 59, 265);
    // CORNERS makes rect take two corners, so each segment spans x 3+i to 5+i; CORNER is restored
    // afterwards because the rest of the drawing passes x, y, width, height.
    rectMode(CORNERS);
    for (i = 60; i < swr; i = i + 2) {
      if (i < 280) {
        fill(255, 255, 0);
        rect(3 + i, 200, 5 + i, 210);
      } else {
        fill(255, 0, 0);
        rect(3 + i, 190, 5 + i, 210);
      }
    }
    fill(50);
    // Greys the span between the bar's end and the end of the scale, clearing the rest of the
    // track.
    rect(265, 200, swr + 3, 210);
    rectMode(CORNER);
    
    fill(255, 255, 0);
    if (font8 != null) textFont(font8, 50);
    
    if (case_dbm== 1) {
      text(txt, 400, 105);
    }
  }  
  else if (channel == 4) {
    fill(255, 255, 255);
    try {
      dir = Float.valueOf(volts);
    } catch (Exception e) {
      dir = 50;
    }
    
    // Determina sstepx in base alla potenza diretta
    if (dir >= 0 && dir <= 110) {
      // Full scale is the smallest of 110, 210, 620, 1200, 2300 and 6000 that holds the value; a
      // negative value or one above 6000 keeps the previous sstepx.
      sstepx = 110;
    }
    else if (dir >= 0 && dir <= 210) {
      sstepx = 210;
    }
    else if (dir >= 0 && dir <= 620) {
      sstepx = 620;
    }
    else if (dir >= 0 && dir <= 1200) {
      sstepx = 1200;
    }
    else if (dir >= 0 && dir <= 2300) {
      sstepx = 2300;
    }
    else if (dir >= 0 && dir <= 6000) {
      sstepx = 6000;
    }
    
    // Maps 0..sstepx to x 59..400: 50 at full scale 110 gives 59 + 341 * 50 / 110 = 214, so
    // segments run from i = 60 to 212; segments from x 280 on are red.
    dir = map(dir, 0, sstepx, 59, 400);
    rectMode(CORNERS);
    for (i = 60; i < dir; i = i + 2) {
      if (i < 280) {
        fill(0, 120, 255);
        rect(3 + i, 130, 5 + i, 150);
      } else {
        fill(255, 0, 0);
        rect(3 + i, 130, 5 + i, 150);
      }
    }
    fill(50);
    // Greys from the bar's end up to x 402, clearing the rest of the track.
    rect(402, 130, dir + 3, 150);
    rectMode(CORNER);
  }
  else if (channel == 5) {
    try {
      r = Float.valueOf(volts);
    } catch (Exception e) {
      r = 0;
    }
    fill(255);
    if (font2 != null) textFont(font2);
    text(r, 80, 315);
  }
  else if (channel == 6) {
    try {
      z = Float.valueOf(volts);
    } catch (Exception e) {
      z = 0;
    }
    fill(255);
    if (font2 != null) textFont(font2);
    text(z, 80, 335);
  }
  else if (channel == 7) {
    try {
      x = Float.valueOf(volts);
    } catch (Exception e) {
      x = 0;
    }
    fill(255);
    if (font2 != null) textFont(font2);
    text(x, 80, 355);
  }
  else if (channel == 8) {
    try {
      swa = Float.valueOf(volts);
    } catch (Exception e) {
      swa = 0;
    }
    reset_led();
  }
  else if (channel == 9) {
    try {
      swb = Float.valueOf(volts);
    } catch (Exception e) {
      swb = 0;
    }
    reset_led();
  }
  else if (channel == 10) {
    try {
      volt = Float.valueOf(volts);
    } catch (Exception e) {
      volt = 13;
    }
    fill(255);
    if (font2 != null) textFont(font2);
    text(volt + "V", 525, 225);
  }
  else if (channel == 11) {
    try {
      ch = Float.valueOf(volts);
    } catch (Exception e) {
      ch = 0;
    }
    if (font2 != null) textFont(font2);
    
    // Only the values 1 and 10 light a channel lamp and label; any other value draws neither.
    if (ch == 1) {
      fill(0, 255, 0);
      rect(507, 122, 20, 5);
      fill(120);
      rect(567, 122, 20, 5);
      fill(255);
      text("CH1", 475, 225);
    }
    else if (ch == 10) {
      fill(120);
      rect(507, 122, 20, 5);
      fill(0, 255, 0);
      rect(567, 122, 20, 5);
      fill(255);
      text("CH2", 475, 225);
    }
  }
  else if (channel == 12) {
    try {
      avg = Float.valueOf(volts);
    } catch (Exception e) {
      avg = 0;
    }
    
    // Uses coef from field 3 of the same frame: coef 0.333 and avg 90 give 0.111 * 90 = 10, shown
    // as 10.00 w when case_dbm is 3.
    ref = (coef * coef) * avg;
    String refText = nf(ref, 0, 2);

    
    if (case_dbm== 3) {
      if (font8 != null) textFont(font8, 50);
      fill(255, 255, 0);
      text(refText + " w", 340, 105);
    }
    
    if (case_mode == 2) {
      txt = volts + " w";
      if (font8 != null) textFont(font8, 50);
      fill(255, 255, 0);
      text(txt, 80, 105);
    }
    
   // Determina sstepx in base alla potenza media
   
    if (avg  >= 0 && avg <= 110) {
      // Same full-scale choice as field 4, but taken from the average value.
      sstepx = 110;
    }
    else if (avg  >= 0 && avg <= 210) {
      sstepx = 210;
    }
    else if (avg  >= 0 && avg <= 620) {
      sstepx = 620;
    }
    else if (avg  >= 0 && avg <= 1200) {
      sstepx = 1200;
    }
    else if (avg  >= 0 && avg <= 2300) {
      sstepx = 2300;
    }
    else if (avg  >= 0 && avg <= 6000) {
      sstepx = 6000;
    }
    
    // From here avg holds the bar position, not the parsed value.
    avg = map(avg, 0, sstepx, 59, 400);
    rectMode(CORNERS);
    for (i = 60; i < avg; i = i + 2) {
      if (i < 280) {
        fill(255, 255, 255);
        rect(3 + i, 155, 5 + i, 165);
      } else {
        fill(255, 0, 0);
        rect(3 + i, 155, 5 + i, 165);
      }
    }
    fill(50);
    rect(402, 155, avg + 3, 165);
    rectMode(CORNER);
  
    // Display REF
    ref = map(ref, 0, sstepx, 59, 400);
    rectMode(CORNERS);
    for (i = 60; i < ref; i = i + 2) {
      if (i < 280) {
        fill(255, 255, 255);
        rect(3 + i, 175, 5 + i, 195);
      } else {
        fill(255, 255, 0);
        rect(3 + i, 175, 5 + i, 195);
      }
    }
    fill(50);
    rect(402, 175, ref + 3, 195);
    rectMode(CORNER);
  }
  
  fill(255, 255, 255);
  if (font7!=null){
  textFont(font7);}
  
 // The title follows case_mode: white FWD PEP for 1, yellow FWD AVG otherwise.
 if (case_mode == 1) { 
  fill(255, 255, 255);
  text("FWD PEP ", 180, 60); 
  }else{
   fill(255, 255, 0);
  text("FWD AVG ", 180, 60);
    
  }
  
  text("kHz", 320, 250);
  fill(200);
  text("PEP", 407, 145);
  text("AVG", 407, 164);
  text("REF", 407, 190);
  
  fill(250, 255, 0);
  
  if (case_dbm == 1){
  text("SWR", 470, 60);}
  else if (case_dbm == 2){
    text("dBm", 470, 60);  
  }else if (case_dbm == 3){
    text("REF", 470, 60);} 
  
  text("SWR", 270, 213);
  fill(255);
  text("R", 63, 313);
  text("Z", 63, 333);
  text("X", 63, 354);
  
  textSize(10);
  text("LNK", 558, 90);
  text("SWR", 558, 65);
  text("ACT", 588, 90);
  text("FLT", 588, 64);
  
}

/**
 * Feeds each available character to processReceivedByte in arrival order; an exception is printed
 * and ends the reading for this event.
 */
public void serialEvent(Serial p) {
  try {
    while (p.available() > 0) {
      rx_byte = p.readChar();
      processReceivedByte(rx_byte);
    }
  } catch (Exception e) {
    println("Error in serialEvent: " + e.getMessage());
  }
}

/**
 * Packet parser shared by serial and TCP input. A letter from A to I, or L, M or N, selects field
 * 0 to 11 and clears it; digits and '.' are appended to the selected field; any other character,
 * including J, K and a minus sign, is ignored. Example: "A1.5B20" puts "1.5" in field 0 and "20"
 * in field 1.
 */
public void processReceivedByte(char rx_byte) {
  // Gestione indici dati
  if (rx_byte == 'A') {
    volts_index = 0; volts[volts_index] = "";
  }
  else if (rx_byte == 'B') {
    volts_index = 1; volts[volts_index] = "";
  }
  else if (rx_byte == 'C') {
    volts_index = 2; volts[volts_index] = "";
  }
  else if (rx_byte == 'D') {
    volts_index = 3; volts[volts_index] = "";
  }
  else if (rx_byte == 'E') {
    volts_index = 4; volts[volts_index] = "";
  }
  else if (rx_byte == 'F') {
    volts_index = 5; volts[volts_index] = "";
  }
  else if (rx_byte == 'G') {
    volts_index = 6; volts[volts_index] = "";
  }
  else if (rx_byte == 'H') {
    volts_index = 7; volts[volts_index] = "";
  }
  else if (rx_byte == 'I') {
    volts_index = 8; volts[volts_index] = "";
  }
  else if (rx_byte == 'L') {
    volts_index = 9; volts[volts_index] = "";
  }
  else if (rx_byte == 'M') {
    volts_index = 10; volts[volts_index] = "";
  }
  else if (rx_byte == 'N') {
    volts_index = 11; volts[volts_index] = "";
  }
  
  // Accumula caratteri numerici e punto decimale
  if ((rx_byte >= '0' && rx_byte <= '9') || rx_byte == '.') {
    // Digits that arrive before any letter go to whichever field was selected last, field 0 at
    // start.
    volts[volts_index] += rx_byte;
  }
  
  // Fine stringa dati: 'V'
  if (rx_byte == 'V' && volts_index == 11) {
    // Verifica completezza dati prima di set got_volts
    if (volts[0].length() != 0 && volts[1].length() != 0 && volts[2].length() != 0 &&
        volts[3].length() != 0 && volts[4].length() != 0 && volts[5].length() != 0 &&
        volts[6].length() != 0 && volts[7].length() != 0 && volts[8].length() != 0 &&
        volts[9].length() != 0 && volts[10].length() != 0 && volts[11].length() != 0) {
      // Publishes a copy so the buffer can keep changing for the next packet; a 'V' after any
      // field other than N, or with any field empty, is ignored.
      volts_shown = volts.clone();
      got_volts = true;
    }
  }
}

/**
 * While the reader reports buffered input, reads lines and feeds each character, without the line
 * end, to processReceivedByte; draw calls this on the animation thread.
 */
public void receiveDataFromTcp() {
  try {
    while (reader != null && reader.ready()) {
      String data = reader.readLine();
      if (data != null) {
        println("Received from TCP: " + data);
        for (char c : data.toCharArray()) {
          processReceivedByte(c);
        }
      }
    }
  } catch (Exception e) {
    println("Error receiving TCP data: " + e.getMessage());
  }
}

/**
 * Opens a fresh connection when LAN mode is on, closing any previous socket first, then sends ten
 * '<' characters. On failure useLan is cleared, which hides the main readouts and routes
 * sendCommand back to serial.
 */
public void reconnectTcp() {
  if (useLan) {
    try {
      if (socket != null && !socket.isClosed()) {
        socket.close();
      }
      // Connects to the configured ip and port fields, not to tcpAddress and tcpPort.
      // A connect that gets no answer gives up after 3 s instead of freezing the window.
      socket = new Socket();
      socket.connect(new InetSocketAddress(ip, port), 3000);
      reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
      writer = new PrintWriter(socket.getOutputStream(), true);
      println("Reconnected to TCP server at " + ip + ":" + port);
      if (writer != null) {
        for (int i = 0; i < 10; i++) {
          writer.print("<");
        }
        writer.flush();
      }
    } catch (Exception e) {
      println("Error reconnecting TCP: " + e.getMessage());
      // Without a link, back to serial mode, as with OFF.
      useLan = false;
    }
  }
}

/**
 * Shows the selected serial port name in the box beside the port buttons.
 */
public void set_com_port() {
  DrawTextBox("", serial_list, 180, 402, 232, 30);
}

/**
 * Draws a grey rounded box with a title and a text in 10 point font3; the text starts 14 pixels
 * below y and wraps within width w.
 */
public void DrawTextBox(String title, String str, int x, int y, int w, int h) {
  fill(60);
  rect(x - 10, y + 8, w + 13, h - 10, 7);
  fill(200);
  if (font3 != null) textFont(font3);
  textAlign(LEFT);
  textSize(10);
  text(title, x, y, w, 20);
  textSize(10);
  text(str, x, y + 14, w, h);
}

/**
 * Converts window mouse coordinates to base layout coordinates: at uiScale 0.7545 a mouseX of 300
 * becomes 397 after truncation.
 */
public int mouseBaseX() {
  return parseInt(mouseX / uiScale);
}

public int mouseBaseY() {
  return parseInt(mouseY / uiScale);
}

/**
 * Rectangular button in base coordinates. Draw paints it and MouseIsOver tests the current mouse
 * position, so hit tests work whether or not the button was drawn this frame.
 */
class Button {
  String label;
  float x, y, w, h;
  
  Button(String labelB, float xpos, float ypos, float widthB, float heightB) {
    label = labelB;
    x = xpos;
    y = ypos;
    w = widthB;
    h = heightB;
  }
  
  public void Draw() {
    fill(60);
    stroke(0);
    rect(x, y, w, h, 10);
    if (font3 != null) {
      textFont(font3);
      textSize(10);
    }
    textAlign(CENTER, CENTER);
    fill(200);
    text(label, x + (w / 2), y + (h / 2));
  }
  
  public boolean MouseIsOver() {
    int mx = mouseBaseX();
    int my = mouseBaseY();
    // Strict comparisons leave the border pixels outside the button.
    if (mx > x && mx < (x + w) && my > y && my < (y + h)) {
      return true;
    }
    return false;
  }
}

/**
 * A right click edits a keypad label; any other mouse button acts on the clicked control.
 */
public void mousePressed() {
  // Usiamo il tasto destro del mouse per assegnare etichette
  if (mouseButton == RIGHT) {
    checkLabelAssignment();
  } else {
    handleMousePress();
  }
}

/**
 * Tests the buttons in a fixed order and acts on the first one under the mouse. The panel buttons
 * also work while the setup screen is shown; the keypad, channel, theme, mode and dBm buttons work
 * only on the main screen.
 */
public void handleMousePress() {
  if (btn_serial_up.MouseIsOver()) {
    if (num_serial_ports > 0) {
      // The button labelled v steps back one port, stopping at 0, and the choice is written to
      // usbb.txt for the next start.
      serial_list_index = max(0, serial_list_index - 1);
      if (serial_list_index < port_list.length) {
        serial_list = port_list[serial_list_index];
        Save("usbb.txt", new String[]{serial_list});
      }
    }
  }
  else if (btn_serial_dn.MouseIsOver()) {
    if (num_serial_ports > 0) {
      // The button labelled ^ steps forward, stopping at the last port.
      serial_list_index = min(num_serial_ports - 1, serial_list_index + 1);
      if (serial_list_index < port_list.length) {
        serial_list = port_list[serial_list_index];
        Save("usbb.txt", new String[]{serial_list});
      }
    }
  }
  else if (btn_serial_connect.MouseIsOver()) {
    // Opens the selected port at 115200 baud, only when no port is open and a real port is listed.
    if (serial_port == null && num_serial_ports > 0 && !serial_list.equals("No ports available")) {
      try {
        serial_port = new Serial(this, serial_list, 115200);
        serial_port.bufferUntil('\n');
        serial_port.write('A');
        stato = true;
        println("Connected to: " + serial_list);
      } catch (Exception e) {
        println("Failed to connect to serial port: " + e.getMessage());
        serial_port = null;
        stato = false;
      }
    }
    displayAllButtons();
    reset_led();
  }
  else if (btn_serial_disconnect.MouseIsOver()) {
    if (serial_port != null) {
      // Ripulisci display
      fill(0);
      // Blacks out the display and turns the status bar red before closing; draw repaints both on
      // the next frame.
      rect(41, 43, 574, 330, 9);
      fill(255, 0, 0);
      rect(665, 61, 26, 6);
      serial_port.stop();
      serial_port = null;
      stato = false;
      displayAllButtons();
    }
  }
  else if (btn_tcp_connect.MouseIsOver()) {
    // useLan must be set first because reconnectTcp does nothing while it is false. Once
    // reconnectTcp has set writer, the '<' characters go out twice: ten from reconnectTcp and ten
    // more here.
    useLan = true;
    // Inizializza connessione TCP quando si passa a LAN
    reconnectTcp();
    if (writer != null) {
      for (int i = 0; i < 10; i++) {
        writer.print("<");
      }
      writer.flush();
    }
    displayAllButtons();
  }
  else if (btn_tcp_disconnect.MouseIsOver()) {
    // Quando si disconnette, torna alla modalità seriale
    useLan = false;
    fill(0,0,0);
    fill(255, 0, 0);
    rect(667, 60, 26, 6);
    fill(0);
    rect(46, 43, 570, 325, 9);
    // Chiudi connessione TCP
    try {
      if (socket != null && !socket.isClosed()) {
        socket.close();
      }
      socket = null;
      reader = null;
      writer = null;
    } catch (Exception e) {
      println("Error disconnecting TCP: " + e.getMessage());
    }
    
    displayAllButtons();
  }
  else if (btn_config.MouseIsOver()) {
    enterConfigScreen();
  }
  else if (btn_size.MouseIsOver()) {
    handleSize();
  }
  else if (!showConfig) { // Tutti i tasti di controllo
    if (btn_a1.MouseIsOver()) {
      pressSwitch('q');
    }
    else if (btn_a2.MouseIsOver()) {
      pressSwitch('w');
    }
    else if (btn_a3.MouseIsOver()) {
      pressSwitch('j');
    }
    else if (btn_a4.MouseIsOver()) {
      pressSwitch('k');
    }
    else if (btn_b1.MouseIsOver()) {
      pressSwitch('g');
    }
    else if (btn_b2.MouseIsOver()) {
      pressSwitch('t');
    }
    else if (btn_b3.MouseIsOver()) {
      pressSwitch('r');
    }
    else if (btn_b4.MouseIsOver()) {
      pressSwitch('z');
    }
    else if (btn_ch1.MouseIsOver()) {
      pressSwitch('o', false);
    }
    else if (btn_ch2.MouseIsOver()) {
      pressSwitch('s', false);
    }
    else if (btn_theme.MouseIsOver()) {
      // Wraps after the last image: with 11 names, index 10 goes back to 0. The choice is saved at
      // once.
      currentBackgroundIndex = (currentBackgroundIndex + 1) % backgrounds.length;
      try {
        img = loadImage(backgrounds[currentBackgroundIndex]);
        saveBackgroundConfig();
        if (img != null) {
          image(img, 0, 0);
        }
      } catch (Exception e) {
        println("Error loading new background: " + e.getMessage());
      }
      // Rebuilding the buttons also resets serial_list to port_list[serial_list_index] when ports
      // exist.
      crea_tasti();
      crea_tastiera();
      displayAllButtons();
    }
    else if (btn_mode.MouseIsOver()) {
      case_mode = (case_mode % 2) + 1;
     
    }
    else if (btn_dbm.MouseIsOver()) {
      case_dbm = (case_dbm % 3) + 1;
    }
  }
}

public void pressSwitch(char cmd) {
  pressSwitch(cmd, true);
}

/**
 * Sends the command character four times over the active link; with reset, used by the keypad, the
 * switch LEDs go grey until draw lights the ones matching swa and swb again.
 */
public void pressSwitch(char cmd, boolean reset) {
  for (int i = 0; i < 4; i++) {
    sendCommand(cmd);
  }
  if (reset) {
    reset_led();
  }
}

/**
 * Routes by useLan alone: in LAN mode the character is dropped when writer is null, and in serial
 * mode it is dropped when no port is open.
 */
public void sendCommand(char command) {
  if (useLan) {
    try {
      if (writer != null) {
        writer.print(command);
        writer.flush();
        println("Sent to TCP: " + command);
      }
    } catch (Exception e) {
      println("Error sending TCP command: " + e.getMessage());
    }
  } else {
    if (serial_port != null) {
      try {
        serial_port.write(command);
        println("Sent to Serial: " + command);
      } catch (Exception e) {
        println("Error sending serial command: " + e.getMessage());
      }
    }
  }
}

/**
 * Opens the selected port like the ON button, but without checking for the placeholder name and
 * without setting stato.
 */
public void connect() {
  if (serial_port == null && num_serial_ports > 0) {
    try {
      serial_port = new Serial(this, serial_list, 115200);
      serial_port.bufferUntil('\n');
      serial_port.write('A');
    } catch (Exception e) {
      println("Error connecting: " + e.getMessage());
    }
  }
}

public void disconnect() {
  if (serial_port != null) {
    serial_port.stop();
    serial_port = null;
  }
}

/**
 * Builds the panel buttons in base coordinates.
 */
public void crea_tasti() {
  btn_serial_dn = new Button("^", 340, 385, 35, 20);     
  btn_serial_up = new Button("v", 380, 385, 35, 20); 
  btn_serial_connect = new Button("ON", 170, 385, 40, 20);
  btn_serial_disconnect = new Button("OFF", 217, 385, 40, 20);
  btn_tcp_connect = new Button("ON", 30, 385, 40, 20);
  btn_tcp_disconnect = new Button("OFF", 80, 385, 40, 20);
  btn_config = new Button("SETUP LAN", 30, 410, 90, 20);
  btn_size = new Button("SIZE", 655, 100, 45, 20);
  btn_theme = new Button("THEME", 275, 385, 55, 20);
  
  // Inizializza serial_list se ci sono porte disponibili
  if (num_serial_ports > 0 && serial_list_index < port_list.length) {
    // When ports exist, the selection is rebuilt from serial_list_index, so a name loaded from
    // usbb.txt is replaced by the listed port at that index. setup calls this before the ports are
    // listed, so there it changes nothing.
    serial_list = port_list[serial_list_index];
  }
}

/**
 * The keypad buttons take their text from buttonLabels, so they have to be rebuilt after a label
 * changes.
 */
public void crea_tastiera() {
  btn_a1 = new Button(buttonLabels[0], 320, 288, 60, 28);
  btn_a2 = new Button(buttonLabels[1], 390, 288, 60, 28);
  btn_a3 = new Button(buttonLabels[2], 460, 288, 60, 28);
  btn_a4 = new Button(buttonLabels[3], 530, 288, 60, 28);
  btn_b1 = new Button(buttonLabels[4], 320, 332, 60, 28);
  btn_b2 = new Button(buttonLabels[5], 390, 332, 60, 28);
  btn_b3 = new Button(buttonLabels[6], 460, 332, 60, 28);
  btn_b4 = new Button(buttonLabels[7], 530, 332, 60, 28);
  btn_mode = new Button("MODE", 490, 160, 55, 23);  
  btn_ch1 = new Button("CH1", 490, 130, 55, 23);  
  btn_ch2 = new Button("CH2", 550, 130, 55, 23); 
  btn_dbm = new Button("dBm/REF", 550, 160, 55, 23); 
}

/**
 * The panel buttons are drawn on every call; the keypad and display buttons only while connected,
 * the same condition draw uses.
 */
public void displayAllButtons() {
  if (font3 != null) {
    textFont(font3);
    textSize(10);
  }
  textAlign(CENTER, CENTER);
  
  // Disegna pulsanti pannello 
  if (btn_serial_up != null) btn_serial_up.Draw();
  if (btn_serial_dn != null) btn_serial_dn.Draw();
  if (btn_serial_connect != null) btn_serial_connect.Draw();
  if (btn_serial_disconnect != null) btn_serial_disconnect.Draw();
  if (btn_size != null) btn_size.Draw();
  if (btn_tcp_connect != null) btn_tcp_connect.Draw();
  if (btn_tcp_disconnect != null) btn_tcp_disconnect.Draw();
  if (btn_config != null) btn_config.Draw();
  if (btn_theme != null) btn_theme.Draw();
  
  // Pulsanti principali
  if ((serial_port != null) || useLan) {
    if (btn_a1 != null) btn_a1.Draw();
    if (btn_a2 != null) btn_a2.Draw();
    if (btn_a3 != null) btn_a3.Draw();
    if (btn_a4 != null) btn_a4.Draw();
    if (btn_b1 != null) btn_b1.Draw();
    if (btn_b2 != null) btn_b2.Draw();
    if (btn_b3 != null) btn_b3.Draw();
    if (btn_b4 != null) btn_b4.Draw();
    if (btn_mode != null) btn_mode.Draw();
    if (btn_ch1 != null) btn_ch1.Draw();
    if (btn_ch2 != null) btn_ch2.Draw();
    if (btn_dbm != null) btn_dbm.Draw();
  }
  
  // Assicurati che i font siano resettati alla fine
  resetFontsToDefault();
}

/**
 * Lights one LED per row for each of the values 0, 110, 11 and 111 of swa and swb; other values
 * light none.
 */
public void led_tastiera() {
  fill(0,255,0);
  if (swa == 0) rect(325, 280, 50, 5);
  if (swa == 110) rect(395, 280, 50, 5);
  if (swa == 11) rect(465, 280, 50, 5);
  if (swa == 111) rect(535, 280, 50, 5);
  
  if (swb == 0) rect(325, 324, 50, 5);
  if (swb == 110) rect(395, 324, 50, 5);
  if (swb == 11) rect(465, 324, 50, 5);
  if (swb == 111) rect(535, 324, 50, 5);
}

/**
 * Greys all eight switch LEDs.
 */
public void reset_led() {
  fill(100);
  rect(325, 280, 50, 5);
  rect(395, 280, 50, 5);
  rect(465, 280, 50, 5);
  rect(535, 280, 50, 5);
  rect(325, 324, 50, 5);
  rect(395, 324, 50, 5);
  rect(465, 324, 50, 5);
  rect(535, 324, 50, 5);
}

/**
 * Paints all eight switch LEDs black; setup does this once, before any packet.
 */
public void reset_led_off() {
  fill(0); 
  rect(325, 280, 50, 5);
  rect(395, 280, 50, 5);
  rect(465, 280, 50, 5);
  rect(535, 280, 50, 5);
  rect(325, 324, 50, 5);
  rect(395, 324, 50, 5);
  rect(465, 324, 50, 5);
  rect(535, 324, 50, 5);
}

/**
 * Clears the frame and draws the setup title; ControlP5 draws the text fields and buttons on top.
 */
public void drawConfigScreen() {
  // Pulisci la schermata
  background(0);
  
  // Imposta default
  fill(255);
  resetFontsToDefault();
  textAlign(LEFT);
  textSize(16);
  textFont(font8);
  
  // Titolo
  textSize(20);
  text("IP CONFIGURATION", 200, 40);
  
}

/**
 * Writes five entries in the order ip, netmask, dns, gateway, port; loadNetworkConfig reads them
 * back in that order.
 */
public void saveNetworkConfig() {
  try {
    String[] config = new String[5];
    config[0] = ip;
    config[1] = netmask;
    config[2] = dns;
    config[3] = gateway;
    config[4] = str(port);
    
    saveStrings(networkConfigFile, config);
    println("Network config saved successfully");
  } catch (Exception e) {
    println("Error saving network config: " + e.getMessage());
  }
}

public void loadNetworkConfig() {
  try {
    String[] config = loadStrings(networkConfigFile);
    // Needs at least five entries, otherwise the defaults stay; with more, the first five are
    // taken.
    if (config != null && config.length >= 5) {
      ip = config[0];
      netmask = config[1];
      dns = config[2];
      gateway = config[3];
      port = parseInt(config[4]);
      println("Loaded network config: " + ip + ", " + netmask + ", dns: " + dns + ", gateway: " + gateway + ", port: " + port);
    } else {
      println("Using default network config");
    }
  } catch (Exception e) {
    println("Error loading network config: " + e.getMessage());
  }
}

public void saveBackgroundConfig() {
  try {
    String[] config = new String[1];
    config[0] = str(currentBackgroundIndex);
    
    saveStrings(backgroundConfigFile, config);
    println("Background config saved: " + backgrounds[currentBackgroundIndex]);
  } catch (Exception e) {
    println("Error saving background config: " + e.getMessage());
  }
}

public void loadBackgroundConfig() {
  try {
    String[] config = loadStrings(backgroundConfigFile);
    if (config != null && config.length >= 1) {
      int bgIndex = parseInt(config[0]);
      // An out-of-range index is ignored, which keeps the default 0.
      if (bgIndex >= 0 && bgIndex < backgrounds.length) {
        currentBackgroundIndex = bgIndex;
        println("Loaded background config: " + backgrounds[currentBackgroundIndex]);
      }
    } else {
      println("Using default background");
    }
  } catch (Exception e) {
    println("Error loading background config: " + e.getMessage());
    currentBackgroundIndex = 0; // Usa sfondo default
  }
}

@Override
public void exit() {
  // Saves the window geometry before Processing shuts down.
  saveWindowPosition();
  super.exit();
}

/**
 * Resets to defaults first, then takes as many settings as the file holds: the first two entries
 * are the position, the next two the size, the fifth the size mode. A number that does not parse
 * resets everything to defaults.
 */
public void loadWindowPosition() {
  windowX = 10;
  windowY = 10;
  windowW = BASE_W;
  windowH = BASE_H;
  sizeMode = 0;
  uiScale = 1;
  try {
    String[] lines = loadStrings(configFile);
    if (lines != null && lines.length >= 2) {
      windowX = Integer.parseInt(lines[0]);
      windowY = Integer.parseInt(lines[1]);
    }
    if (lines != null && lines.length >= 4) {
      windowW = Integer.parseInt(lines[2]);
      windowH = Integer.parseInt(lines[3]);
    }
    if (lines != null && lines.length >= 5) {
      sizeMode = Integer.parseInt(lines[4]);
      if (sizeMode < 0 || sizeMode > 2) sizeMode = 0;
    }
    sanitizeWindowSize();
    println("Loaded window config: " + windowX + ", " + windowY + ", " + windowW + "x" + windowH + ", mode=" + sizeMode);
  } catch (Exception e) {
    println("Error loading window config: " + e.getMessage());
    windowX = 10;
    windowY = 10;
    windowW = BASE_W;
    windowH = BASE_H;
    sizeMode = 0;
    uiScale = 1;
  }
}

/**
 * A width outside 500..1400 or a height outside 300..900 falls back to the base value. Example:
 * 650 x 390 gives min(0.892, 0.894) = 0.892.
 */
public void sanitizeWindowSize() {
  if (windowW < 500 || windowW > 1400) windowW = BASE_W;
  if (windowH < 300 || windowH > 900) windowH = BASE_H;
  uiScale = Math.min(windowW / (float)BASE_W, windowH / (float)BASE_H);
  if (uiScale <= 0) uiScale = 1;
}

/**
 * Resizes the surface and places the AWT frame. User resizing is off on both, so width and height
 * change only through this method and enterConfigScreen.
 */
public void applyWindowConfig() {
  try {
    sanitizeWindowSize();
    surface.setSize(windowW, windowH);
    surface.setResizable(false);
    
    Frame f = getFrame();
    if (f != null) {
      f.setResizable(false);
      f.setLocation(windowX, windowY); 
    }
  } catch (Exception e) {
    println("Error applying window config: " + e.getMessage());
  }
}

/**
 * Reads the current frame position and the actual width and height, so the size saved is the size
 * shown; it runs on exit and after each size change.
 */
public void saveWindowPosition() {
  try {
    Frame f = getFrame();
    if (f != null) {
      Point location = f.getLocation();
      windowX = location.x;
      windowY = location.y;
    }
    windowW = width;
    windowH = height;
    sanitizeWindowSize();
    String[] lines = new String[5];
    lines[0] = String.valueOf(windowX);
    lines[1] = String.valueOf(windowY);
    lines[2] = String.valueOf(windowW);
    lines[3] = String.valueOf(windowH);
    lines[4] = String.valueOf(sizeMode);
    saveStrings(configFile, lines);
    println("Window config saved: " + windowX + ", " + windowY + ", " + windowW + "x" + windowH + ", mode=" + sizeMode);
  } catch (Exception e) {
    println("Error saving window config: " + e.getMessage());
  }
}

/**
 * Steps through 729x436, 650x390 and 550x330, wrapping back to the first, then applies the size,
 * saves it and repaints. It does nothing while the setup screen, which runs at base size, is
 * shown.
 */
public void handleSize() {
  if (showConfig) return;
  sizeMode++;
  if (sizeMode > 2) sizeMode = 0;
  if (sizeMode == 0) {
    windowW = BASE_W;
    windowH = BASE_H;
  } else if (sizeMode == 1) {
    windowW = 650;
    windowH = 390;
  } else {
    windowW = 550;
    windowH = 330;
  }
  applyWindowConfig();
  saveWindowPosition();
  returnToMainScreen();
  println("Window scaled: " + windowW + " x " + windowH + " scale=" + uiScale);
}

public void enterConfigScreen() {
  // The setup screen runs at base size and scale 1, since the ControlP5 controls are placed in
  // base pixels and are not scaled.
  surface.setSize(BASE_W, BASE_H);
  surface.setResizable(false);
  uiScale = 1;
  showConfig = true;
  if (cp5 != null) cp5.show();
}

public void leaveConfigScreen() {
  showConfig = false;
  // Restores the size stored in windowConfig.txt rather than the values held in memory.
  loadWindowPosition();
  applyWindowConfig();
  if (cp5 != null) cp5.hide();
}

/**
 * The native object is a SmoothCanvas only with the JAVA2D renderer chosen in settings; any other
 * case throws and returns null, which the callers check.
 */
public Frame getFrame() {
  try {
    return ((PSurfaceAWT.SmoothCanvas)surface.getNative()).getFrame();
  } catch (Exception e) {
    println("Error getting frame: " + e.getMessage());
    return null;
  }
}

public void loadButtonLabels() {
  try {
    String[] labels = loadStrings(labelFile);
    // Uses the file only when it has at least eight entries; otherwise each button gets "Label n".
    if (labels != null && labels.length >= buttonLabels.length) {
      for (int i = 0; i < buttonLabels.length; i++) {
        buttonLabels[i] = labels[i];
      }
      println("Loaded button labels");
    } else {
      for (int i = 0; i < buttonLabels.length; i++) {
        buttonLabels[i] = "Label " + (i + 1);
      }
      println("Using default button labels");
    }
  } catch (Exception e) {
    println("Error loading button labels: " + e.getMessage());
    for (int i = 0; i < buttonLabels.length; i++) {
      buttonLabels[i] = "Label " + (i + 1);
    }
  }
}

public void saveButtonLabels() {
  try {
    saveStrings(labelFile, buttonLabels);
    println("Button labels saved");
  } catch (Exception e) {
    println("Error saving button labels: " + e.getMessage());
  }
}

/**
 * Maps the right-clicked keypad button to its label index, asks for a new label in a dialog, keeps
 * at most nine characters and saves. Cancel or empty input changes nothing. The buttons respond
 * even when the keypad is not drawn, since hit testing needs no drawing.
 */
public void checkLabelAssignment() {
  if (btn_a1.MouseIsOver()) {
    labelIndex = 0;
  }
  else if (btn_a2.MouseIsOver()) {
    labelIndex = 1;
  }
  else if (btn_a3.MouseIsOver()) {
    labelIndex = 2;
  }
  else if (btn_a4.MouseIsOver()) {
    labelIndex = 3;
  }
  else if (btn_b1.MouseIsOver()) {
    labelIndex = 4;
  }
  else if (btn_b2.MouseIsOver()) {
    labelIndex = 5;
  }
  else if (btn_b3.MouseIsOver()) {
    labelIndex = 6;
  }
  else if (btn_b4.MouseIsOver()) {
    labelIndex = 7;
  }
  else {
    labelIndex = -1;
  }
  
  if (labelIndex != -1) {
    try {
      String newLabel = JOptionPane.showInputDialog("Inserisci una nuova etichetta per il pulsante " + (labelIndex + 1) + ":");
      if (newLabel != null && !newLabel.isEmpty()) {
        // Limita la lunghezza a 9 caratteri
        if (newLabel.length() > 9) {
          newLabel = newLabel.substring(0, 9);
        }
        buttonLabels[labelIndex] = newLabel;
        saveButtonLabels();
        // Ricrea i pulsanti con le nuove etichette
        crea_tastiera();
        displayAllButtons();
      }
    } catch (Exception e) {
      println("Error in label assignment: " + e.getMessage());
    }
  }
}

/**
 * size has to be called in settings when the sketch runs as a Java class; getFrame's cast relies
 * on the JAVA2D renderer.
 */
public void settings() { size(BASE_W, BASE_H, JAVA2D); }

/**
 * @param passedArgs passed arguments
 */
public static void main(String[] passedArgs) {
    // PApplet.main finds the sketch class by this name, so it must match the class name; any
    // passed arguments are appended after it.
    String[] appletArgs = new String[] { "METROPWR_SW_103_RESIZE" };
    if (passedArgs != null) {
      PApplet.main(concat(appletArgs, passedArgs));
    } else {
      PApplet.main(appletArgs);
    }
}
}
