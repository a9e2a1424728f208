/*
 * Draws the display's arrow for a Ninebot icon code in one colour: straight (9), left (2), right
 * (3), slight left/right (4/5), sharp left/right (6/7), U-turn (8), roundabout right/left (11/12)
 * and destination (15). Any other code, such as -1, draws nothing.
 */
package de.lanvebex.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

/** Turn arrow of the navigation card. */
final class TurnIcon extends View {
  private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
  private int icon = -1;

  TurnIcon(final Context context) {
    super(context);
    line.setStyle(Paint.Style.STROKE);
    line.setStrokeCap(Paint.Cap.ROUND);
    line.setStrokeJoin(Paint.Join.ROUND);
    fill.setStyle(Paint.Style.FILL);
  }

  /** Redraws only when the icon or colour changes. */
  void set(final int value, final int color) {
    if (value == icon && color == fill.getColor()) return;
    icon = value;
    line.setColor(color);
    fill.setColor(color);
    invalidate();
  }

  @Override
  protected void onDraw(final Canvas canvas) {
    final float size = Math.min(getWidth(), getHeight());
    if (size <= 0) return;
    canvas.save();
    canvas.translate((getWidth() - size) / 2f, (getHeight() - size) / 2f);
    canvas.scale(size / 24f, size / 24f);
    line.setStrokeWidth(2.6f);
    switch (icon) {
      case 9: arrow(canvas, 0); break;
      case 2: arrow(canvas, -90); break;
      case 3: arrow(canvas, 90); break;
      case 4: arrow(canvas, -45); break;
      case 5: arrow(canvas, 45); break;
      case 6: arrow(canvas, -135); break;
      case 7: arrow(canvas, 135); break;
      case 8: uTurn(canvas); break;
      case 11: roundabout(canvas, 1); break;
      case 12: roundabout(canvas, -1); break;
      case 15:
        canvas.drawCircle(12, 12, 8, line);
        canvas.drawCircle(12, 12, 4, fill);
        break;
      default: break;
    }
    canvas.restore();
  }

  /** A stem from the bottom to the middle, then a leg turned by degrees from straight ahead. */
  private void arrow(final Canvas canvas, final float degrees) {
    final double angle = Math.toRadians(degrees);
    final float endX = 12 + (float) (8 * Math.sin(angle));
    final float endY = 12 - (float) (8 * Math.cos(angle));
    final Path path = new Path();
    path.moveTo(12, 22);
    path.lineTo(12, 12);
    path.lineTo(endX, endY);
    canvas.drawPath(path, line);
    head(canvas, endX, endY, degrees);
  }

  private void uTurn(final Canvas canvas) {
    final Path path = new Path();
    path.moveTo(16, 22);
    path.lineTo(16, 9);
    path.arcTo(new RectF(8, 5, 16, 13), 0, -180);
    path.lineTo(8, 15);
    canvas.drawPath(path, line);
    head(canvas, 8, 17, 180);
  }

  /** A ring with the entry from below and the exit to the side given by sign (1 right). */
  private void roundabout(final Canvas canvas, final int sign) {
    canvas.drawCircle(12, 11, 5, line);
    canvas.drawLine(12, 22, 12, 16, line);
    final float endX = 12 + sign * 10;
    canvas.drawLine(12 + sign * 5, 11, endX, 11, line);
    head(canvas, endX, 11, sign * 90);
  }

  /** A filled triangle whose tip lies at x, y and points along degrees. */
  private void head(final Canvas canvas, final float x, final float y, final float degrees) {
    canvas.save();
    canvas.rotate(degrees, x, y);
    final Path tip = new Path();
    tip.moveTo(x, y - 2.5f);
    tip.lineTo(x - 4.5f, y + 3f);
    tip.lineTo(x + 4.5f, y + 3f);
    tip.close();
    canvas.drawPath(tip, fill);
    canvas.restore();
  }
}
