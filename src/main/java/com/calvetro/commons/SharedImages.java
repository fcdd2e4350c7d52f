package com.calvetro.commons;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

/**
 * The product's shared icons. Their art is not part of this plug-in, so each is a plain 16x16
 * placeholder drawn here: a triangle for the directions and a red square for cancel. First used on
 * the UI thread.
 */
public class SharedImages {

	/**
	 * The numbers after the colour are x,y pairs on the 16x16 grid; the down arrow's tip is at
	 * (8,12), the up arrow's at (8,4).
	 */
	public static final Image ARROWDOWN = draw(SWT.COLOR_DARK_BLUE, 2, 4, 14, 4, 8, 12);
	public static final Image ARROWUP = draw(SWT.COLOR_DARK_GREEN, 2, 12, 14, 12, 8, 4);
	public static final Image SQUARERED = draw(SWT.COLOR_RED, 2, 2, 14, 2, 14, 14, 2, 14);

	private static Image draw(int color, int... polygon) {
		Display display = Display.getDefault();
		Image image = new Image(display, 16, 16);
		GC gc = new GC(image);
		// Painting the whole image first gives the pixels outside the shape the colour of list
		// rows.
		gc.setBackground(display.getSystemColor(SWT.COLOR_LIST_BACKGROUND));
		gc.fillRectangle(0, 0, 16, 16);
		gc.setBackground(display.getSystemColor(color));
		gc.fillPolygon(polygon);
		gc.dispose();
		return image;
	}
}
