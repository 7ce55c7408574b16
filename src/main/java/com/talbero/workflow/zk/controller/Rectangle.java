/*
 * Wraps a shape element as an axis-aligned box read from its single bounds child: x, y, width and
 * height become a Rectangle2D.Double for drawing and edge intersection.
 */
package com.talbero.workflow.zk.controller;

import java.awt.geom.Rectangle2D;

import org.apache.log4j.Logger;
import org.jdom.Attribute;
import org.jdom.Element;

public class Rectangle {


    private double _topLeftX;
    private double _topLeftY;

    private double _width;
    private double _height;

    private String _bpmnShapeId;
    private Element _bpmnShape;
    private Element _bpmnBounds;
    private Rectangle2D.Double _rectangle2D;


    /**
     * Keeps the given element and its bounds child, and takes the id from bpmnElement.
     */
    public Rectangle(Element inShape) {
        _bpmnShape = inShape;
        Attribute attr = inShape.getAttribute("bpmnElement");
        _bpmnShapeId = attr.getValue();

        assert (inShape.getChildren().size() == 1);
        _bpmnBounds = (Element) inShape.getChildren().get(0);
        Attribute x = _bpmnBounds.getAttribute("x");
        Attribute y = _bpmnBounds.getAttribute("y");
        Attribute w = _bpmnBounds.getAttribute("width");
        Attribute h = _bpmnBounds.getAttribute("height");


        // Any parse failure is logged, not thrown, leaving the Rectangle2D null. Bounds x=100,
        // y=50, width=80, height=40 give a box spanning x 100 to 180 and y 50 to 90.
        try {
            _rectangle2D = new Rectangle2D.Double(x.getDoubleValue(), y.getDoubleValue(), w.getDoubleValue(), h.getDoubleValue());
            _width = w.getDoubleValue();
            _height = h.getDoubleValue();
            _topLeftX = x.getDoubleValue();
            _topLeftY = y.getDoubleValue();
        } catch (Exception inE) {
            LOGGER.error(inE.getLocalizedMessage(), inE);
        }
    }

    public Rectangle2D.Double getRectangle2D() {
        return _rectangle2D;
    }

    private static final Logger LOGGER = Logger.getLogger(Rectangle.class);

}
