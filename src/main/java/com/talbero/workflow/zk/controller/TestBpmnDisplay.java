package com.talbero.workflow.zk.controller;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import org.apache.log4j.Logger;

/**
 * Test the calculation of the intersection points of the edges with the shape boundaries
 */
public class TestBpmnDisplay extends JPanel{

    /**
     * Test the computation of the boundary intersections in a bpmn
     * @param inArgs nothing or bpmn filename relative path
     */
    public static void main(String[] inArgs){

        // in case the first argument is a bpmn file then use it instead of the default
        if ( inArgs.length != 0 ){
            String filePath = inArgs[0];
            if (Files.exists(new File(filePath).toPath())) {
                _filePath = filePath;
            }
        }

        // Swing components must be created and shown on the event dispatch thread, so the frame is
        // built inside this runnable rather than in main.
        EventQueue.invokeLater(new Runnable() {
            public void run() {

                try {
                    // The look and feel is set before any component exists so the frame picks it
                    // up; failure is only logged and the default look is kept.
                    UIManager.setLookAndFeel(
                            UIManager.getSystemLookAndFeelClassName());
                } catch (ClassNotFoundException | InstantiationException | IllegalAccessException | UnsupportedLookAndFeelException ex) {
                    LOGGER.error(ex.getLocalizedMessage());
                }

                JFrame frame = new JFrame("Testing");

                frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

                String content = null;
                try {
                    // Reads the file given as the first argument if it exists, otherwise the
                    // default relative path. A read failure is logged and nothing is shown.
                    content =  new String(Files.readAllBytes(Paths.get(_filePath)), StandardCharsets.UTF_8);
                } catch (IOException e) {
                    LOGGER.error(e.getLocalizedMessage());
                    return;
                }

                LOGGER.info(content);

                assert (content != null);

                _bpmnDocumentAccessor = new BpmnDocumentAccessor(content);

                TestBpmnDisplay testBpmnDisplay = new TestBpmnDisplay();
                frame.add(testBpmnDisplay);

                frame.pack();
                frame.setLocationRelativeTo(null);
                frame.setVisible(true);
            }
        });
    }

    /**
     * default size for the panel
     * @see javax.swing.JPanel#getPreferredSize()
     */
    @Override
    public Dimension getPreferredSize() {
        return new Dimension(600, 600);
    }

    /**
     * Draw the shapes, edges and boundary intersections
     * @see javax.swing.JComponent#paintComponent(java.awt.Graphics)
     */
    @Override
    protected void paintComponent(Graphics inGraphics) {

        super.paintComponent(inGraphics);

        Graphics2D g2 = (Graphics2D) inGraphics;
        g2.setRenderingHint(
                RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);

        g2.setStroke(new BasicStroke(1f));
        // Shapes and edges are drawn at half opacity so overlapping figures and the red markers
        // stay visible.
        g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f));

        // A new accessor is built from the clipped document on every repaint, while the red points
        // below are computed from the stored accessor.
        BpmnDocumentAccessor newAccessor = new BpmnDocumentAccessor(_bpmnDocumentAccessor.cloneDocumentAndUpdateEdgesClippedToShapeBoundaries());

        newAccessor.drawShapesAndEdges(g2);

        // draw intersection points of the edges with the boundary
        g2.setColor(Color.RED);

        for (Point2D p : _bpmnDocumentAccessor.computeAllIntersectionPointsOnShapeBoundaries()){
            // Each marker is an 8x8 disc centred on the point: (100, 50) gives a box from (96, 46)
            // to (104, 54).
            g2.fill(new Ellipse2D.Double(p.getX() - 4, p.getY() - 4, 8, 8));
        }
    }

    private static final Logger LOGGER = Logger.getLogger(TestBpmnDisplay.class);
    private static final String FILE = "../control/conf/runtime/bpmn/AgvReceiveFromRgc.bpmn";
    private static BpmnDocumentAccessor _bpmnDocumentAccessor;
    private static String _filePath = FILE;

}
