/*
 * Mutable pair of doubles that serves both as a geographic point (x longitude, y latitude in
 * CoordinateConverter) and as a plane point. It offers exact value equality with a matching hash,
 * tolerance comparisons per axis or on both axes, vector sum, difference and distance, and a
 * clone.
 */
package caldavo.devcomponent.ga_android.utility;

import java.io.Serializable;

public class DPoint implements Serializable, Cloneable
{

    private static final long serialVersionUID = 6208883401013217584L;

    public DPoint()
    {
        super();
    }

    public DPoint(double dx, double dy)
    {
        super();
        x = dx;
        y = dy;
    }


    public double x = 0.0;
    public double y = 0.0;

    @Override
    public boolean equals(Object rhs)
    {
        if (!(rhs instanceof DPoint))
            return false;
        DPoint rp = (DPoint) rhs;
        // Exact == comparison on both axes, with no tolerance.
        return (x == rp.x && y == rp.y);
    }

    @Override
    public int hashCode()
    {
        // Zero is normalised first so that 0.0 and −0.0, which equals treats as equal, give the
        // same hash.
        long bx = Double.doubleToLongBits(x == 0.0 ? 0.0 : x);
        long by = Double.doubleToLongBits(y == 0.0 ? 0.0 : y);
        return 31 * (int) (bx ^ (bx >>> 32)) + (int) (by ^ (by >>> 32));
    }

    @Override
    public String toString()
    {
        return String.format("%f,%f", x, y);
    }

    /**
     * True only when both differences are strictly below dNpx; (0,0) against (1,0.5) with dNpx 1
     * is false because |Δx| = 1 is not below 1.
     */
    public boolean equalInNpxAND(DPoint comp, double dNpx)
    {
        if (Math.abs(x - comp.x) < dNpx && Math.abs(y - comp.y) < dNpx)
            return true;
        else
            return false;
    }

    /**
     * True when either axis alone is within tolerance, so points far apart on x still match if
     * their y values are close.
     */
    public boolean equalInNpxOR(DPoint pt, double dNpx)
    {
        if (Math.abs(this.x - pt.x) < dNpx || Math.abs(this.y - pt.y) < dNpx)
            return true;
        else
            return false;
    }

    /* 加算 */
    public DPoint plus(DPoint pt)
    {
        // Returns a new point; neither operand is modified.
        return new DPoint(this.x + pt.x, this.y + pt.y);
    }

    /* 減算 */
    public DPoint minus(DPoint pt)
    {
        return new DPoint(this.x - pt.x, this.y - pt.y);
    }

    /* 距離 */
    public double distance(DPoint caption)
    {
        return Math.sqrt(Math.pow(x - caption.x, 2) + Math.pow(y - caption.y, 2));
    }

    public DPoint clone()
    {
        DPoint newPt = null;
        try
        {
            // super.clone already copies both fields. The catch cannot fire because the class
            // implements Cloneable, so null is not returned.
            newPt = (DPoint) super.clone();

            newPt.x = x;
            newPt.y = y;
        }
        catch (CloneNotSupportedException e)
        {
        }
        return newPt;
    }

}
