/*
 * Checks LineIntersectionUtils on a unit square: the polygon form must yield exactly two boundary
 * crossings, and the rectangle form must return the first of them.
 */
package com.talbero.workflow.zk.controller;

import java.awt.Polygon;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Set;

import junit.framework.TestCase;

import org.apache.log4j.Logger;

public class LineIntersectionUtilsSaTestSuite extends TestCase {
    public void testIntersections() {
        try {
            int[] xPoints = {1, 2, 2, 1};
            int[] yPoints = {1, 1, 2, 2};
            Polygon poly = new Polygon(xPoints, yPoints, 4);
            // The line follows x + y = 3.8, so it crosses the square at (2, 1.8) on side x = 2 and
            // (1.8, 2) on side y = 2; the lines x = 1 and y = 1 are met outside the square.
            Line2D.Double line = new Line2D.Double(2.5, 1.3, 1.3, 2.5);
            Set<Point2D> intersections = LineIntersectionUtils.getIntersections(poly, line);
            assertNotNull(intersections);
            assertFalse(intersections.isEmpty());
            assertEquals(2, intersections.size());
            for (Point2D point : intersections) {
                LOGGER.debug("Point = " + point);
            }
            // The rectangle below is the same square as the polygon.
            Point2D first = intersections.iterator().next();
            Rectangle2D.Double rect = new Rectangle2D.Double(1, 1, 1, 1);
            Point2D point = LineIntersectionUtils.getFirstIntersectionPointLineAndRect(line, rect);
            assertNotNull(point);
            assertEquals(first, point);
        } catch (Exception e) {
            fail(e.getLocalizedMessage());
        }
    }

    private static final Logger LOGGER = Logger.getLogger(LineIntersectionUtilsSaTestSuite.class);
}
