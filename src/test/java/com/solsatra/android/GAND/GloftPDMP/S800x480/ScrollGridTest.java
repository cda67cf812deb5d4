/*
 * Checks ScrollGrid's layout, scrolling, flinging, hit testing and scrollbar drawing on grids
 * built by grid(). Columns are 100 wide and rows 50 high, with 90 x 40 cells inside them, so the
 * last 10 px of each column and each row are gaps where indexAt answers -1. Orientation 0 fills
 * rows left to right and orientation 1 fills columns top to bottom. Scroll offsets run from 0 down
 * to minus the content size less the window size set by setMinWidth and setMinHeight.
 */
package com.solsatra.android.GAND.GloftPDMP.S800x480;

import static org.junit.Assert.*;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import platform.ui.graphics.Canvas;

/** Cells of 90 x 40 in columns 100 wide and rows 50 high. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScrollGridTest
{
	private static ScrollGrid grid(int orientation, int columns, int items)
	{
		ScrollGrid grid = new ScrollGrid(columns);
		grid.setOrientation(orientation);
		grid.setColumns(columns);
		grid.setItemCount(items);
		grid.fillColWidths(100);
		grid.fillRowHeights(50);
		grid.fillCellWidths(90);
		grid.fillCellHeights(40);
		return grid;
	}

	@Test
	public void listScrollsWithinItsBoundsFlingsAndFindsItems()
	{
		// 10 items in rows of 3: 4 rows, 200 high, seen through a 100 high window
		ScrollGrid grid = grid(0, 3, 10);
		grid.setMinWidth(300);
		grid.setMinHeight(100);
		grid.setLockHorizontal(true);
		assertEquals(300, grid.getContentWidth());
		assertEquals(200, grid.getContentHeight());
		// Item 4 is row 1, column 1 of 3, so it sits at 100, 50; item 9 is on row 3 at y 150.
		assertEquals(100, grid.getItemX(4));
		assertEquals(50, grid.getItemY(4));
		assertEquals(150, grid.getItemY(9));
		// The horizontal lock holds scrollX at 0; moving up 30 shifts item 4 from 50 to 20, while
		// getOffset still gives the unscrolled 50.
		grid.scrollBy(-50, -30);
		assertEquals(0, grid.getScrollX());
		assertEquals(20, grid.getItemY(4));
		assertEquals(50, grid.getOffset(4, false));
		grid.scrollBy(0, -500);
		// Scrolling is clamped to -(200 - 100) = -100 and, the other way, to 0.
		assertEquals(-100, grid.getScrollY());
		grid.scrollBy(0, 500);
		assertEquals(0, grid.getScrollY());

		// a fling keeps 3/4 of its speed each update and stops at the bound
		grid.fling(0, -80, 2);
		// The first update moves by 60, three quarters of 80; the second would pass -100, so the
		// grid is held at the bound and the static scrolling flag clears.
		grid.updateScroll();
		assertEquals(-60, grid.getScrollY());
		assertTrue(ScrollGrid.scrolling);
		grid.updateScroll();
		assertEquals(-100, grid.getScrollY());
		grid.updateScroll();
		assertEquals(-100, grid.getScrollY());
		assertFalse(ScrollGrid.scrolling);
		for (int i = 0; i < 9; i++)
		{
			grid.updateScroll();
		}
		// flingY keeps decaying while the grid is held at the bound: -1 after nine more updates, 0
		// after the next.
		assertEquals(-1, grid.flingY);
		grid.updateScroll();
		assertEquals(0, grid.flingY);
		grid.fling(0, 40, 4);
		// stopFling drops the fling before any update moves the grid.
		grid.stopFling();
		grid.updateScroll();
		assertEquals(-100, grid.getScrollY());

		// scrolled by 100: the point 150, 30 is on row 2, column 1
		assertEquals(7, grid.indexAt(150, 30));
		// x 195 falls in column 1's gap (190 to 199), and y 45 + 100 = 145 in row 2's gap (140 to
		// 149).
		assertEquals(-1, grid.indexAt(195, 30));
		assertEquals(-1, grid.indexAt(150, 45));
		// y 60 + 100 = 160 is row 3; column 1 there would be item 10, past the last item; column 0
		// is item 9.
		assertEquals(-1, grid.indexAt(150, 60));
		assertEquals(9, grid.indexAt(10, 60));
		grid.resetScroll();
		assertEquals(0, grid.indexAt(10, 10));
	}

	@Test
	public void columnsFillDownThenAcross()
	{
		// 5 items in columns of 2: 3 columns, 300 wide, seen through a 200 wide window
		ScrollGrid grid = grid(1, 2, 5);
		grid.setMinWidth(200);
		assertEquals(300, grid.getContentWidth());
		assertEquals(100, grid.getContentHeight());
		// Item 3 is column 1, row 1; item 4 starts column 2 at the top.
		assertEquals(100, grid.getItemX(3));
		assertEquals(50, grid.getItemY(3));
		assertEquals(200, grid.getItemX(4));
		assertEquals(0, grid.getItemY(4));
		// 150, 60 is column 1, row 1: item 3.
		assertEquals(3, grid.indexAt(150, 60));
		grid.scrollBy(-500, -500);
		// X is clamped to -(300 - 200) = -100.
		assertEquals(-100, grid.getScrollX());
		assertEquals(-50, grid.getScrollY());
		assertEquals(100, grid.getItemX(4));
		grid.setLockVertical(true);
		grid.scrollBy(0, 20);
		// The vertical lock ignores the 20; the 30 across moves x from -100 to -70.
		assertEquals(-50, grid.getScrollY());
		grid.scrollBy(30, 0);
		assertEquals(-70, grid.getScrollX());
		// scrolled by 70, 50: 150, 10 is column 2, row 1, past the last item
		assertEquals(-1, grid.indexAt(150, 10));
		// 150 + 70 = 220 is column 2 and -40 + 50 = 10 is row 0: item 4.
		assertEquals(4, grid.indexAt(150, -40));
		// too few items for a second column: not scrollable across
		ScrollGrid one = grid(1, 2, 2);
		one.setMinWidth(200);
		one.scrollBy(-50, 0);
		assertEquals(0, one.getScrollX());
	}

	@Test
	public void scrollbarShowsThePositionAndKeepsTheClip()
	{
		Bitmap bitmap = Bitmap.createBitmap(100, 200, Bitmap.Config.ARGB_8888);
		GLLib.graphics = new Canvas(bitmap);
		GLLib.setClip(0, 0, 60, 200);
		ScrollGrid grid = grid(0, 1, 4);
		grid.setMinHeight(100);
		grid.scrollBy(0, -100);
		// a 100 high bar over content 200 high scrolled by 100: the thumb fills its lower half
		grid.drawScrollbar(GLLib.graphics, 0, 0, 20, 30, 7, 100);
		// The bar covers x 20 to 26 and y 30 to 129: the colour 0xFFEC7800 from y 30 to 80 and on
		// the edge columns 20 and 26, 0xFFFAE0AD inside them from y 81 to 129, and nothing at x 27
		// or y 130.
		assertEquals(0xFFEC7800, bitmap.getPixel(23, 30));
		assertEquals(0xFFEC7800, bitmap.getPixel(23, 80));
		assertEquals(0xFFEC7800, bitmap.getPixel(20, 90));
		assertEquals(0xFFFAE0AD, bitmap.getPixel(23, 81));
		assertEquals(0xFFFAE0AD, bitmap.getPixel(21, 129));
		assertEquals(0xFFFAE0AD, bitmap.getPixel(25, 100));
		assertEquals(0xFFEC7800, bitmap.getPixel(26, 100));
		assertEquals(0, bitmap.getPixel(27, 90));
		assertEquals(0, bitmap.getPixel(23, 130));
		// Drawing the scrollbar leaves the 60 px clip in place: a fill over the whole bitmap
		// reaches x 59 but not 60.
		assertEquals(60, GLLib.clipWidth);
		GLLib.setColor(0x00FF00);
		GLLib.fillRect(0, 0, 100, 200);
		assertEquals(0xFF00FF00, bitmap.getPixel(59, 150));
		assertEquals(0, bitmap.getPixel(60, 150));
	}
}
