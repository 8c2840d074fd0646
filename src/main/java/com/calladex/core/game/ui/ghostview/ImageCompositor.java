/*
 * Holds a fixed 800 by 480 target image size as public constants.
 */
package com.calladex.core.game.ui.ghostview;

public class ImageCompositor {
	public static final int TARGET_WIDTH = 800;
	public static final int TARGET_HEIGHT = 480;
}
