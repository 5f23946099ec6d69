// Stand-in for the Nokia UI API's DirectUtils (no registry serves that API): wraps a MIDP 2
// Graphics in a DirectGraphics that flips, rotates and blends with MIDP 2 calls.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils {
    // Sprite transforms by (mirrored ? 4 : 0) + clockwise quarter turns, the mirror applied first.
    private static final int[] TRANSFORMS = { Sprite.TRANS_NONE, Sprite.TRANS_ROT90,
            Sprite.TRANS_ROT180, Sprite.TRANS_ROT270, Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT90,
            Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_MIRROR_ROT270 };

    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
                boolean flipH = (manipulation & FLIP_HORIZONTAL) != 0;
                boolean flipV = (manipulation & FLIP_VERTICAL) != 0;
                // A vertical flip is a mirror turned half way round.
                int turns = (flipV ? 2 : 0) + (4 - (manipulation & 0x1FFF) % 360 / 90);
                int transform = TRANSFORMS[(flipH != flipV ? 4 : 0) + turns % 4];
                g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
            }

            public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset,
                    int nPoints, int argb) {
                int left = Integer.MAX_VALUE, top = Integer.MAX_VALUE;
                int right = Integer.MIN_VALUE, bottom = Integer.MIN_VALUE;
                for (int i = 0; i < nPoints; i++) {
                    left = Math.min(left, xPoints[xOffset + i]);
                    right = Math.max(right, xPoints[xOffset + i]);
                    top = Math.min(top, yPoints[yOffset + i]);
                    bottom = Math.max(bottom, yPoints[yOffset + i]);
                }
                int w = right - left + 1, h = bottom - top + 1;
                if (nPoints < 3 || w <= 0 || h <= 0)
                    return;
                int[] pixels = new int[w * h];
                // Even-odd rule, sampled at each pixel's centre.
                for (int row = 0; row < h; row++) {
                    double py = top + row + 0.5;
                    for (int col = 0; col < w; col++) {
                        double px = left + col + 0.5;
                        boolean inside = false;
                        for (int i = 0, j = nPoints - 1; i < nPoints; j = i++) {
                            int xi = xPoints[xOffset + i], yi = yPoints[yOffset + i];
                            int xj = xPoints[xOffset + j], yj = yPoints[yOffset + j];
                            if ((yi > py) != (yj > py)
                                    && px < (double) (xj - xi) * (py - yi) / (yj - yi) + xi)
                                inside = !inside;
                        }
                        if (inside)
                            pixels[row * w + col] = argb;
                    }
                }
                g.drawRGB(pixels, 0, w, left, top, w, h, true);
            }
        };
    }
}
