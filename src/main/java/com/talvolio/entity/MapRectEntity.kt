/*
 * Represents an axis-aligned rectangle with Double edges and answers point, overlap and
 * containment queries about it. The queries assume left ≤ right and top ≤ bottom, which normalize
 * restores by swapping edges, so callers who set the public fields directly should call normalize
 * first. intersectRect builds its result through setRect, which normalizes it.
 */
package com.talvolio.entity

class MapRectEntity {
    var left = 0.0
    var top = 0.0
    var right = 0.0
    var bottom = 0.0

    /**
     * Private, so only intersectRect fills a rectangle this way; the trailing normalize lets edges
     * be passed in either order.
     */
    private fun setRect(left: Double, top: Double, right: Double, bottom: Double) {
        this.left = left
        this.top = top
        this.right = right
        this.bottom = bottom
        normalize()
    }

    fun normalize() {
        if (left > right) {
            val l: Double = left
            left = right
            right = l
        }
        if (top > bottom) {
            val t = top
            top = bottom
            bottom = t
        }
    }

    /**
     * Bounds are inclusive, so (10, 0) counts as inside (0, 0, 10, 10).
     */
    fun isPointInRect(x: Double, y: Double): Boolean {
        return x >= left && x <= right && y >= top && y <= bottom
    }

    /**
     * True as soon as any one of rect's four corners lies inside this rectangle.
     */
    fun isIntersectRect(rect: MapRectEntity): Boolean {
        return isPointInRect(rect.left, rect.top) ||
                isPointInRect(rect.right, rect.top) ||
                isPointInRect(rect.right, rect.bottom) ||
                isPointInRect(rect.left, rect.bottom)
    }

    //包含矩形
    fun isContainRect(rect: MapRectEntity): Boolean {
        return isPointInRect(rect.left, rect.top) &&
                isPointInRect(rect.right, rect.top) &&
                isPointInRect(rect.right, rect.bottom) &&
                isPointInRect(rect.left, rect.bottom)
    }

    /**
     * Takes the first branch whose corner of rect lies inside, keeping rect's edges on that side
     * and this rectangle's edges elsewhere; for example this (0, 0, 10, 10) and rect (5, 5, 15, 8)
     * give (5, 5, 10, 8). Returns null when no corner of rect is inside.
     */
    fun intersectRect(rect: MapRectEntity): MapRectEntity? {
        if (isContainRect(rect)) {
            // Returns the argument instance itself, not a new rectangle.
            return rect
        }
        val result = MapRectEntity()
        if (isPointInRect(rect.left, rect.top)) {
            if (isPointInRect(rect.left, rect.bottom)) {
                result.setRect(rect.left, rect.top, right, rect.bottom)
            } else {
                result.setRect(rect.left, rect.top, right, bottom)
            }
        } else if (isPointInRect(rect.left, rect.bottom)) {
            if (isPointInRect(rect.right, rect.bottom)) {
                result.setRect(rect.left, top, rect.right, rect.bottom)
            } else {                    //left, bottom
                result.setRect(rect.left, top, right, rect.bottom)
            }
        } else if (isPointInRect(rect.right, rect.bottom)) {
            if (isPointInRect(rect.right, rect.top)) {
                result.setRect(left, rect.top, rect.right, rect.bottom)
            } else {
                result.setRect(left, top, rect.right, rect.bottom)
            }
        } else if (isPointInRect(rect.right, rect.top)) {
            if (isPointInRect(rect.left, rect.top)) {
                result.setRect(rect.left, rect.top, rect.right, bottom)
            } else {                    //right, top
                result.setRect(left, rect.top, rect.right, bottom)
            }
        } else {
            return null
        }
        return result
    }

    override fun hashCode(): Int {
        return left.hashCode() + top.hashCode() + right.hashCode() + bottom.hashCode()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other is MapRectEntity) {
            val rect = other as MapRectEntity?
            return rect!!.left == left && rect.top == top &&
                    rect.right == right && rect.bottom == bottom
        }
        return false
    }
}
