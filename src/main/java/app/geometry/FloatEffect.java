/*
 * Abstract drawable wrapper whose subclasses expose a scale and an offset, with static helpers
 * that shift a coordinate by originX times (1 − cos 45°) only when the flag is set.
 */
package app.geometry;

import android.graphics.drawable.DrawableWrapper;

public abstract class FloatEffect extends DrawableWrapper {
  static final double cos45 = Math.cos(Math.toRadians(45));

  public static float adjustIfFlagged(final float value, final float originX, final boolean flagged) {
    return flagged ? (float) (value + originX * (1. - cos45)) : value;
  }

  public static float scaleAndOffset(final float value, final float originX, final boolean flagged) {
    // With originX 10 and the flag set, 1.5 × value gains about 2.93, since 1 − cos45 is roughly
    // 0.293.
    return flagged ? (float) (1.5f * value + originX * (1. - cos45)) : 1.5f * value;
  }

  public abstract float getScale();

  public abstract void setOffset(float offset);

  public abstract void setScale(float scale);

  protected FloatEffect() {
    super(null);
  }
}
