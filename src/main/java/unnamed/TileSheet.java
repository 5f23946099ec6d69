package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileSheet {

	public Image sheet;
	
	public int fW;
	public int fH;
	
	public int nCols;
	public int nRows;
	
	/**
	 * Frame size is the image size divided by the count, so 100 pixels in 3 columns gives 33.
	 */
	public TileSheet( Image image, int cols, int rows) {
		this.nCols = cols;
		this.nRows = rows;
		sheet = image;
		fW = sheet.getWidth() / nCols;
		fH =sheet.getHeight() / nRows;
	}
	
	public void drawFrame(Graphics g, int x, int y, int row, int col, int anchor) {
		GameScreen.drawRegion(g, sheet, x, y, row*nCols, col*nRows, nCols, nRows, anchor);
	}
	
}
