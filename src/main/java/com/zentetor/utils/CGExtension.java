/*
 * Stateless static helpers that centre a rectangle on a point, shift a rectangle into or out of a
 * reference rectangle's coordinates, and test strict containment.
 */
package com.zentetor.utils;

import android.graphics.PointF;
import android.graphics.RectF;

public class CGExtension {

	public enum RectCornerType {
		TopLeft, TopRight, BottomRight, BottomLeft
	}

	/**
	 * Only the width and height of size are read: centre (10,20) with a 4 by 6 size gives left 8,
	 * top 17, right 12, bottom 23.
	 */
	public static RectF getRectMadeWithCenter(PointF center, RectF size) {
		PointF origin = new PointF(center.x - size.width() * 0.5f, center.y - size.height() * 0.5f);
		return new RectF(origin.x, origin.y, origin.x + size.width(), origin.y + size.height());
	}

	public static RectF convertRectFromLocalRect(RectF rect, RectF referenceRect) {
		RectF returnValue = new RectF();
		returnValue.left = rect.left + referenceRect.left;
		returnValue.top = rect.top + referenceRect.top;
		float width = rect.width();
		float height = rect.height();
		returnValue.right = returnValue.left + width;
		returnValue.bottom = returnValue.top + height;
		return returnValue;
	}

	/**
	 * Inverse of convertRectFromLocalRect: it subtracts referenceRect's left and top and keeps the
	 * width and height.
	 */
	public static RectF convertRectToLocalRect(RectF rect, RectF referenceRect) {
		RectF returnValue = new RectF();
		returnValue.left = rect.left - referenceRect.left;
		returnValue.top = rect.top - referenceRect.top;
		float width = rect.width();
		float height = rect.height();
		returnValue.right = returnValue.left + width;
		returnValue.bottom = returnValue.top + height;
		return returnValue;
	}

	/**
	 * Both containment tests use strict comparisons, so a point on an edge, or a subRect sharing
	 * any edge with parentRect, counts as not contained.
	 */
	public static boolean rectContainsPoint(RectF rect, PointF point) {
		return (rect.left < point.x && rect.right > point.x && rect.top < point.y && rect.bottom > point.y);
	}

	public static boolean rectContainsRect(RectF parentRect, RectF subRect) {
		return (parentRect.left < subRect.left && parentRect.right > subRect.right && parentRect.top < subRect.top && parentRect.bottom > subRect.bottom);
	}

}
