// Stand-in for the Nokia UI API's DirectGraphics (no registry serves that API): the two calls the
// game makes, implemented on MIDP 2 Graphics by DirectUtils.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {
    int FLIP_HORIZONTAL = 8192;
    int FLIP_VERTICAL = 16384;

    /** Draws img flipped, then turned counter-clockwise by the degrees in manipulation. */
    void drawImage(Image img, int x, int y, int anchor, int manipulation);

    /** Fills the polygon with argb, blended by its alpha. */
    void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argb);
}
