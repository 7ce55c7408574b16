package com.talbero.workflow.zk.controller;

import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.log4j.Logger;
import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.Namespace;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This class allows access to a JDOM initialization document, but wraps all the data in convenient
 * helper objects to provide a rich application layer that is easy to use and easy to understand.
 * This allows complex operations on a JDOM document to be accomplished without the programmer having to parse
 * Element structures and understand the structure of a BPMN file.
 */
public class BpmnDocumentAccessor {

    /**
     * The maps are filled from the document right away. After that, shapes and edges reflect the
     * document as it was built and do not follow later changes to it.
     */
    public BpmnDocumentAccessor(@NotNull Document inDocument) {
        _document = inDocument;
        populateShapeAndEdges();
    }

    public BpmnDocumentAccessor(@NotNull String inString) {
        SAXBuilder builder = new SAXBuilder();
        // These three features stop the parser from fetching external entities or an external DTD
        // while reading the string.
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        try {
            _document = builder.build(new StringReader(inString));
            populateShapeAndEdges();
        } catch (IOException | JDOMException ioe) {
            LOGGER.error(ExceptionUtils.getStackTrace(ioe));
            throw new IllegalArgumentException(ioe);
        }

    }

    /*
    Access the underlying Document object to do esoteric operations.
     */
    public Document getDocument() {
        return _document;
    }

    /**
     * Clipping, id pairing and rewriting must run in this order. Pairing matches clipped lines to
     * the original edges by position.
     */
    public Document cloneDocumentAndUpdateEdgesClippedToShapeBoundaries() {
        List<Line> clippedEdges = computeEdgesClippedToIntersectionPoints();
        Map<Line, List<String>> newEdges = createNewEdgesToConnectionIds(clippedEdges);
        return updateDocumentEdgesClippedToIntersectionPoints(newEdges);
    }

    public Rectangle[] getShapesThatLineConnects(@NotNull Line inLine) {
        // The ids come from splitting the edge's bpmnElement on "-". Both ids must name a
        // BPMNShape in the plane, or the returned array holds null.
        List<String> shapeIds = _edgesToConnectionIds.get(inLine);
        assert shapeIds.size() == 2;
        List<Rectangle> rectangles = new ArrayList<>();
        for (String shapeId : shapeIds) {
            rectangles.add(_idsToShapes.get(shapeId));
        }
        return rectangles.toArray(new Rectangle[rectangles.size()]);
    }

    public void drawShapesAndEdges(@NotNull Graphics2D inG2) {
        drawShapesAndEdges(inG2, false);
    }

    public void drawShapesAndEdges(@NotNull Graphics2D inG2, boolean inTruncateEdgesToIntersections) {
        Collection<Line> edges;
        if (inTruncateEdgesToIntersections) {
            edges = computeEdgesClippedToIntersectionPoints();
        } else {
            edges = getEdges();
        }
        for (Line line : edges) {
            inG2.draw(line.getLine2D());
        }
        for (Rectangle rectangle : getShapes()) {
            inG2.draw(rectangle.getRectangle2D());
        }
    }

    /**
     * Endpoints with no intersection are dropped, so the list can hold fewer than two points per
     * edge.
     */
    List<Point2D> computeAllIntersectionPointsOnShapeBoundaries() {
        return computeAllIntersectionPointsOnShapeBoundaries(getEdges());
    }

    /**
     * Given a set of edges, returns the intersection points between those edges and the boundaries of the
     * shapes they connect.
     *
     * @param inLines The edges to intersect with the shapes they connect
     * @return The non-null intersection points of the given edges with the shapes they connect
     */
    private List<Point2D> computeAllIntersectionPointsOnShapeBoundaries(@NotNull Collection<Line> inLines) {
        List<Point2D> points = new ArrayList<>();
        for (Line line : inLines) {
            Point2D[] pointsArr = computeIntersectionPointsOnShapeBoundaries(line);
            for (Point2D point : pointsArr) {
                addIfNotNull(points, point);
            }
        }
        return points;
    }


    /**
     * Given an edge, finds the 2 shapes that the edge connects (asserted to be exactly 2 shapes) and computes
     * the first intersection point of the edge with the Rectangle2D of each shape.
     *
     * @param inLine The line source and destination to compute intersections
     * @return Two points of intersection, with the origin shape first and the destination shape second;
     *         an entry may be null
     */
    private Point2D[] computeIntersectionPointsOnShapeBoundaries(@NotNull Line inLine) {
        Rectangle[] rectangles = getShapesThatLineConnects(inLine);
        assert (rectangles.length == 2);
        Rectangle2D origin = rectangles[0].getRectangle2D();
        Rectangle2D dest = rectangles[1].getRectangle2D();
        Point2D[] points = new Point2D[2];
        // Origin comes first, then destination, following the order of ids in the edge's
        // bpmnElement.
        points[0] = LineIntersectionUtils.getFirstIntersectionPointLineAndRect(inLine.getLine2D(), origin);
        points[1] = LineIntersectionUtils.getFirstIntersectionPointLineAndRect(inLine.getLine2D(), dest);
        return points;
    }

    private <T> void addIfNotNull(Collection<T> inColl, T inVal) {
        if (inVal != null) {
            inColl.add(inVal);
        }
    }

    Collection<Rectangle> getShapes() {
        return _idsToShapes.values();
    }

    Collection<Line> getEdges() {
        return _edgesToConnectionIds.keySet();
    }


    @NotNull
    Document updateDocumentEdgesClippedToIntersectionPoints(@NotNull Map<Line, List<String>> inNewEdgesToIds) {
        // The document is cloned so this accessor's own document and maps stay as they were.
        Document cloned = (Document) _document.clone();
        Element plane = getBpmnPlaneElement(cloned);
        if (plane != null) {
            List<Element> replacementEdgesAndShapes = new ArrayList<>();
            List<Element> origEdges = new ArrayList<>();
            List children = plane.getChildren();
            if (children != null && !children.isEmpty()) {
                // Edges are collected to be dropped. Every other child is cloned, and the clone
                // has no parent, so setContent below can add it.
                for (Element edgeOrShape : (List<Element>) children) {
                    if (edgeOrShape.getName().equals("BPMNEdge")) {
                        origEdges.add(edgeOrShape);
                    } else {
                        replacementEdgesAndShapes.add((Element) edgeOrShape.clone());
                    }
                }
            }


            // each of the below structures can store edges of a different namespace, but all in this BPMN doc
            // will be the same, so we just pick ONE to clone below
            // it'd be mighty weird for this not to be the case, so we will just assert on it to see if it ever does happen
            if (!origEdges.isEmpty()) {
                // The namespace and waypoint element name come from the first original edge. If
                // the plane has no edges, no new edges are written even when the map is not empty.
                Namespace edgeNs = origEdges.get(0).getNamespace();
                assert (origEdges.get(0).getChildren().size() == 2);
                Namespace waypointNs = ((Element) origEdges.get(0).getChildren().get(0)).getNamespace();
                String waypointName = ((Element) origEdges.get(0).getChildren().get(0)).getName();
                for (Map.Entry<Line, List<String>> lineListEntry : inNewEdgesToIds.entrySet()) {
                    Element newEdge = new Element("BPMNEdge", edgeNs);
                    List<String> connectionIds = lineListEntry.getValue();
                    assert (connectionIds.size() == 2);
                    // The id is written as "first-second", the same form that
                    // getIdsOfShapesConnectedTo splits on "-". Ids that contain "-" would split
                    // into more than two parts.
                    newEdge.setAttribute("bpmnElement", connectionIds.get(0) + "-" + connectionIds.get(1));
                    List<Element> newWaypoints = new ArrayList<>();
                    Element start = new Element(waypointName, waypointNs);
                    Element end = new Element(waypointName, waypointNs);
                    // String.valueOf on a double always keeps a fraction, so 100 is written as
                    // "100.0".
                    start.setAttribute("x", String.valueOf(lineListEntry.getKey().getStartPoint().getX()));
                    start.setAttribute("y", String.valueOf(lineListEntry.getKey().getStartPoint().getY()));
                    newWaypoints.add(start);
                    end.setAttribute("x", String.valueOf(lineListEntry.getKey().getEndPoint().getX()));
                    end.setAttribute("y", String.valueOf(lineListEntry.getKey().getEndPoint().getY()));
                    newWaypoints.add(end);
                    newEdge.setContent(newWaypoints);
                    replacementEdgesAndShapes.add(newEdge);
                }
            }


            // The new plane content keeps the non-edge children in their original order, with all
            // rebuilt edges appended after them.
            plane.setContent(replacementEdgesAndShapes);
        }
        return cloned;
    }

    /**
     * Each edge yields exactly one line, so the result is as long as getEdges(). The test checks
     * this count.
     */
    List<Line> computeEdgesClippedToIntersectionPoints() {
        List<Line> lines = new ArrayList<>();
        for (Line line : _edgesToConnectionIds.keySet()) {
            Point2D[] pointsArr = computeIntersectionPointsOnShapeBoundaries(line);
            List<Point> points = new ArrayList<>();
            // If the origin has no intersection, the original start point is kept.
            if (pointsArr[0] != null) {
                points.add(new Point(pointsArr[0].getX(), pointsArr[0].getY()));
            } else {
                points.add(line.getStartPoint());
            }
            // If the destination has no intersection, the original end point is kept.
            if (pointsArr[1] != null) {
                points.add(new Point(pointsArr[1].getX(), pointsArr[1].getY()));
            } else {
                points.add(line.getEndPoint());
            }

            lines.add(new Line(points));
        }

        return lines;
    }


    /**
     * Given the edges to connection ids, reconstitute a new mapping, of new lines (which are presumed to just be clipped versions of the old lines)
     * to the connection IDs.
     *
     * @param inNewEdges The edges to reconstitute from; just a new list of clipped lines is what is normally sent in from the algo
     * @return The new map of edges to connections ids
     */
    Map<Line, List<String>> createNewEdgesToConnectionIds(List<Line> inNewEdges) {
        // Pairing by index works only if inNewEdges was built by iterating this same keySet in its
        // current order, with the map unchanged in between.
        Map<Line, List<String>> newEdgesToConnectionIds = new HashMap<>();
        Line[] newLinesArr = inNewEdges.toArray(new Line[inNewEdges.size()]);
        Line[] oldLinesArr = _edgesToConnectionIds.keySet().toArray(new Line[inNewEdges.size()]);
        assert (newLinesArr.length == oldLinesArr.length);
        for (int i = 0; i < oldLinesArr.length; i++) {
            List<String> connectionIds = _edgesToConnectionIds.get(oldLinesArr[i]);
            newEdgesToConnectionIds.put(newLinesArr[i], connectionIds);
        }
        return newEdgesToConnectionIds;
    }

    boolean documentTextAreEqual(@NotNull BpmnDocumentAccessor inBpmnDocumentAccessor) {
        XMLOutputter x = new XMLOutputter();
        // Documents are compared by their serialized text from the default XMLOutputter format,
        // not by structure.
        return x.outputString(_document).equals(x.outputString(inBpmnDocumentAccessor.getDocument()));
    }

    Map<Line, List<String>> getEdgesToConnectionIds() {
        return _edgesToConnectionIds;
    }

    @Nullable
    private String[] getIdsOfShapesConnectedTo(Element inEdge) {
        if (!inEdge.getName().equals("BPMNEdge")) {
            return null;
        }
        Attribute attr = inEdge.getAttribute("bpmnElement");
        String shapeIdsConnected = attr.getValue();
        // For example, "Task_1-Task_2" splits into ["Task_1", "Task_2"].
        return shapeIdsConnected.split("-");
    }

    @Nullable
    private static Element getBpmnPlaneElement(Document inDocument) {
        // Names are compared without namespace. The plane is the first child of the first
        // BPMNDiagram that has any children.
        for (Element element : (List<Element>) inDocument.getRootElement().getChildren()) {
            if (element.getName().equals("BPMNDiagram")) {
                List<Element> children = element.getChildren();
                if (!children.isEmpty()) {
                    return children.get(0);
                }
            }
        }
        return null;
    }

    @NotNull
    private List<Element> getShapesAndEdges(Document inDocument) {
        Element plane = getBpmnPlaneElement(inDocument);
        if (plane == null) {
            return new ArrayList<Element>();
        }
        List children = plane.getChildren();
        if (children != null && !children.isEmpty()) {
            // This returns the plane's own child list, not a copy.
            return children;
        } else {
            return new ArrayList<Element>();
        }
    }

    private void populateShapeAndEdges() {
        // Shapes and edges are read in one pass, so an edge may appear before the shapes it
        // connects.
        for (Element shapeOrEdge : getShapesAndEdges(_document)) {
            if (shapeOrEdge.getName().equals("BPMNShape")) {
                Attribute attr = shapeOrEdge.getAttribute("bpmnElement");
                String shapeId = attr.getValue();
                assert (shapeOrEdge.getChildren().size() == 1);
                // The first child is taken as the bounds. The size check runs only when assertions
                // are enabled.
                Element bounds = (Element) shapeOrEdge.getChildren().get(0);
                Attribute x = bounds.getAttribute("x");
                Attribute y = bounds.getAttribute("y");
                Attribute w = bounds.getAttribute("width");
                Attribute h = bounds.getAttribute("height");
                LOGGER.debug("Found a shape of id " + shapeId + " which has the following bounds attributes : x = " + x.getValue() + " ; y = " +
                        y.getValue() + " ; w = " + w.getValue() + " ; h = " + h.getValue());
                Rectangle rect = new Rectangle(shapeOrEdge);
                _idsToShapes.put(shapeId, rect);
            } else if (shapeOrEdge.getName().equals("BPMNEdge")) {
                Attribute attr = shapeOrEdge.getAttribute("bpmnElement");
                String shapeIdsConnected = attr.getValue();
                LOGGER.debug("Found an edge that connects these shape ids : " + shapeIdsConnected + " ; here are the way-points :");
                List<Element> elements = shapeOrEdge.getChildren();
                assert (elements.size() == 2);
                for (Element waypoint : elements) {
                    Attribute x = waypoint.getAttribute("x");
                    Attribute y = waypoint.getAttribute("y");
                    LOGGER.debug(" x = " + x.getValue() + " ; y = " + y.getValue());
                }
                String[] connectedTo = getIdsOfShapesConnectedTo(shapeOrEdge);
                Line line = new Line(shapeOrEdge);
                assert (connectedTo != null);

                // Line does not override equals or hashCode, so keys compare by identity and each
                // edge element gets its own entry.
                List<String> displaced = _edgesToConnectionIds.put(line, Arrays.asList(connectedTo));
                LOGGER.info("Added line : from (x,y) = " + line.getStartPoint().getX() + "," + line.getStartPoint().getY() + " : to (x,y) = " + line.getEndPoint().getX() + "," + line.getEndPoint().getY());
                if (displaced != null) {
                    LOGGER.info("When adding the above line, the following entry was displaced : ");
                    for (String s : displaced) {
                        LOGGER.info(s + " , ");
                    }
                }
            }
        }
    }

    private Map<Line, List<String>> _edgesToConnectionIds = new HashMap<>();
    private Map<String, Rectangle> _idsToShapes = new HashMap<>();
    private static final Logger LOGGER = Logger.getLogger(BpmnDocumentAccessor.class);
    private Document _document;
}
