/*
 * Axis-aligned rectangle of doubles stored as top, left, right and bottom, with centre, size,
 * point containment and overlap helpers. getWidth, getHeight, getCenter and contains work with
 * either edge order, while intersectsWith assumes top ≥ bottom and left ≤ right, as with
 * latitude-style y values.
 */
package caldavo.devcomponent.ga_android.utility;

import java.io.Serializable;

public class DRect implements Serializable, Cloneable
{

    private static final long serialVersionUID = -3560430980327210966L;

    public DRect()
    {
        super();
    }

    /**
     * The parameter order is top, left, right, bottom.
     */
    public DRect(double dTop, double dLeft, double dRight, double dBottom)
    {
        super();
        top = dTop;
        left = dLeft;
        right = dRight;
        bottom = dBottom;
    }

    public double top = 0.0;
    public double left = 0.0;
    public double right = 0.0;
    public double bottom = 0.0;


    public DPoint getCenter()
    {
        DPoint ptBuff = new DPoint();
        ptBuff.x = left + (right - left) / 2;
        // Equals (top + bottom) / 2 whichever edge is larger; top 10 and bottom 4 give 7.
        ptBuff.y = top - (top - bottom) / 2;
        return ptBuff;
    }

    public double getWidth()
    {
        return Math.abs(right - left);
    }

    public double getHeight()
    {
        return Math.abs(top - bottom);
    }

    public boolean contains(double x, double y)
    {
        // Edges are ordered with min/max so inverted rectangles still work, and all bounds are
        // inclusive. As named, dTop and dRight are the lower and upper y bounds, and dLeft and
        // dBottom the lower and upper x bounds.
        double dTop = Math.min(top, bottom);
        double dRight = Math.max(top, bottom);
        double dLeft = Math.min(left, right);
        double dBottom = Math.max(left, right);

        return (dLeft <= x && x <= dBottom && dTop <= y && y <= dRight);
    }

    public boolean intersectsWith(DRect rect)
    {
        int ret = 0;

        // Vertical overlap requires rect's top or bottom edge to lie within [bottom, top] of this
        // rectangle.
        if ((rect.top <= top && bottom <= rect.top) || (rect.bottom <= top && bottom <= rect.bottom))
        {
            ret = 1;
        }

        if (ret == 1)
        {
            // Horizontal overlap then requires rect's left or right edge within [left, right]. For
            // this = (top 10, left 0, right 10, bottom 0) and rect = (top 5, left 5, right 15,
            // bottom −5), 5 lies in [0, 10] on both checks, so the result is true.
            if (!(left <= rect.left && rect.left <= right) && !(left <= rect.right && rect.right <= right))
            {
                ret = 0;
            }
        }

        return (ret != 0) ? true : false;
    }

    public DRect clone()
    {
        DRect newRc = null;
        try
        {
            // super.clone already copies all four fields, and DRect is Cloneable, so the catch
            // does not fire in practice.
            newRc = (DRect) super.clone();
            newRc.top = top;
            newRc.left = left;
            newRc.right = right;
            newRc.bottom = bottom;
        }
        catch (Exception e)
        {
        }
        return newRc;
    }
}
