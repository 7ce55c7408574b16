/*
 * Holds a straight segment between two Points, built from an edge element's two waypoint children
 * or from a ready list, plus a matching Line2D.Double for drawing and intersection math. Without
 * its own equals or hashCode, Line matches map keys only by instance.
 */
package com.talbero.workflow.zk.controller;

import java.awt.geom.Line2D;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.jdom.Attribute;
import org.jdom.DataConversionException;
import org.jdom.Element;

public class Line {

    public Line(Element inEdge) {
        List<Element> elements = (List<Element>) inEdge.getChildren();
        final List<Point> points = new ArrayList<>();
        assert (elements.size() == 2);
        for (Element waypoint : elements) {
            points.add(createPoint(waypoint));
        }
        populatePointsAndLine(points);
    }

    public Line(List<Point> inPoints) {
        populatePointsAndLine(inPoints);
    }

    /**
     * Uses only the first two entries; fewer throws IndexOutOfBoundsException. For (0,0) and
     * (10,5) the Line2D runs from (0,0) to (10,5).
     */
    private void populatePointsAndLine(List<Point> inPoints) {
        _point1 = inPoints.get(0);
        _point2 = inPoints.get(1);
        _line2D = new Line2D.Double(_point1.getX(), _point1.getY(), _point2.getX(), _point2.getY());
    }

    public Point getStartPoint() {
        return _point1;
    }

    public Point getEndPoint() {
        return _point2;
    }

    public Line2D.Double getLine2D() {
        return _line2D;
    }




    /**
     * Reads x and y as doubles; a non-numeric value is logged and null returned.
     */
    private Point createPoint(Element inWaypoint) {
        Attribute x = inWaypoint.getAttribute("x");
        Attribute y = inWaypoint.getAttribute("y");
        try {
            return new Point(x.getDoubleValue(), y.getDoubleValue());
        } catch (DataConversionException inEx) {
            LOGGER.error(inEx.getLocalizedMessage(), inEx);
        }
        return null;
    }

    private Line2D.Double _line2D;
    private Point _point1;
    private Point _point2;
    private static final Logger LOGGER = Logger.getLogger(Line.class);
}
