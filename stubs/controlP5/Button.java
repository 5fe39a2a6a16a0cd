/*
 * Part of the ControlP5 stand-in (see ControlP5.java): a push button with a label.
 */
package controlP5;

import processing.core.PApplet;

public class Button extends Controller<Button> {
  String label;

  Button(String name) {
    super(name);
    label = name;
  }

  public Button setLabel(String label) {
    this.label = label;
    return this;
  }

  void draw(PApplet app, boolean focused) {
    app.noStroke();
    app.fill(0xff00698c);
    app.rect(x, y, w, h);
    if (font != null) app.textFont(font);
    app.textSize(15);
    app.textAlign(PApplet.CENTER, PApplet.CENTER);
    app.fill(255);
    app.text(label, x + w / 2, y + h / 2);
  }
}
