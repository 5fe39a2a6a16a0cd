/*
 * Paints a Processing window that receives twelve numeric fields from a device over a serial port
 * or a TCP socket and shows them as text, bar graphs and indicator lights over a chosen background
 * image. Bytes from serialEvent or receiveDataFromTcp go through processReceivedByte, which fills
 * volts; when a complete packet closes, it copies the packet to volts_shown and sets got_volts,
 * and draw then passes each field to voltage. Mouse clicks pick a port, open or close links, send
 * command letters, cycle display modes and themes, and open a ControlP5 setup screen. Window
 * position, network settings, background, port and button labels persist in text files read during
 * setup.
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
 * All state lives in fields shared by setup, draw, the mouse handlers and the serial callback. The
 * main screen is never cleared as a whole each frame, so each routine paints over its own
 * rectangles on top of what earlier frames left.
 */
public class METROPWR_SW_102_FONT extends PApplet {

//GUI

Serial serial_port = null;

//btn
Button btn_serial_up, btn_serial_dn, btn_serial_connect, btn_serial_disconnect,btn_tcp_disconnect,btn_a1, btn_a2, btn_a3, btn_a4, btn_b1, btn_b2, btn_b3, btn_b4, btn_mode, btn_dbm, btn_ch1, btn_ch2, btn_theme,btn_tcp_connect,btn_config;

// FINESTRA
Dimension screenSize;
/**
 * Saved top-left corner of the window. 10,10 is used when windowPosition.txt is missing or
 * unreadable, and setup clamps it so the 729x436 window stays on screen.
 */
int windowX = 10;
int windowY = 10;
/**
 * Each of these three files is read and written with Processing's loadStrings and saveStrings, one
 * value per line.
 */
String configFile = "windowPosition.txt";
String networkConfigFile = "networkConfig.txt";
String backgroundConfigFile = "backgroundConfig.txt";

// STATO SERIALI
String serial_list = "No ports available";  // Evita IndexOutOfBounds iniziale
/**
 * Position of serial_list within port_list; the arrow buttons keep it between 0 and
 * num_serial_ports - 1.
 */
int serial_list_index = 0;
/**
 * Stays 0 when no port was found or the port scan threw, and then the arrows and serial ON do
 * nothing.
 */
int num_serial_ports = 0;

/**
 * Filled by initializeFonts; if any load throws, all eight become the same 12-point Arial font.
 */
PFont font1, font2, font3, font4, font5, font6, font7, font8;

// IMMAGINE E SFONDI
PImage img;
/**
 * THEME steps through these in order and wraps back to the first; the chosen index is stored in
 * backgroundConfigFile.
 */
String[] backgrounds = {"frontale.png", "frontale_1.png", "frontale_2.png", "frontale_3.png", "frontale_4.png", 
                       "frontale_5.png", "frontale_6.png", "frontale_7.png", "frontale_8.png", "frontale_9.png", 
                       "frontale_10.png"};
int currentBackgroundIndex = 0;

// VARIABILI DATI
float swr, dir, ref, avg, frequency, r, z, x, swa, swb, volt, ch, pep, coef, dbm; //letture
/**
 * Last character taken from the serial port by serialEvent.
 */
char rx_byte;
String[] volts = {"", "", "", "", "", "", "", "", "", "", "", ""};
// The last complete packet, copied when its 'V' arrives, so the bytes that follow on the serial
// thread do not change what draw() shows.
volatile String[] volts_shown = volts.clone();
/**
 * Slot that incoming digits are appended to; set by the last selector letter and kept across
 * packets until another letter arrives.
 */
int volts_index = 0;
/**
 * Set by the parser when volts_shown holds a new complete packet and cleared by draw as it paints
 * it, so each packet is painted once.
 */
boolean got_volts = false;

// STATI
boolean stato;
/**
 * When true, draw polls the TCP reader each frame and sendCommand writes to the socket instead of
 * the serial port.
 */
boolean useLan = false; // Flag to toggle Serial or TCP
//config
boolean showConfig = false;

/**
 * time and wait drive the LNK blink in check_rete; sstepx is the full-scale value of the last bar
 * drawn, and i is the counter of the bar loops in voltage.
 */
int time, sstepx, i;
int wait = 100;
/**
 * 0 means LNK is drawn green on the next toggle, 1 means grey.
 */
int ledState = 0;
/**
 * 1 shows field B as forward PEP at the top left in white; 2 shows field N there in yellow. MODE
 * toggles between them.
 */
int case_mode = 1;
/**
 * Selects the right-hand big readout: 1 the SWR field, 2 the dBm value computed from field B, 3
 * the reflected power. dBm/REF cycles 1, 2, 3.
 */
int case_dbm = 1;
int num_ports;

// Default port list
String[] port_list = {"No ports available"};
String detected_port = "";

// Load usb file
String[] usbFileLines = {"COM10"};

/**
 * Open between a successful reconnectTcp and TCP OFF; reader and writer wrap its input and output
 * streams.
 */
Socket socket;
BufferedReader reader;
PrintWriter writer;
String tcpAddress = "192.168.0.124"; // Default config SW
int tcpPort = 7122; // Default port

// Default network configuration
String ip = "192.168.0.124"; // Default IP address
String netmask = "255.255.255.0"; // Default NETMASK
String dns = "8.8.8.8"; // Default DNS
String gateway = "192.168.0.1"; // Default NW gateway
int port = 7122; // Default port
/**
 * Holds the setup screen's text fields and buttons; draw hides it whenever showConfig is false.
 */
ControlP5 cp5;

// Etichette personalizzate dei pulsanti della tastiera
String[] buttonLabels = new String[8];
/**
 * Keyboard button chosen by a right click, 0 to 7, or -1 when the click hit none of them.
 */
int labelIndex = -1;
String labelFile = "label.txt";

/**
 * Order matters here: fonts load before anything draws text, saved settings load before they are
 * clamped and used, and labels load before crea_tastiera builds the keyboard from them.
 */
public void setup() {
  time = millis();

  // Inizializza i font in modo sicuro
  initializeFonts();
  
  // Ottieni le dimensioni dello schermo
  screenSize = Toolkit.getDefaultToolkit().getScreenSize();
  
  // Carica posizione finestra e configurazioni
  loadWindowPosition();
  loadNetworkConfig();
  loadBackgroundConfig();
  loadButtonLabels();
  
  // Limita la posizione ai bordi dello schermo
  windowX = constrain(windowX, 0, screenSize.width - width);
  // As with X, a saved Y of 1100 on a 1080-pixel-high screen becomes 1080 - 436 = 644.
  windowY = constrain(windowY, 0, screenSize.height - height);
  
  // Imposta la posizione della finestra
  try {
    // getFrame returns null when it cannot reach the AWT frame; the resulting exception lands in
    // this catch and the window keeps its default place.
    getFrame().setLocation(windowX, windowY);
  } catch (Exception e) {
    println("Could not set window position: " + e.getMessage());
  }
  
  // Carica l'immagine di sfondo con gestione errori
  try {
    // Processing's loadImage returns null instead of throwing for a missing file, and then nothing
    // is drawn here.
    img = loadImage(backgrounds[currentBackgroundIndex]);
    if (img != null) {
      image(img, 0, 0);
    }
  } catch (Exception e) {
    println("Could not load background image: " + e.getMessage());
    background(50); // Sfondo di fallback
  }

  // Red marks the link light as off. draw paints the same rectangle green while a link is active,
  // and the OFF handlers paint it red again.
  fill(255, 0, 0);
  rect(667, 60, 26, 6);
  // draw runs up to 500 times a second, so TCP polling and the LNK timer are checked that often.
  frameRate(500);

  crea_tasti();
  crea_tastiera();
  led_tastiera();
  reset_led_off();
  set_com_port();
  displayAllButtons();

  fill(0, 0, 0);
  // Black panel behind the readings; draw later clears sub-areas of it packet by packet.
  rect(46, 43, 570, 325, 9);

  VersionSw();
  
  // Inizializza le porte seriali
  initializeSerialPorts();

  // Inizializzazione segura di ControlP5
  initializeControlP5();
}

/**
 * A single failing file replaces every font with the 12-point fallback, including fonts that had
 * already loaded.
 */
public void initializeFonts() {
  try {
    font1 = loadFont("Gas-35.vlw");
    font3 = loadFont("ArialUnicodeMS-10.vlw");
    font4 = loadFont("ArialUnicodeMS-12.vlw");
    font2 = loadFont("ArialMT-18.vlw");
    font5 = loadFont("Segment14-30.vlw");
    font6 = loadFont("ArialMT-54.vlw");
    font7 = loadFont("SourceCodePro-Regular-14.vlw");
    // Built from the outline file at 128 points, so the later textFont(font8, 50) calls scale it
    // down.
    font8 = createFont("RoundControl-Regular.otf", 128);
  } catch (Exception e) {
    println("Error loading fonts: " + e.getMessage());
    // Font di fallback
    font1 = font2 = font3 = font4 = font5 = font6 = font7 = font8 = createFont("Arial", 12);
  }
}



/**
 * ControlP5 calls the sketch methods saveConfig and back when the buttons with those names are
 * pressed. Each text field starts from the current value of the setting it edits.
 */
public void initializeControlP5() {
  try {
    cp5 = new ControlP5(this);
    
    // Crea un font più piccolo per le label
    PFont smallerFont = createFont("Arial", 15, true); 

    // Campi di input con testo piccolo
    cp5.addTextfield("ip")
      .setPosition(200, 60)
      .setSize(200, 30)
      .setFont(smallerFont)
      .setText(ip)
      .setAutoClear(false);

    cp5.addTextfield("netmask")
      .setPosition(200, 110)
      .setSize(200, 30)
      .setFont(smallerFont)
      .setText(netmask)
      .setAutoClear(false);

    cp5.addTextfield("dns")
      .setPosition(200, 160)
      .setSize(200, 30)
      .setFont(smallerFont)
      .setText(dns)
      .setAutoClear(false);

    cp5.addTextfield("gateway")
      .setPosition(200, 210)
      .setSize(200, 30)
      .setFont(smallerFont)
      .setText(gateway)
      .setAutoClear(false);

    cp5.addTextfield("port")
      .setPosition(200, 260)
      .setSize(200, 30)
      .setFont(smallerFont)
      .setText(str(port))
      .setAutoClear(false);

    // Pulsanti con testo più piccolo
    cp5.addButton("saveConfig")
      .setLabel("SAVE")
      .setFont(smallerFont)
      .setPosition(200, 330)
      .setSize(90, 30);

    cp5.addButton("back")
      .setLabel("BACK")
      .setFont(smallerFont)
      .setPosition(310, 330)
      .setSize(90, 30);
      
  } catch (Exception e) {
    println("Error initializing ControlP5: " + e.getMessage());
  }
}

/**
 * port_list ends up with at least one entry in every path, using a placeholder when there are no
 * ports or the scan throws. num_serial_ports stays 0 in those cases, so the port buttons do
 * nothing.
 */
public void initializeSerialPorts() {
  try {
    // Inizializza correttamente la lista delle porte
    String[] availablePorts = Serial.list();
    num_ports = availablePorts.length;
    
    // Gestione a prova di errore della lista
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
        serial_list = port_list[0];
        if (num_ports > 1) {
          // The port saved in usbb.txt is used only with two or more ports; with one, that port is
          // taken. serial_list_index follows the restored port, so the arrows and THEME start from
          // it.
          Load("usbb.txt", usbFileLines);
          // indexOf gives -1 when the saved name is not among the current ports, and max turns
          // that into 0. For example, ports COM3 and COM10 with COM10 saved give index 1.
          serial_list_index = max(0, Arrays.asList(port_list).indexOf(serial_list));
        }
      }
    }
  } catch (Exception e) {
    println("Error initializing serial ports: " + e.getMessage());
    // Fallback a valori predefiniti sicuri
    port_list = new String[1];
    port_list[0] = "Error loading ports";
    serial_list = "Error loading ports";
    num_serial_ports = 0;
  }
}

// Metodo per resettare i font ai valori predefiniti
public void resetFontsToDefault() {
  // Resetta a font3 che è il font principale dell'interfaccia
  if (font3 != null) {
    // Leaves text in 10-point font3, left-aligned. It is called before text that follows drawing
    // code which changed font, size or alignment.
    textFont(font3);
    textSize(10);
  }
  textAlign(LEFT);
}



/**
 * Prints the version string at the bottom right in grey 12-point font3.
 */
public void VersionSw() {
  // Resetta i font prima di usare text()
  resetFontsToDefault();
   textSize(12);
  fill(180, 180, 180);
  text("SW 1.0.2", 635, 415);
}

/**
 * Reads all five fields, saves them, then reconnects; reconnectTcp does nothing unless TCP mode is
 * on. Processing's parseInt gives 0 for a port field that is not a number.
 */
public void saveConfig() {
  try {
    ip = cp5.get(Textfield.class, "ip").getText();
    netmask = cp5.get(Textfield.class, "netmask").getText();
    dns = cp5.get(Textfield.class, "dns").getText();
    gateway = cp5.get(Textfield.class, "gateway").getText();
    port = PApplet.parseInt(cp5.get(Textfield.class, "port").getText());

    saveNetworkConfig();
    showConfig = false;
    // Runs before the screen is rebuilt, so a connect that gets no answer holds the window for up
    // to 3 s.
    reconnectTcp();
    cp5.hide();
    
    // Resetta i font prima di tornare alla schermata principale
    resetFontsToDefault();
    returnToMainScreen();
  } catch (Exception e) {
    println("Error saving config: " + e.getMessage());
  }
}

/**
 * Leaves the setup screen without reading the fields, so unsaved edits stay only in the text
 * fields and are not applied.
 */
public void back() {
    showConfig = false;
    resetFontsToDefault();
    returnToMainScreen();

    fill(0, 0, 0);
    rect(46, 43, 570, 325, 9);
    displayAllButtons();
    VersionSw();

    if (cp5 != null) {
        cp5.hide();
    }
}

/**
 * Rebuilds the main screen after the setup screen has cleared the canvas: background image, then
 * every button on top.
 */
public void returnToMainScreen() {
 // Cancella e ridisegna lo sfondo
  fill(0, 0, 0);
  // Covers the whole canvas before the background is redrawn.
  rect(0, 0, width, height);
  
  try {
    // Prova a caricare l'immagine specificata
    img = loadImage(backgrounds[currentBackgroundIndex]);
    if (img != null) {
      // Se l'immagine è stata caricata correttamente, disegnala
      image(img, 0, 0);
    }
  } catch (Exception e) {
    // Gestione errori in caso di fallimenti nel caricamento dell'immagine
    background(50); // Sfondo di fallback (solido grigio)
  }

  // Reimposta il colore di riempimento
  fill(0, 0, 0);
  
  // Ripristina i font e colori predefiniti
  resetFontsToDefault();
  displayAllButtons();
}

/**
 * Base-10 logarithm by change of base, e.g. log10(100) = 2. The only caller passes values above
 * 0.2.
 */
public float log10(float y) {
  return log(y) / log(10);
}

/**
 * Writes fileData when it has lines, then reads the file back and returns it. If reading back
 * yields null or anything throws, the input array is returned instead.
 */
public String[] Save(String filename, String[] fileData) {
  try {
    // Controlla che fileData sia valido
    if (fileData != null && fileData.length > 0) {
      saveStrings(filename, fileData);
      println("Saved to " + filename);
    }
    
    // Carica e restituisci il risultato
    String[] loaded = loadStrings(filename);
    delay(50);
    return (loaded != null) ? loaded : fileData;
  } catch (Exception e) {
    println("Error saving file " + filename + ": " + e.getMessage());
    return fileData; // Restituisce i dati originali in caso di errore
  }
}

/**
 * Sets serial_list from the file's first line; fileData is not filled. A missing or empty file
 * falls back to the first listed port. It returns the lines read, and returns fileData only when
 * an exception occurs.
 */
public String[] Load(String filename, String[] fileData) {
  try {
    String[] loaded = loadStrings(filename);
    
    // Gestisce il caso in cui il file non esiste o è vuoto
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
    
    // Usa un valore predefinito sicuro
    if (port_list != null && port_list.length > 0) {
      serial_list = port_list[0];
    }
    
    return fileData; // Restituisce i dati originali
  }
}


/**
 * Each frame either shows the setup screen or repaints the port box on the main screen. While a
 * serial port is open or TCP mode is on, it also paints any new packet and the static overlay
 * lines.
 */
public void draw() {
  if (showConfig) {
    if (cp5 != null) cp5.show();
      drawConfigScreen();
    } else {
      if (cp5 != null) cp5.hide();
      
      // IMPORTANTE: Assicuriamoci che i font siano quelli corretti
      resetFontsToDefault();
      
      set_com_port();

      if (serial_port != null || useLan) {
        if (useLan) {
          // TCP data is pulled here in the drawing loop, while serial data arrives through
          // serialEvent.
          receiveDataFromTcp();
        }

        if (got_volts) {
          got_volts = false;
          // Reads the copy made when 'V' arrived; this local name shadows the working buffer.
          String[] volts = volts_shown; // the last complete packet
          
          // Cancella le aree degli indicatori
          fill(50);
          // These grey and black rectangles erase the previous packet's numbers, text and bar
          // remnants before the new values are drawn.
          rect(47, 44, 569, 70, 9);
          rect(47, 272, 130, 94, 9);
          rect(465, 203, 150, 30, 5);

          fill(0);
          rect(50, 220, 295, 40, 9);
          rect(287, 280, 30, 80, 9);
          rect(400, 245, 100, 30, 9);

          // Disegna i valori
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

          // Channels 8 and 9 greyed all keyboard lights through reset_led; this relights the ones
          // that match swa and swb.
          led_tastiera();
          // Called only when a packet is painted, so LNK blinks only while packets keep arriving.
          check_rete();

          // IMPORTANTE: Imposta esplicitamente il font3 per il testo fisso
          if (font3 != null) textFont(font3);
          textSize(12);
          
          fill(255, 255, 255);
          text("SWITCH A/B", 420, 270);
          text("SWA", 290, 305);
          text("SWB", 290, 350);
          text("PARAMTR", 65, 290);

          // ACT is green only in frames that painted a new packet and grey in the others.
          fill(0, 255, 0);
          rect(585, 95, 20, 7); // ACT

          fill(100, 100, 100);
          rect(585, 70, 20, 7); // FLT

          rect(144, 280, 15, 5);
          rect(595, 210, 15, 5);
        } else {
          fill(100);
          rect(585, 95, 20, 7); // ACT
        }

        // Static overlay lines are repainted every frame while a link is active.
        fill(255, 0, 0);
        rect(64, 214, 200, 3);
        rect(282, 125, 118, 2);

        fill(100, 190, 255);
        rect(64, 125, 219, 2);

        fill(200);
        rect(64, 170, 335, 2);
        fill(100);
        rect(240, 256, 140, 3); //FREQ

        fill(0, 255, 0);
        // Link light is drawn green every frame while a serial port is open or TCP mode is on.
        rect(667, 60, 26, 6);
      }
    }
}

/**
 * Toggles LNK when at least wait (100 ms) has passed since the last toggle, so at most ten toggles
 * a second.
 */
public void check_rete() {
  if (millis() - time >= wait) {
    time = millis();
    
    if (ledState == 0) {
      fill(0, 255, 0);
      rect(555, 95, 20, 7); //LNK
      ledState = 1;
    } else {
      ledState = 0;
      fill(100);
      rect(555, 95, 20, 7); //LNK
    }
  }
}

/**
 * Parses one field by channel number 1 to 12, stores it in the matching reading and draws its
 * text, bar or lights. Unparsable text falls back to a per-channel default: 50 for channels 2 to
 * 4, 13 for the voltage and 0 for the rest. The fixed labels at the end are redrawn on every call,
 * so twelve times per packet.
 */
public void voltage(int channel, String volts) {
  String txt = "";
  
  // Assicuriamoci di usare il font corretto per i numeri
  if (font3 != null) textFont(font3, 18);
  
  // Frequency text is drawn only when pep is above 2. Otherwise dashes are drawn.
  if (channel == 1) { // Frequenza
    fill(255, 255, 255);
    if (font2 != null) textFont(font2, 24);
    if (pep > 2.0) {
      text(volts, 250, 250);
    } else {
      text("---.---", 250, 250);
    }
  }
  else if (channel == 2) { // Potenza
    fill(255, 255, 255);
    try {
      // Float.valueOf throws for an empty or malformed field such as 1.2.3, and dir then becomes
      // 50.
      dir = Float.valueOf(volts);
    } catch (Exception e) {
      dir = 50;
    }
    pep = dir;
    
    if (dir > 0.2) {
      // Watts to dBm is 10*log10(P) + 30, so 100 W gives 10*2 + 30 = 50.0. Powers of 0.2 W or less
      // show 0.0.
      dbm = (10 * log10(dir / 1.0F) + 30);
    } else {
      dbm = 0.0F;
    }
    String dbmText = nf(dbm, 0, 1);

    if (case_mode == 1) {
      txt = volts + " w";
      if (font8 != null) textFont(font8, 50);
      fill(255);
      text(txt, 80, 105);
    }   
    if (case_dbm == 2 ) { 
      fill(255, 255, 0); // dbm
      if (font8 != null) textFont(font8, 50);
      text(dbmText, 400, 105);
    }
  }
  else if (channel == 3) { // sWR
    fill(255, 255, 255);
    txt = volts;
    try {
      swr = Float.valueOf(volts);
    } catch (Exception e) {
      swr = 50;
    }
    
    // Reflection coefficient from the unclamped SWR: SWR 2 gives (2-1)/(2+1) = 0.333. Channel 12
    // squares it to get reflected power.
    coef = (swr - 1.0F) / (swr + 1.0F);
    ref = abs(avg * coef);

    // Clamps SWR to 0..10 before it is used for the light and the bar.
    if (swr > 10.0) swr = 10.0F;
    if (swr < 0.0) swr = 0.0F;

    // SWR light is green from 1 to 2, yellow above 2 up to 3.5 and red above 3.5; it is grey when
    // pep is 1 or less. An SWR below 1 with pep above 1 leaves the light as it was.
    if (pep > 1) {
      if (swr >= 1.0 && swr <= 2.0) {
        fill(0, 255, 0);
        rect(555, 70, 20, 7); //SWR
      } else if (swr > 2.0F && swr <= 3.5F) {
        fill(255, 255, 0);
        rect(555, 70, 20, 7); //SWR
      } else if (swr > 3.5F && swr <= 100.0) {
        fill(255, 0, 0);
        rect(555, 70, 20, 7); //SWR
      }
    } else {
      fill(100);
      rect(555, 70, 20, 7); //SWR
    }

    // Any clamped SWR sets sstepx to 10, so the bar spans SWR 1 to 10.
    if (swr >= 0 && swr <= 10) {
      sstepx = 10;
    }
    
    // Maps SWR 1..10 onto x 59..265. SWR 2 gives 59 + 206/9 ≈ 81.9, so segments are drawn at i =
    // 60, 62 ... 80, eleven in all; an SWR below 1 maps under 59 and draws none.
    swr = map(swr, 1.0F, sstepx, 59, 265);
    rectMode(CORNERS);
    for (i = 60; i < swr; i += 2) {
      if (i < 280) {
        fill(255, 255, 0);
        rect(i + 3, 200, i + 5, 210);
      } else {
        fill(255, 0, 0);
        rect(i + 3, 190, i + 5, 210);
      }
    }

    fill(50);
    // In CORNERS mode this grey rectangle runs from x 265 back to just past the last segment,
    // erasing segments left by a higher earlier reading.
    rect(265, 200, swr + 3, 210);
    rectMode(CORNER);
    fill(255, 255, 0);
    if (font8 != null) textFont(font8, 50);
      // The SWR text takes the right-hand readout only in readout mode 1.
      if (case_dbm == 1) {
        text(txt, 400, 105);  }
  }
  else if (channel == 4) { // PEP
    fill(255, 255, 255);
    try {
      dir = Float.valueOf(volts);
    } catch (Exception e) {
      dir = 50;
    }

    // Imposta sstepx in base al valore di dir
    if (dir >= 0 && dir <= 110) { 
      sstepx = 110;
    } else if (dir >= 0 && dir <= 210) { 
      sstepx = 210;
    } else if (dir >= 0 && dir <= 620) { 
      sstepx = 620;
    } else if (dir >= 0 && dir <= 1200) { 
      sstepx = 1200;
    } else if (dir >= 0 && dir <= 2300) { 
      sstepx = 2300;
    } else if (dir >= 0 && dir <= 6000) { 
      sstepx = 6000;
    }

    // Maps 0..full scale onto x 59..400. On the 210 scale, 150 W gives 59 + 150/210*341 ≈ 302.6;
    // segments below x 280 are blue and the rest red.
    dir = map(dir, 0, sstepx, 59, 400);
    rectMode(CORNERS);
    for (i = 60; i < dir; i += 2) {
      if (i < 280) {
        fill(0, 120, 255);
        rect(i + 3, 130, i + 5, 150);
      } else {
        fill(255, 0, 0);
        rect(i + 3, 130, i + 5, 150);
      }
    }
    fill(50);
    // Grey fill from x 402 back to the bar end erases segments from a higher earlier reading.
    rect(402, 130, dir + 3, 150);
    rectMode(CORNER);
  }
  else if (channel == 5) { // R
    try {
      // R, Z and X fall back to 0 and are printed as floats on three rows below the PARAMTR
      // heading.
      r = Float.valueOf(volts);
    } catch (Exception e) {
      r = 0;
    }
    fill(255);
    if (font2 != null) textFont(font2);
    text(r, 80, 315);
  }
  else if (channel == 6) { // Z
    try {
      z = Float.valueOf(volts);
    } catch (Exception e) {
      z = 0;
    }
    fill(255);
    if (font2 != null) textFont(font2);
    text(z, 80, 335);
  }
  else if (channel == 7) { // X
    try {
      x = Float.valueOf(volts);
    } catch (Exception e) {
      x = 0;
    }
    fill(255);
    if (font2 != null) textFont(font2);
    text(x, 80, 355);
  }
  else if (channel == 8) { // SWA
    // Switch fields only repaint lights: reset_led greys all eight here, and draw relights the
    // matching ones through led_tastiera after all channels are done.
    try {
      swa = Float.valueOf(volts);
    } catch (Exception e) {
      swa = 0;
    }
    reset_led();
  }
  else if (channel == 9) { // SWB
    try {
      swb = Float.valueOf(volts);
    } catch (Exception e) {
      swb = 0;
    }
    reset_led();
  }
  else if (channel == 10) { // Voltaggio
    try {
      // The voltage falls back to 13 when the field does not parse, and is printed with a V
      // suffix.
      volt = Float.valueOf(volts);
    } catch (Exception e) {
      volt = 13.0F;  }
    fill(255);
    if (font2 != null) textFont(font2);
    text(volt + "V", 525, 225);
  }
  else if (channel == 11) { // CH
    try {
      ch = Float.valueOf(volts);
    } catch (Exception e) {
      ch = 0;
    }
    
    if (font2 != null) textFont(font2);
    // Only the values 1 and 10 change the channel lights and label; any other value leaves the
    // previous ones on screen.
    if (ch == 1) { 
      fill(0, 255, 0);
      rect(507, 122, 20, 5); // LED CH1
      fill(120);
      rect(567, 122, 20, 5);
      fill(255);
      text("CH1", 475, 225);
    } else if (ch == 10) { 
      fill(120);
      rect(507, 122, 20, 5);
      fill(0, 255, 0);
      rect(567, 122, 20, 5); // LED CH2
      fill(255);
      text("CH2", 475, 225);
    }
  }
  else if (channel == 12) { // AVG / REF
    try {
      avg = Float.valueOf(volts);
    } catch (Exception e) {
      avg = 0;
    }
    // Reflected power is coef² × avg. SWR 2 and avg 90 give 0.111 × 90 = 10, shown as 10.00 w in
    // readout mode 3.
    ref = coef * coef * avg;
    String refText = nf(ref, 0, 2);
    if (case_dbm == 3) {
    if (font8 != null) textFont(font8, 50);
    fill(255, 255, 0);
    text(refText + " w", 340, 105);}
    
    if (case_mode == 2) {
    txt = volts + " w";
    if (font8 != null) textFont(font8, 50);
    fill(255, 255, 0);
    text(txt, 80, 105);
    }
    
    // Same full-scale ladder as the PEP bar, chosen from the average reading.
    if (avg >= 0 && avg <= 110) { 
      sstepx = 110;
    } else if (avg >= 0 && avg <= 210) { 
      sstepx = 210;
    } else if (avg >= 0 && avg <= 620) { 
      sstepx = 620;
    } else if (avg >= 0 && avg <= 1200) { 
      sstepx = 1200;
    } else if (avg >= 0 && avg <= 2300) { 
      sstepx = 2300;
    } else if (avg >= 0 && avg <= 6000) { 
      sstepx = 6000;
    }

    // From here on, avg holds the bar end in pixels rather than the reading.
    avg = map(avg, 0, sstepx, 59, 400);
    rectMode(CORNERS);
    for (i = 60; i < avg; i += 2) {
      if (i < 280) {
        fill(255, 255, 255);
        rect(i + 3, 155, i + 5, 165);
      } else {
        fill(255, 0, 0);
        rect(i + 3, 155, i + 5, 165);
      }
    }
    fill(50);
    rect(402, 155, avg + 3, 165);
    rectMode(CORNER);
    
    // The reflected bar uses the full scale chosen for the average, so the two bars share one
    // scale.
    ref = map(ref, 0, sstepx, 59, 400);
    rectMode(CORNERS);
    for (i = 60; i < ref; i += 2) {
      if (i < 280) {
        fill(255);
        rect(i + 3, 175, i + 5, 195);
      } else {
        fill(255, 255, 0);  // giallo
        rect(i + 3, 175, i + 5, 195);
      }
    }
    fill(50);
    rect(402, 175, ref + 3, 195);
    rectMode(CORNER);
  }

  // Ripristina il font bianco per le etichette
  fill(255, 255, 255);
  
  // Usa esplicitamente font7 per le etichette
  if (font7 != null) textFont(font7);
  
  // The top-left header follows case_mode: white FWD PEP or yellow FWD AVG.
  if (case_mode == 1) {fill(255, 255, 255); text("FWD PEP ", 180, 60);
  } else {fill(255, 255, 0); text("FWD AVG ", 180, 60);}
  text("kHz", 320, 250); //FREQ
  fill(200);
  text("PEP", 407, 145);
  text("AVG", 407, 164);
  text("REF", 407, 190);
  fill(250, 255, 0);
  // The right-hand header names the readout selected by case_dbm.
  if (case_dbm == 1) { text("SWR", 470, 60); } 
  else if (case_dbm == 2) { text("dBm", 470, 60); } 
  else if (case_dbm == 3) { text("REF", 470, 60); }
  text("SWR", 270, 213); //SWR
  fill(255);  
  text("R", 63, 313);
  text("Z", 63, 333);
  text("X", 63, 354);  
  // Etichette LED con font più piccolo
  textSize(10);
  text("LNK", 558,90);
  text("SWR", 558, 65);
  text("ACT", 588, 90);
  text("FLT", 588, 64);
}

// === SERIAL ===
public void serialEvent(Serial p) {
  // Called by the serial library once a newline has been buffered, as set by bufferUntil when the
  // port opens. The loop then drains every byte available, not just one line.
  try {
    while (p.available() > 0) {
      rx_byte = p.readChar();
      processReceivedByte(rx_byte);
    }
  } catch (Exception e) {
    println("Error in serialEvent: " + e.getMessage());
  }
}

// === PARSING DATI ===
// Una lettera seleziona il campo, cifre e '.' ne compongono il valore, 'V' chiude il pacchetto
public void processReceivedByte(char rx_byte) {
  // Example: A14070.0B100C2D150 ... N90V fills slots 0 to 11 and, with every slot non-empty,
  // publishes them. Characters outside the selector letters, digits, '.' and 'V' are ignored, so a
  // '-' is dropped and values carry no sign. A selector letter clears its slot, so a repeated
  // field keeps only its last value.
  if (rx_byte == 'A') {
    volts_index = 0;
    volts[volts_index] = "";
  } else if (rx_byte == 'B') {
    volts_index = 1;
    volts[volts_index] = "";
  } else if (rx_byte == 'C') {
    volts_index = 2;
    volts[volts_index] = "";
  } else if (rx_byte == 'D') {
    volts_index = 3;
    volts[volts_index] = "";
  } else if (rx_byte == 'E') {
    volts_index = 4;
    volts[volts_index] = "";
  } else if (rx_byte == 'F') {
    volts_index = 5;
    volts[volts_index] = "";
  } else if (rx_byte == 'G') {
    volts_index = 6;
    volts[volts_index] = "";
  } else if (rx_byte == 'H') {
    volts_index = 7;
    volts[volts_index] = "";
  } else if (rx_byte == 'I') {
    volts_index = 8;
    volts[volts_index] = "";
  } else if (rx_byte == 'L') {
    volts_index = 9;
    volts[volts_index] = "";
  } else if (rx_byte == 'M') {
    volts_index = 10;
    volts[volts_index] = "";
  } else if (rx_byte == 'N') {
    volts_index = 11;
    volts[volts_index] = "";
  }

  // Digits and points accumulate in the current slot with no length limit until the next selector
  // letter.
  if ((rx_byte >= '0' && rx_byte <= '9') || (rx_byte == '.')) {
    volts[volts_index] += rx_byte;
  }

  // 'V' publishes only while field N is the current slot and all twelve slots hold text. Otherwise
  // nothing is published, and got_volts keeps its value.
  if (rx_byte == 'V' && volts_index == 11) {
    if (volts[0].length() != 0 && volts[1].length() != 0 && volts[2].length() != 0 && volts[3].length() != 0 &&
        volts[4].length() != 0 && volts[5].length() != 0 && volts[6].length() != 0 && volts[7].length() != 0 &&
        volts[8].length() != 0 && volts[9].length() != 0 && volts[10].length() != 0 && volts[11].length() != 0) {
      // A new array is published, so the copy that draw reads is not changed by bytes that arrive
      // after this point.
      volts_shown = volts.clone();
      got_volts = true;
    }
  }
}

/**
 * Reads lines while the reader reports ready and feeds each character to the same parser as serial
 * data. readLine strips the line ending before the characters are parsed.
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

public void reconnectTcp() {
  if (useLan) {
    try {
      if (socket != null && !socket.isClosed()) {
        socket.close();
      }
      // Connects to ip:port from the setup screen, closing any earlier socket first. Nothing
      // happens unless useLan is set.
      // A connect that gets no answer gives up after 3 s instead of freezing the window.
      socket = new Socket();
      socket.connect(new InetSocketAddress(ip, port), 3000);
      reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
      writer = new PrintWriter(socket.getOutputStream(), true);
      println("Reconnected to TCP server at " + ip + ":" + port);
      
      // Inizializzazione modalità LAN
      if (writer != null) {
        // Ten '<' characters are sent as soon as the connection opens.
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
public void set_com_port() {
  // Shows the selected port name, or the placeholder text, in the box under the port buttons.
  DrawTextBox("", serial_list, 180, 402, 232, 30);
}

// === GUI ===
public void DrawTextBox(String title, String str, int x, int y, int w, int h) {
  fill(60);
  rect(x - 10, y + 8, w + 13, h - 10, 7);
  fill(200);

  if (font3 != null) textFont(font3); // Usa font più piccolo per i count
  textAlign(LEFT);
  textSize(10);
  text(title, x, y, w, 20);

  textSize(10);
  text(str, x, y + 14, w, h);
}

// === BUTTON CLASS ===
class Button {
  /**
   * Stores position and size only; Draw paints with the sketch's current style, and MouseIsOver
   * tests the sketch's mouse position.
   */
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
      textSize(10); // Imposta esplicitamente la dimensione
    }
    
    textAlign(CENTER, CENTER);
    fill(200);
    text(label, x + w / 2, y + h / 2);
  }

  public boolean MouseIsOver() {
    // Strict comparisons, so a click exactly on the border counts as outside.
    if (mouseX > x && mouseX < (x + w) && mouseY > y && mouseY < (y + h)) {
      return true;
    }
    return false;
  }
}

// === MOUSE HANDLING ===
public void mousePressed() {
  // A right click only edits keyboard labels and never runs the left-click actions.
  if (mouseButton == RIGHT) {
    // Se è un click destro, controlla se è sopra un pulsante di tastiera
    checkLabelAssignment();
    return;
  }
  
  // Altrimenti gestisci il normale click
  handleMousePress();
}

public void handleMousePress() {
  // Buttons are tested in a fixed order and only the first one under the mouse acts. The keyboard,
  // CH, THEME, MODE and dBm buttons respond only while the setup screen is closed.
  if (btn_serial_up.MouseIsOver()) {
    if(num_serial_ports > 0) {
      // btn_serial_up moves toward the first port and stops at 0; the choice is saved to usbb.txt
      // at once, so the next start restores it.
      serial_list_index = max(0, serial_list_index - 1);
      if (serial_list_index < port_list.length) {
        serial_list = port_list[serial_list_index];
        Save("usbb.txt", new String[]{serial_list});
      }
    }
  } else if (btn_serial_dn.MouseIsOver()) {
    if(num_serial_ports > 0) {
      // btn_serial_dn moves toward the last port and stops at num_serial_ports - 1.
      serial_list_index = min(num_serial_ports - 1, serial_list_index + 1);
      if (serial_list_index < port_list.length) {
        serial_list = port_list[serial_list_index];
        Save("usbb.txt", new String[]{serial_list});
      }
    }
  } else if (btn_serial_connect.MouseIsOver()) {
    // Opens only when no port is open and a real port name is selected; the placeholder text is
    // excluded.
    if (serial_port == null && num_serial_ports > 0 && !serial_list.equals("No ports available")) {
      try {
        // Opens the port at 115200 baud; the 'A' written next is sent once per connect.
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
  } else if (btn_serial_disconnect.MouseIsOver()) {
    if (serial_port != null) {
      fill(0);
      // Blanks the readings panel and turns the link light red before the port is stopped.
      rect(41, 43, 574, 330, 9);
      fill(255, 0, 0);
      rect(665, 61, 26, 6);
      serial_port.stop();
      serial_port = null;
      stato = false;
    } 
  } else if (btn_tcp_connect.MouseIsOver()) {
      useLan = true; // Switch to TCP
      reconnectTcp();
      // Together with the ten sent inside reconnectTcp, a successful connect sends twenty '<'
      // characters.
      if (writer != null) {
        for (int i = 0; i < 10; i++) {
          writer.print("<");
        }
        writer.flush();
      }
      displayAllButtons();
    } else if (btn_tcp_disconnect.MouseIsOver()) {
      useLan = false; // Switch to Serial
      
      // Turns the link light red and blanks the readings panel, then closes the socket and drops
      // reader and writer.
      fill(0, 0, 0);
      fill(255, 0, 0);
      rect(667, 60, 26, 6);
      fill(0, 0, 0);
      rect(46, 43, 570, 325, 9);
      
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
    
    }
  else if (btn_config.MouseIsOver()) {
    showConfig = true;
  }  else if (!showConfig) {
    if (btn_a1.MouseIsOver()) {
      // Each keyboard button sends its own command letter four times through pressSwitch; the
      // lights stay grey until the next packet reports the switch state.
      pressSwitch('q');
    } else if (btn_a2.MouseIsOver()) {
      pressSwitch('w');
    } else if (btn_a3.MouseIsOver()) {
      pressSwitch('j');
    } else if (btn_a4.MouseIsOver()) {
      pressSwitch('k');
    } else if (btn_b1.MouseIsOver()) {
      pressSwitch('g');
    } else if (btn_b2.MouseIsOver()) {
      pressSwitch('t');
    } else if (btn_b3.MouseIsOver()) {
      pressSwitch('r');
    } else if (btn_b4.MouseIsOver()) {
      pressSwitch('z');
    } else if (btn_ch1.MouseIsOver()) {
      // Channel buttons send their command without greying the keyboard lights.
      pressSwitch('o', false);
    } else if (btn_ch2.MouseIsOver()) {
      pressSwitch('s', false);
    } else if (btn_theme.MouseIsOver()) {
      // The modulo wraps from the last of the eleven backgrounds back to index 0.
      currentBackgroundIndex = (currentBackgroundIndex + 1) % backgrounds.length;
      
      try {
        img = loadImage(backgrounds[currentBackgroundIndex]);
        saveBackgroundConfig(); //salva sfondo
        if (img != null) {
          image(img, 0, 0);
          }
      } catch (Exception e) {
        println("Error loading new background: " + e.getMessage());
      }
      // Buttons are rebuilt and redrawn because the new image was painted over them.
      crea_tasti();
      crea_tastiera();
      displayAllButtons();
     
    } else if (btn_mode.MouseIsOver()) {
        // Toggles 1 → 2 → 1.
        case_mode = (case_mode % 2) + 1;
    }   else if (btn_dbm.MouseIsOver()) {
        // Cycles 1 → 2 → 3 → 1.
        case_dbm = (case_dbm % 3) + 1;
    }
  }
}

public void pressSwitch(char cmd) {
  pressSwitch(cmd, true);
}

public void pressSwitch(char cmd, boolean reset) {
  // The command goes out four times in a row. reset_led runs after it unless reset is false.
  for (int i = 0; i < 4; i++) {
    sendCommand(cmd); 
  }
  
  if (reset) {
    reset_led();
  }
}

public void sendCommand(char command) {
  // The path is chosen only by useLan. When the chosen link is not open, the command is dropped
  // without a message.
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

public void connect() {
  // Opens the selected port the same way as the ON button, but leaves stato unchanged and prints
  // only on failure.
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
  // Stops and forgets the open serial port, if any; the screen is left unchanged.
  if (serial_port != null) {
    serial_port.stop();
    serial_port = null;
  }
}

// === TASTI ===
public void crea_tasti() {
    // Fixed pixel positions on the 729x436 canvas. The button stored as btn_serial_dn shows "^"
    // and btn_serial_up shows "v".
    btn_serial_dn = new Button("^", 340, 385, 35, 20);
    btn_serial_up = new Button("v", 380, 385, 35, 20);
    btn_serial_connect = new Button("ON", 170, 385, 40, 20);
    btn_serial_disconnect = new Button("OFF", 217, 385, 40, 20);
    btn_tcp_connect = new Button("ON", 30, 385, 40, 20);
    btn_tcp_disconnect = new Button("OFF", 80, 385, 40, 20);
    btn_config = new Button("SETUP LAN", 30, 410, 90, 20);
    btn_theme = new Button("THEME", 280, 385, 55, 20);
        
  // Inizializza serial_list correttamente
  if (num_serial_ports > 0 && serial_list_index < port_list.length) {
    // Keeps the displayed name in step with the index when the buttons are rebuilt by THEME.
    serial_list = port_list[serial_list_index];
  }
}

/**
 * Each Button keeps its own copy of the label text, so this must run again after buttonLabels
 * changes.
 */
public void crea_tastiera() {
  btn_a1 = new Button(buttonLabels[0], 320, 288, 60, 28); // Rosso
  btn_a2 = new Button(buttonLabels[1], 390, 288, 60, 28);
  btn_a3 = new Button(buttonLabels[2], 460, 288, 60, 28);
  btn_a4 = new Button(buttonLabels[3], 530, 288, 60, 28);
  btn_b1 = new Button(buttonLabels[4], 320, 332, 60, 28); // Verde
  btn_b2 = new Button(buttonLabels[5], 390, 332, 60, 28);
  btn_b3 = new Button(buttonLabels[6], 460, 332, 60, 28);
  btn_b4 = new Button(buttonLabels[7], 530, 332, 60, 28);
  btn_mode = new Button("MODE", 490, 160, 55, 23);
  btn_ch1 = new Button("CH1", 490, 130, 55, 23);
  btn_ch2 = new Button("CH2", 550, 130, 55, 23); 
  btn_dbm = new Button("dBm/REF", 550, 160, 55, 23);
}

/**
 * The null checks let it run before crea_tasti or crea_tastiera have built every button.
 */
public void displayAllButtons() {
  // Assicuriamoci che font3 sia attivo per i pulsanti
  if (font3 != null) {
    textFont(font3);
    textSize(10);
  }
  textAlign(CENTER, CENTER);
  
  // Disegna tutti i pulsanti
  if (btn_serial_up != null) btn_serial_up.Draw();
  if (btn_serial_dn != null) btn_serial_dn.Draw();
  if (btn_serial_connect != null) btn_serial_connect.Draw();
  if (btn_serial_disconnect != null) btn_serial_disconnect.Draw();
  if (btn_tcp_connect != null) btn_tcp_connect.Draw();
  if (btn_tcp_disconnect != null) btn_tcp_disconnect.Draw();
  if (btn_config != null) btn_config.Draw();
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
  if (btn_theme != null) btn_theme.Draw();
  
  // Resetta i font dopo aver disegnato i pulsanti
  resetFontsToDefault();
}

/**
 * Lights at most one bar per row, left to right for swa or swb equal to 0, 110, 11 or 111. Any
 * other value lights none.
 */
public void led_tastiera() {
  fill(0, 255, 0);
  if (swa == 0) { rect(325, 280, 50, 5); }
  if (swa == 110) { rect(395, 280, 50, 5); }
  if (swa == 11) { rect(465, 280, 50, 5); }
  if (swa == 111) { rect(535, 280, 50, 5); }
  if (swb == 0) { rect(325, 324, 50, 5); }
  if (swb == 110) { rect(395, 324, 50, 5); }
  if (swb == 11) { rect(465, 324, 50, 5); }
  if (swb == 111) { rect(535, 324, 50, 5); }
}

/**
 * Greys all eight keyboard lights; reset_led_off paints the same bars black instead.
 */
public void reset_led() {
  fill(100);
  rect(325, 280, 50, 5); // rosso a_1
  rect(395, 280, 50, 5); // rosso a_2
  rect(465, 280, 50, 5); // rosso a_3
  rect(535, 280, 50, 5); // rosso a_4
  rect(325, 324, 50, 5); // verde b_1
  rect(395, 324, 50, 5); // verde b_2
  rect(465, 324, 50, 5); // verde b_3  
  rect(535, 324, 50, 5); // verde b_4
}

public void reset_led_off() {
  fill(0);
  rect(325, 280, 50, 5); // rosso a_1
  rect(395, 280, 50, 5); // rosso a_2
  rect(465, 280, 50, 5); // rosso a_3
  rect(535, 280, 50, 5); // rosso a_4
  rect(325, 324, 50, 5); // verde b_1
  rect(395, 324, 50, 5); // verde b_2
  rect(465, 324, 50, 5); // verde b_3  
  rect(535, 324, 50, 5); // verde b_4
}

// === CONFIG SCREEN ===
public void drawConfigScreen() {
  // background(0) clears the whole canvas every frame while the setup screen is open, so
  // returnToMainScreen must repaint everything when it closes.
  background(0);
  fill(255);

  // Resetta i font prima di usare text()
  resetFontsToDefault();

  // Titolo usando font8 per visibilità migliore
  textAlign(LEFT);
  textSize(16);
  
  textFont(font8);
  textSize(20);
  text("IP CONFIGURATION", 200, 40);

  // Le etichette sono disegnate dentro le textfield usando ControlP5
  // Quindi non servono text() per le label
}

public void saveNetworkConfig() {
  try {
    // Five lines in the order loadNetworkConfig expects: ip, netmask, dns, gateway, port.
    String[] config = {
      ip,
      netmask,
      dns,
      gateway,
      str(port)
    };
    saveStrings(networkConfigFile, config);
    println("Network config saved successfully");
  } catch (Exception e) {
    println("Error saving network config: " + e.getMessage());
  }
}

public void loadNetworkConfig() {
  try {
    String[] config = loadStrings(networkConfigFile);
    // A file with fewer than five lines leaves every default in place; a non-numeric port line
    // becomes 0.
    if (config != null && config.length >= 5) {
      ip = config[0];
      netmask = config[1];
      dns = config[2];
      gateway = config[3];
      port = PApplet.parseInt(config[4]);
      println("Loaded network config: " + ip + ", " + netmask + ", dns: " + dns + ", gateway: " + gateway + ", port: " + port);
    } else {
      // Se non esiste il file o non è valido, mantieni i valori di default
      println("Using default network config");
    }
  } catch (Exception e) {
    println("Error loading network config: " + e.getMessage());
  }
}
public void saveBackgroundConfig() {
  try {
    String[] config = {str(currentBackgroundIndex)};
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
      int bgIndex = PApplet.parseInt(config[0]);
      // An index outside 0..10 is ignored and the current background is kept.
      if (bgIndex >= 0 && bgIndex < backgrounds.length) {
        currentBackgroundIndex = bgIndex;
        println("Loaded background config: " + backgrounds[currentBackgroundIndex]);
      }
    } else {
      println("Using default background");
    }
  } catch (Exception e) {
    println("Error loading background config: " + e.getMessage());
    currentBackgroundIndex = 0; // Default fallback
  }
}
// === GESTIONE CHIUSURA ===
@Override
public void exit() { 
  // Saves the window position before Processing shuts the sketch down.
  saveWindowPosition();
  super.exit();
}

// === GESTIONE POSIZIONE FINESTRA ===
public void loadWindowPosition() {
  try {
    String[] lines = loadStrings(configFile);
    // Needs two integer lines; missing lines or a parse error restore 10, 10.
    if (lines != null && lines.length >= 2) {
      windowX = Integer.parseInt(lines[0]);
      windowY = Integer.parseInt(lines[1]);
      println("Loaded window position: " + windowX + ", " + windowY);
    } else {
      windowX = 10;
      windowY = 10;
    }
  } catch (Exception e) {
    println("Error loading window position: " + e.getMessage());
    windowX = 10;
    windowY = 10;
  }
}

public void saveWindowPosition() {
  try {
    // When getFrame returns null, this call throws and the catch below reports it, so nothing is
    // saved.
    Point location = getFrame().getLocation();
    
    String[] lines = {
      String.valueOf(location.x),
      String.valueOf(location.y)
    };
    saveStrings(configFile, lines);
    println("Window position saved: " + location.x + ", " + location.y);
  } catch (Exception e) {
    println("Error saving window position: " + e.getMessage());
  }
}

public Frame getFrame() {
  try {
    // Reaches the AWT frame through the JAVA2D surface's native canvas. With another renderer the
    // cast throws and null is returned.
    return ((PSurfaceAWT.SmoothCanvas) surface.getNative()).getFrame();
  } catch (Exception e) {
    println("Error getting frame: " + e.getMessage());
    return null;
  }
}


// === GESTIONE ETICHETTE PERSONALIZZATE ===
public void loadButtonLabels() {
  try {
    String[] labels = loadStrings(labelFile);
    // Needs at least eight lines, and lines past the eighth are ignored. A shorter file replaces
    // all labels with Label 1 to Label 8.
    if (labels != null && labels.length >= buttonLabels.length) {
      for (int i = 0; i < buttonLabels.length; i++) {
        buttonLabels[i] = labels[i];
      }
      println("Loaded button labels");
    } else {
      // Se il file non esiste o non è valido, usa valori di default
      for (int i = 0; i < buttonLabels.length; i++) {
        buttonLabels[i] = "Label " + (i + 1);
      }
      println("Using default button labels");
    }
  } catch (Exception e) {
    println("Error loading button labels: " + e.getMessage());
    // Inizializza con valori di default in caso di errore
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

public void checkLabelAssignment() {
  // Determina quale pulsante è stato cliccato
  if (btn_a1.MouseIsOver()) labelIndex = 0;
  else if (btn_a2.MouseIsOver()) labelIndex = 1;
  else if (btn_a3.MouseIsOver()) labelIndex = 2;
  else if (btn_a4.MouseIsOver()) labelIndex = 3;
  else if (btn_b1.MouseIsOver()) labelIndex = 4;
  else if (btn_b2.MouseIsOver()) labelIndex = 5;
  else if (btn_b3.MouseIsOver()) labelIndex = 6;
  else if (btn_b4.MouseIsOver()) labelIndex = 7;
  else labelIndex = -1;
  
  // Se un pulsante è stato cliccato, mostra la finestra di dialogo
  if (labelIndex != -1) {
    try {
      // Cancel returns null and an empty entry is skipped, so both keep the old label.
      String newLabel = JOptionPane.showInputDialog("Inserisci una nuova etichetta per il pulsante " + (labelIndex + 1) + ":");
      
      if (newLabel != null && !newLabel.isEmpty()) {
         // Labels are cut to nine characters, so ANTENNA-40M becomes ANTENNA-4.
         if (newLabel.length() > 9) {
          newLabel = newLabel.substring(0, 9); 
        }
  
        // Aggiorna l'etichetta
        buttonLabels[labelIndex] = newLabel;
        
        // Salva le etichette nel file
        saveButtonLabels();
        
        // Ricrea la tastiera con le nuove etichette
        crea_tastiera();
        displayAllButtons();
      }
    } catch (Exception e) {
      println("Error in label assignment: " + e.getMessage());
    }
  }
}

public void settings() {
  // Processing calls settings before setup, so width and height are already 729 and 436 when setup
  // clamps the window position. The JAVA2D renderer is what lets getFrame reach the AWT frame.
  size(729, 436, JAVA2D);
}

public static void main(String[] passedArgs) {
  // Puts the sketch class name first so PApplet.main can start it, followed by any command-line
  // arguments.
  String[] appletArgs = {"METROPWR_SW_102_FONT"};
  if (passedArgs != null) {
    PApplet.main(concat(appletArgs, passedArgs));
  } else {
    PApplet.main(appletArgs);
  }
}
}
