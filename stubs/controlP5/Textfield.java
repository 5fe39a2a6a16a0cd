/*
 * Part of the ControlP5 stand-in (see ControlP5.java): a one-line text field, its name drawn
 * as a caption under it.
 */
package controlP5;

import processing.core.PApplet;

public class Textfield extends Controller<Textfield> {
  String text = "";
  boolean autoClear = true;

  Textfield(String name) {
    super(name);
  }

  public Textfield setText(String text) {
    this.text = text;
    return this;
  }

  public Textfield setAutoClear(boolean autoClear) {
    this.autoClear = autoClear;
    return this;
  }

  public String getText() {
    return text;
  }

  void draw(PApplet app, boolean focused) {
    app.stroke(focused ? 0xffffffff : 0xff3c78b4);
    app.fill(0xff002d5a);
    app.rect(x, y, w, h);
    if (font != null) app.textFont(font);
    app.textSize(15);
    app.textAlign(PApplet.LEFT, PApplet.CENTER);
    app.fill(255);
    app.text(text + (focused ? "_" : ""), x + 5, y + h / 2);
    app.textSize(11);
    app.textAlign(PApplet.LEFT, PApplet.TOP);
    app.text(name.toUpperCase(), x, y + h + 4);
  }
}
