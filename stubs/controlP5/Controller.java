/*
 * Part of the ControlP5 stand-in (see ControlP5.java): what text fields and buttons share.
 */
package controlP5;

import processing.core.PApplet;
import processing.core.PFont;

/**
 * Keeps a control's name, bounds and font; setters chain, and inside() hit-tests points.
 */
public abstract class Controller<T extends Controller<T>> {
  final String name;
  float x, y, w = 100, h = 20;
  PFont font;

  Controller(String name) {
    this.name = name;
  }

  @SuppressWarnings("unchecked")
  public T setPosition(float x, float y) {
    this.x = x;
    this.y = y;
    return (T) this;
  }

  @SuppressWarnings("unchecked")
  public T setSize(int w, int h) {
    this.w = w;
    this.h = h;
    return (T) this;
  }

  @SuppressWarnings("unchecked")
  public T setFont(PFont font) {
    this.font = font;
    return (T) this;
  }

  boolean inside(int mx, int my) {
    return mx >= x && mx < x + w && my >= y && my < y + h;
  }

  abstract void draw(PApplet app, boolean focused);
}
