package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileSheet {

	public Image sheet;
	
	public int cols;
	public int rows;
	
	public int frameWidth;
	public int frameHeight;
	
	/**
	 * The frame count is the image size divided by the frame size, so 100 pixels in frames 33
	 * wide gives 3 columns.
	 */
	public TileSheet( Image image, int frameWidth, int frameHeight) {
		this.frameWidth = frameWidth;
		this.frameHeight = frameHeight;
		sheet = image;
		cols = sheet.getWidth() / frameWidth;
		rows =sheet.getHeight() / frameHeight;
	}
	
	public void drawFrame(Graphics g, int x, int y, int col, int row, int anchor) {
		GameScreen.drawRegion(g, sheet, x, y, col*frameWidth, row*frameHeight, frameWidth, frameHeight, anchor);
	}
	
}
