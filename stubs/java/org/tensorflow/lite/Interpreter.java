/*
 * STAND-IN for TensorFlow Lite's Interpreter running the arrow model KTM-Nav-GEN3, neither of
 * which can be had or run here. It ignores the model bytes and works the maneuver out of the
 * image itself: input float[1][24][24][1] ink from 0 to 1, output float[1][N] with 1 at the
 * recognised class (2 straight, 12 left, 7 right, 10/5 slight, 13/8 sharp left/right, 3 U-turn,
 * 26/42 roundabout right/left, 21 destination) and 0 elsewhere; an empty image gives all zeros.
 */
package org.tensorflow.lite;

import java.nio.ByteBuffer;

public final class Interpreter implements AutoCloseable {
  public Interpreter(final ByteBuffer model) {
    if (model == null || !model.hasRemaining()) throw new IllegalArgumentException("Model is empty.");
  }

  public void run(final Object input, final Object output) {
    final float[][] ink = new float[24][24];
    final float[][][] rows = ((float[][][][]) input)[0];
    for (int y = 0; y < 24; y++) for (int x = 0; x < 24; x++) ink[y][x] = rows[y][x][0];
    final float[] scores = ((float[][]) output)[0];
    java.util.Arrays.fill(scores, 0);
    final int maneuver = maneuver(ink);
    if (maneuver >= 0 && maneuver < scores.length) scores[maneuver] = 1;
  }

  /** Reads the shape on the 24 x 24 grid whose stem enters from the bottom middle. */
  private static int maneuver(final float[][] ink) {
    final boolean ring = on(ink, 12, 6) && on(ink, 7, 11) && on(ink, 17, 11) && !on(ink, 12, 11);
    if (ring && on(ink, 21, 11)) return 26;
    if (ring && on(ink, 3, 11)) return 42;
    if (on(ink, 12, 12) && on(ink, 12, 4) && on(ink, 4, 12) && on(ink, 20, 12) && !on(ink, 12, 23)) return 21;
    if (!on(ink, 12, 20) && on(ink, 16, 20) && on(ink, 8, 14)) return 3;
    double sumX = 0, sumY = 0, weight = 0;
    for (int y = 0; y < 24; y++) {
      for (int x = 0; x < 24; x++) {
        if (ink[y][x] < 0.5f || (Math.abs(x - 12) <= 2 && y >= 11)) continue;
        sumX += ink[y][x] * (x - 11.5);
        sumY += ink[y][x] * (11.5 - y);
        weight += ink[y][x];
      }
    }
    if (weight < 4) return -1;
    final double degrees = Math.toDegrees(Math.atan2(sumX, sumY));
    final int[] classes = {13, 12, 10, 2, 5, 7, 8};
    final int index = (int) Math.round(degrees / 45) + 3;
    return index >= 0 && index < classes.length ? classes[index] : -1;
  }

  private static boolean on(final float[][] ink, final int x, final int y) {
    for (int dy = -1; dy <= 1; dy++) {
      for (int dx = -1; dx <= 1; dx++) {
        final int px = x + dx, py = y + dy;
        if (px >= 0 && py >= 0 && px < 24 && py < 24 && ink[py][px] >= 0.5f) return true;
      }
    }
    return false;
  }

  @Override
  public void close() {
  }
}
