/*
 * Shared constants for fonts, image names and screen geometry; GameBoard implements the interface
 * so it can use levelPositions unqualified.
 */
package com.jaldania.balls;

import javax.microedition.lcdui.Font;

public interface Layout {
	Font defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	Font boldFont = initBoldFont();
	String[] splashImages = {"logo.png", "title.png"};
	static Font initBoldFont() {
	    return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
	}

	/**
	 * Each row is {x, y, width, height} of a 15x17 cell; index 0 uses the cell to the right of the
	 * one for index 9.
	 */
	int[][] digitRects = {
			{135, 0, 15, 17},
			{0, 0, 15, 17}, 
			{15, 0, 15, 17}, 
			{30, 0, 15, 17}, 
			{45, 0, 15, 17}, 
			{60, 0, 15, 17},
			{75, 0, 15, 17},
			{90, 0, 15, 17},
			{105, 0, 15, 17},
			{120, 0, 15, 17},
	};

	/**
	 * Twelve (x, y) pairs, so slot n is read from [2n] and [2n+1].
	 */
	int[] levelPositions = {
			// 基准 0
			120, 290,
			// 基准 1
			86, 285,
			// 基准 2
			52, 264,
			// 基准 3
			40, 233,
			// 基准 4
			88, 154,
			// 基准 5
			120, 148,
			// 基准 6
			155, 155,
			// 基准 7
			194, 146,
			// 基准 8
			189, 57,
			// 基准 9
			170, 33,
			// 基准 10
			136, 24,
			// 基准 11
			103, 33,
	};

	int[] panelRect = {12, 140, 213, 160};
	
	
}
