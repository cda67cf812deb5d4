/*
 * Lays out itemCount cells in a grid and tracks a scroll offset, a fling and hit testing. With
 * orientation 0 items fill rows of columns cells; with any other value they fill columns of
 * columns cells. setItemCount allocates the size arrays; getItemX and getOffset read colWidths and
 * rowHeights by column and row number, while cellWidths and cellHeights are read per item.
 * scrollBy keeps the offsets between a negative limit and 0, and updateScroll feeds a decaying
 * fling through it on each call. setItemCount zeroes all sizes, so the fill methods must follow
 * it, and columns must be set above 0 before any layout query, since those divide or step by it.
 */
package com.solsatra.android.GAND.GloftPDMP.S800x480;

import platform.ui.graphics.Canvas;

final class ScrollGrid {
	private int itemCount;
	private int[] colWidths;
	private int[] rowHeights;
	private int columns;
	private int[] cellWidths;
	private int[] cellHeights;
	/**
	 * When set, scrollBy ignores offsets on that axis.
	 */
	private boolean lockHorizontal;
	private boolean lockVertical;
	/**
	 * scrollBy keeps both offsets at 0 or below, so the content moves left or up as they fall.
	 */
	int scrollX;
	private int scrollY;
	private int minWidth;
	private int minHeight;
	/**
	 * Offsets at the previous updateScroll, used for the scrolling test.
	 */
	private int lastScrollX;
	private int lastScrollY;
	/**
	 * Each updateScroll multiplies the fling speed by (decayFactor - 1) / decayFactor.
	 */
	private int decayFactor;
	int flingX;
	int flingY;
	private int orientation;
	/**
	 * Shared by every instance, as is scrolling; it starts at -1.
	 */
	public static int selectedIndex;
	static boolean scrolling;

	/**
	 * Leaves columns at 0 and the arrays empty, so scrollBy does nothing until setItemCount has
	 * run.
	 */
	public ScrollGrid(final int columns) {
		itemCount = 0;
		colWidths = null;
		rowHeights = null;
		this.columns = 0;
		cellWidths = null;
		cellHeights = null;
		lockHorizontal = false;
		lockVertical = false;
		scrollX = 0;
		scrollY = 0;
		minWidth = 0;
		minHeight = 0;
		lastScrollX = 0;
		lastScrollY = 0;
		decayFactor = 2;
		flingX = 0;
		flingY = 0;
		orientation = 0;
		this.columns = 0;
		orientation = 0;
		minWidth = 0;
		minHeight = 0;
		setItemCount(0);
	}

	/**
	 * Replaces any running fling with (velX, velY) per updateScroll, with decayFactor set to 4.
	 */
	public final void fling(final int velX, final int velY, final int decayFactor) {
		flingX = velX;
		flingY = velY;
		this.decayFactor = 4;
	}

	/**
	 * Draws a 7-pixel-wide track, then a thumb placed and sized by the scroll offset over the
	 * content size. GLLib's clip is saved first and restored at the end so callers keep their own
	 * clip. A content size of 0 makes the divisions throw.
	 */
	public final void drawScrollbar(final Canvas g, final int _iScrollBarPosX, final int _iScrollBarPosY, final int _iCurrentScrollBarPosX, final int _iCurrentScrollBarPosY, final int _iScrollBarWidth, final int _iScrollBarHeight) {
		final int _iClipX = GLLib.clipX;
		final int _iClipY = GLLib.clipY;
		final int _iClipW = GLLib.clipWidth;
		final int _iClipH = GLLib.clipHeight;
		GLLib.setClip(_iCurrentScrollBarPosX, _iCurrentScrollBarPosY, 7, _iScrollBarHeight);
		GLLib.setColor(15497216);
		GLLib.fillRect(_iCurrentScrollBarPosX, _iCurrentScrollBarPosY, 7.0f, _iScrollBarHeight);
		GLLib.setColor(16441517);
		// Example: bar height 200 and content height 400 give a thumb of 200 * 100 / 400 = 50,
		// then * 200 / 100 = 100, minus 1 = 99; a scrollY of -100 moves it down 100 * 200 / 400 =
		// 50 pixels.
		GLLib.fillRect(-scrollX * 7 / getContentWidth() + _iCurrentScrollBarPosX + 1, -scrollY * _iScrollBarHeight / getContentHeight() + _iCurrentScrollBarPosY + 1, 5.0f, _iScrollBarHeight * 100 / getContentHeight() * _iScrollBarHeight / 100 - 1);
		GLLib.setClip(_iClipX, _iClipY, _iClipW, _iClipH);
	}

	public final void resetScroll() {
		scrollX = 0;
		scrollY = 0;
		// This flag is static, so clearing it affects every instance.
		ScrollGrid.scrolling = false;
		flingX = 0;
		flingY = 0;
	}

	public final void setLockHorizontal(final boolean lock) {
		lockHorizontal = lock;
	}

	public final void setLockVertical(final boolean lock) {
		lockVertical = lock;
	}

	public final void scrollBy(final int _iScrollOffsetX, final int _iScrollOffsetY) {
		if (rowHeights != null && rowHeights.length != 0 && colWidths != null && colWidths.length != 0) {
			int iDeltaX;
			if (this.lockHorizontal) {
				iDeltaX = 0;
			} else {
				iDeltaX = _iScrollOffsetX;
			}
			int iDeltaY;
			if (this.lockVertical) {
				iDeltaY = 0;
			} else {
				iDeltaY = _iScrollOffsetY;
			}
			this.scrollX += iDeltaX;
			this.scrollY += iDeltaY;
			int iMinScrollY;
			// Along the axis the items flow in, the limit is the content size minus the visible
			// minimum; across it, the limit is the first size times (columns - 1). Example with
			// orientation 0: 10 items, 2 per row and rows 100 high give content 500, so with
			// minHeight 300 scrollY stays within -200..0.
			if (orientation == 0) {
				iMinScrollY = -(getContentHeight() - minHeight);
			} else {
				iMinScrollY = -rowHeights[0] * (columns - 1);
			}
			if (this.scrollY > 0) {
				this.scrollY = 0;
			} else if (this.scrollY < iMinScrollY) {
				this.scrollY = iMinScrollY;
			}
			int iMinScrollX;
			if (orientation == 0) {
				iMinScrollX = -colWidths[0] * (columns - 1);
			} else {
				iMinScrollX = -(getContentWidth() - minWidth);
			}
			if (this.scrollX > 0) {
				this.scrollX = 0;
			} else if (this.scrollX < iMinScrollX) {
				this.scrollX = iMinScrollX;
			}
		}
	}

	/**
	 * Returns the item under a point given in view coordinates, or -1 when there is none.
	 */
	public final int indexAt(final int _iPosX, final int _iPosY) {
		final int _iNotFound = -1;
		final int _iAdjustedScrollPosX = _iPosX - scrollX;
		final int _iAdjustedScrollPosY = _iPosY - scrollY;
		// Walks the column widths to find the column and the offset inside it, stopping after
		// itemCount entries; widths of 100 and a point at 250 after scrolling give column 2 with
		// remainder 50.
		int _iPosRemainderX = _iAdjustedScrollPosX;
		int _iCurrentCol = 0;
		for (int _iCurrentPos = 0; _iCurrentPos < itemCount && _iPosRemainderX >= colWidths[_iCurrentPos]; ++_iCurrentPos) {
			_iPosRemainderX -= colWidths[_iCurrentPos];
			++_iCurrentCol;
		}
		int _iPosRemainderY = _iAdjustedScrollPosY;
		int _iCurrentRow = 0;
		for (int _iCurrentPos = 0; _iCurrentPos < itemCount && _iPosRemainderY >= rowHeights[_iCurrentPos]; ++_iCurrentPos) {
			_iPosRemainderY -= rowHeights[_iCurrentPos];
			++_iCurrentRow;
		}
		int _iIndex;
		if (orientation == 0) {
			if (_iAdjustedScrollPosX > 0 && _iCurrentCol < columns && _iAdjustedScrollPosY > 0 && _iCurrentRow < itemCount / columns + 1) {
				_iIndex = columns * _iCurrentRow + _iCurrentCol;
				if (_iIndex < itemCount) {
					// A hit must also fall inside the cell's own width and height, so a point in
					// the gap between cells returns -1.
					return (_iPosRemainderX < cellWidths[_iIndex] && _iPosRemainderY < cellHeights[_iIndex]) ? _iIndex : _iNotFound;
				}
			}
		} else if (_iAdjustedScrollPosX > 0 && _iCurrentCol < itemCount / columns + 1 && _iAdjustedScrollPosY > 0 && _iCurrentRow < columns) {
			// Column-major numbering: index = column * columns + row.
			_iIndex = columns * _iCurrentCol + _iCurrentRow;
			if (_iIndex < itemCount && _iPosRemainderX < cellWidths[_iIndex] && _iPosRemainderY < cellHeights[_iIndex]) {
				return _iIndex;
			}
		}
		return _iNotFound;
	}

	/**
	 * Each fill writes itemCount entries; a later setItemCount discards them.
	 */
	public final void fillColWidths(final int _iValue) {
		for (int _i = 0; _i < itemCount; ++_i) {
			colWidths[_i] = _iValue;
		}
	}

	public final void fillRowHeights(final int _iValue) {
		for (int _i = 0; _i < itemCount; ++_i) {
			rowHeights[_i] = _iValue;
		}
	}

	public final void fillCellWidths(final int _iValue) {
		for (int _i = 0; _i < itemCount; ++_i) {
			cellWidths[_i] = _iValue;
		}
	}

	public final void fillCellHeights(final int _iValue) {
		for (int _i = 0; _i < itemCount; ++_i) {
			cellHeights[_i] = _iValue;
		}
	}

	public final int getFirstCellWidth(final int currentToolIndex) {
		// Reads cellWidths[0], so it throws when itemCount is 0.
		return cellWidths[0];
	}

	/**
	 * Sums the widths of the columns before the item's column, then adds scrollX; for orientation
	 * 0 with 3 columns, index 5 is column 2, so x = colWidths[0] + colWidths[1] + scrollX.
	 */
	public final int getItemX(final int _iIndex) {
		int _iColumn = 0;
		if (orientation == 0) {
			_iColumn = _iIndex % columns;
		} else {
			_iColumn = _iIndex / columns;
		}
		int _iItemX = 0;
		for (int _i = 0; _i < _iColumn; ++_i) {
			_iItemX += colWidths[_i];
		}
		return _iItemX + scrollX;
	}

	public final int getItemY(final int _iIndex) {
		return getOffset(_iIndex, true);
	}

	public final void setOrientation(final int _iOrientation) {
		orientation = _iOrientation;
	}

	public final void setItemCount(final int _iItemCount) {
		// Reallocates all four arrays, zeroing any sizes set before.
		itemCount = _iItemCount;
		cellWidths = new int[itemCount];
		cellHeights = new int[itemCount];
		colWidths = new int[itemCount];
		rowHeights = new int[itemCount];
	}

	public final void setColumns(final int _iColumns) {
		columns = _iColumns;
	}

	public final void setScrollX(final int _iScrollX) {
		scrollX = _iScrollX;
	}

	public final void setMinWidth(final int _iWidth) {
		minWidth = _iWidth;
	}

	public final void setMinHeight(final int _iHeight) {
		minHeight = _iHeight;
	}

	public final void stopFling() {
		flingX = 0;
		flingY = 0;
		ScrollGrid.scrolling = false;
	}

	public final int getItemCount() {
		return itemCount;
	}

	public final int getScrollX() {
		return scrollX;
	}

	public final int getScrollY() {
		return scrollY;
	}

	public final int getMinWidth() {
		return minWidth;
	}

	public final int getMinHeight() {
		return minHeight;
	}

	/**
	 * In orientation 0 every column is taken as colWidths[0] wide. Otherwise it sums
	 * ceil(itemCount / columns) column widths, for example (7 + 2) / 3 = 3 for 7 items, and never
	 * returns less than minWidth.
	 */
	public final int getContentWidth() {
		int _iContentWidth = 0;
		if (orientation == 0) {
			if (colWidths != null && colWidths.length != 0) {
				_iContentWidth = colWidths[0] * columns;
			}
		} else {
			final int _iNumberOfColumns = (itemCount + (columns - 1)) / columns;
			for (int _i = 0; _i < _iNumberOfColumns; ++_i) {
				_iContentWidth += colWidths[_i];
			}
			if (_iContentWidth < minWidth) {
				_iContentWidth = minWidth;
			}
		}
		return _iContentWidth;
	}

	public final int getContentHeight() {
		int _iContentHeight = 0;
		if (orientation == 0) {
			// Reads rowHeights at each row's first item index: 0, columns, 2 * columns and so on.
			for (int _i = 0; _i < itemCount; _i += columns) {
				_iContentHeight += rowHeights[_i];
			}
			if (_iContentHeight < minHeight) {
				_iContentHeight = minHeight;
			}
		} else {
			_iContentHeight = rowHeights[0] * columns;
		}
		return _iContentHeight;
	}

	/**
	 * Meant to be called once per frame: shrinks the fling and applies it. With decay 4 a fling of
	 * 100 goes 75, 56, 42 and so on, reaching 0 through integer truncation (1 * 3 / 4 = 0).
	 */
	public final void updateScroll() {
		final int _iScrollX = (flingX != 0) ? (flingX * (decayFactor - 1) / decayFactor) : 0;
		final int _iScrollY = (flingY != 0) ? (flingY * (decayFactor - 1) / decayFactor) : 0;
		flingX = _iScrollX;
		flingY = _iScrollY;
		scrollBy(_iScrollX, _iScrollY);
		// scrolling turns true only for a move of more than 15 on either axis since the previous
		// call.
		ScrollGrid.scrolling = (((Math.abs(scrollX - lastScrollX) > 15) || (Math.abs(scrollY - lastScrollY) > 15)) && (lastScrollX != scrollX || lastScrollY != scrollY));
		lastScrollX = scrollX;
		lastScrollY = scrollY;
	}

	/**
	 * Adds scrollY only when _bAddScroll is true.
	 */
	public final int getOffset(final int _iIndex, final boolean _bAddScroll) {
		// The row is index / columns in orientation 0 and index % columns otherwise; Y is the sum
		// of the earlier row heights.
		int _iRow = 0;
		if (orientation == 0) {
			_iRow = _iIndex / columns;
		} else {
			_iRow = _iIndex % columns;
		}
		int _iItemY = 0;
		for (int _i = 0; _i < _iRow; ++_i) {
			_iItemY += rowHeights[_i];
		}
		return _iItemY + (_bAddScroll ? scrollY : 0);
	}

	static {
		ScrollGrid.selectedIndex = -1;
		ScrollGrid.scrolling = false;
	}
}
