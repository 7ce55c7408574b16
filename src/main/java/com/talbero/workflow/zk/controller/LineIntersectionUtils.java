package com.talbero.workflow.zk.controller;

import java.awt.Polygon;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.LinkedHashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Computes where a line segment crosses the border of a polygon or a rectangle.
 */
public class LineIntersectionUtils {

    /**
     * Returns all points where the segment crosses the polygon's edges. Edge i runs from point i to
     * point i+1, the last one closing back to point 0.
     *
     * @param inPolygon The polygon whose edges are tested
     * @param inLine The segment to intersect with the edges
     * @return The intersection points in edge order; empty if there are none
     */
    @NotNull
    public static Set<Point2D> getIntersections(@NotNull Polygon inPolygon, @NotNull Line2D inLine) {
        Set<Point2D> intersections = new LinkedHashSet<>();
        int n = inPolygon.npoints;
        for (int i = 0; i < n; i++) {
            int j = (i + 1) % n;
            Point2D point = getIntersection(inLine, inPolygon.xpoints[i], inPolygon.ypoints[i], inPolygon.xpoints[j], inPolygon.ypoints[j]);
            if (point != null) {
                intersections.add(point);
            }
        }
        return intersections;
    }

    /**
     * Returns the first point where the segment crosses the rectangle's border. The edges are taken
     * in the same order as getIntersections on the polygon (x,y), (x+w,y), (x+w,y+h), (x,y+h).
     *
     * @param inLine The segment to intersect with the border
     * @param inRect The rectangle whose border is tested
     * @return The first intersection point, or null if the segment does not cross the border
     */
    @Nullable
    public static Point2D getFirstIntersectionPointLineAndRect(@NotNull Line2D inLine, @NotNull Rectangle2D inRect) {
        double[] xs = {inRect.getX(), inRect.getX() + inRect.getWidth(), inRect.getX() + inRect.getWidth(), inRect.getX()};
        double[] ys = {inRect.getY(), inRect.getY(), inRect.getY() + inRect.getHeight(), inRect.getY() + inRect.getHeight()};
        for (int i = 0; i < 4; i++) {
            int j = (i + 1) % 4;
            Point2D point = getIntersection(inLine, xs[i], ys[i], xs[j], ys[j]);
            if (point != null) {
                return point;
            }
        }
        return null;
    }

    /**
     * Intersects the segment with the edge (x1,y1)-(x2,y2). Parallel segments give null. The point is
     * computed along the edge, so on an axis-parallel edge its fixed coordinate is exact.
     */
    @Nullable
    private static Point2D getIntersection(Line2D inLine, double inX1, double inY1, double inX2, double inY2) {
        double lineDx = inLine.getX2() - inLine.getX1();
        double lineDy = inLine.getY2() - inLine.getY1();
        double edgeDx = inX2 - inX1;
        double edgeDy = inY2 - inY1;
        double denominator = lineDx * edgeDy - lineDy * edgeDx;
        if (denominator == 0) {
            return null;
        }
        double startDx = inX1 - inLine.getX1();
        double startDy = inY1 - inLine.getY1();
        // t is the position along the segment, u along the edge; both must lie in [0, 1].
        double t = (startDx * edgeDy - startDy * edgeDx) / denominator;
        double u = (startDx * lineDy - startDy * lineDx) / denominator;
        if (t < 0 || t > 1 || u < 0 || u > 1) {
            return null;
        }
        return new Point2D.Double(inX1 + u * edgeDx, inY1 + u * edgeDy);
    }
}
