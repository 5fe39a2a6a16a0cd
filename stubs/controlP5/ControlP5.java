/*
 * Stand-in for the ControlP5 GUI library, which no package registry reachable here serves.
 * It holds only what the two sketches call: text fields and buttons, drawn after the sketch's
 * draw() while shown; a click in a field gives it the keyboard; a button released under the
 * mouse calls the sketch's public no-argument method of the button's name.
 */
package controlP5;

import java.util.ArrayList;
import java.util.List;

import processing.core.PApplet;
import processing.event.KeyEvent;
import processing.event.MouseEvent;

public class ControlP5 {
  final PApplet app;
  final List<Controller<?>> controllers = new ArrayList<>();
  boolean visible = true;
  Textfield focus;

  public ControlP5(PApplet app) {
    this.app = app;
    app.registerMethod("draw", this);
    app.registerMethod("mouseEvent", this);
    app.registerMethod("keyEvent", this);
  }

  public Textfield addTextfield(String name) {
    Textfield field = new Textfield(name);
    controllers.add(field);
    return field;
  }

  public Button addButton(String name) {
    Button button = new Button(name);
    controllers.add(button);
    return button;
  }

  public <C> C get(Class<C> type, String name) {
    for (Controller<?> c : controllers) {
      if (type.isInstance(c) && c.name.equals(name)) return type.cast(c);
    }
    return null;
  }

  public void show() {
    visible = true;
  }

  public void hide() {
    visible = false;
    focus = null;
  }

  public void draw() {
    if (!visible) return;
    app.pushStyle();
    for (Controller<?> c : controllers) c.draw(app, c == focus);
    app.popStyle();
  }

  public void mouseEvent(MouseEvent e) {
    if (!visible) return;
    Controller<?> hit = null;
    for (Controller<?> c : controllers) {
      if (c.inside(e.getX(), e.getY())) hit = c;
    }
    if (e.getAction() == MouseEvent.PRESS) {
      focus = hit instanceof Textfield ? (Textfield) hit : null;
    } else if (e.getAction() == MouseEvent.RELEASE && hit instanceof Button) {
      try {
        app.getClass().getMethod(hit.name).invoke(app);
      } catch (Exception ex) {
        PApplet.println("ControlP5: cannot call " + hit.name + "(): " + ex);
      }
    }
  }

  public void keyEvent(KeyEvent e) {
    if (!visible || focus == null) return;
    char key = e.getKey();
    if (e.getAction() == KeyEvent.PRESS && key == PApplet.BACKSPACE && !focus.text.isEmpty()) {
      focus.text = focus.text.substring(0, focus.text.length() - 1);
    } else if (e.getAction() == KeyEvent.PRESS && key == PApplet.ENTER && focus.autoClear) {
      focus.text = "";
    } else if (e.getAction() == KeyEvent.TYPE && key >= ' ' && key != PApplet.DELETE) {
      focus.text += key;
    }
  }
}
