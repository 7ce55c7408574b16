/*
 * Runs every BPMN file in a runtime folder through BpmnDocumentAccessor's edge clipping and
 * rewrite, and checks that the counts hold. The test chooses the folder from the working directory
 * and lists the matching files. For each file it reads the text and clips the edges. It then pairs
 * the clipped edges with connection ids, builds a new document and compares its text with the
 * source. Each step's output feeds the next, so the calls must run in this order.
 */
package com.talbero.workflow.zk.controller;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import junit.framework.TestCase;

import org.apache.log4j.Logger;
import org.jdom.Document;

public class BpmnDocumentAccessorSaTestSuite extends TestCase {

    private static final String BPMN_DIR = "/control/conf/runtime/bpmn/";
    public void testAllFileConversions() {

        final List<String> filePaths;
        // An empty path made absolute resolves to the working directory, which is the directory
        // tested below.
        Path currentRelativePath = Paths.get("");
        String relativePathToBpmns = "";
        // When the run starts in a directory ending in "apex", the BPMN folder is one level up.
        if (currentRelativePath.toAbsolutePath().toString().endsWith("apex"))
            relativePathToBpmns = "../control/conf/runtime/bpmn/";
        else
            relativePathToBpmns = "./control/conf/runtime/bpmn/";
        // An unreadable directory fails the test.
        filePaths = fileList(relativePathToBpmns);
        assertNotNull(filePaths);
        // An empty folder passes, because the loop then runs zero times.
        for (String filePath : filePaths) {
            assertFileConversion(filePath);
        }
    }

    /**
     * Runs the full clip-and-rewrite path on one file. Edge counts must survive clipping and
     * pairing unchanged.
     */
    private void assertFileConversion(String inFilePath) {
        String content = null;
        try {
            // The whole file is decoded as UTF-8. Since fail throws, a read error stops the test
            // before the constructor is reached.
            content = new String(Files.readAllBytes(Paths.get(inFilePath)), StandardCharsets.UTF_8);
        } catch (IOException e) {
            fail(e.getMessage());
        }
        BpmnDocumentAccessor bpmnDocumentAccessor = new BpmnDocumentAccessor(content);
        // The clipped list must keep one entry per original edge, and it is the input for the
        // pairing step below.
        List<Line> clippedEdges = bpmnDocumentAccessor.computeEdgesClippedToIntersectionPoints();
        assertEquals("The number of original edges " + bpmnDocumentAccessor.getEdges().size() + " is not the same as the edges after the clipping algorithm has run " + clippedEdges.size() + " - failed for " + inFilePath, bpmnDocumentAccessor.getEdges().size(), clippedEdges.size());
        // The pairing result is checked against getEdgesToConnectionIds by map size, key count and
        // entry count.
        Map<Line, List<String>> newEdges = bpmnDocumentAccessor.createNewEdgesToConnectionIds(clippedEdges);
        assertEquals("The size of the new mapping " + newEdges.size() + " from clipped edges to connection IDs is not the same size as the original mapping " + bpmnDocumentAccessor.getEdgesToConnectionIds().size() + "  - failed for " + inFilePath, newEdges.size(), bpmnDocumentAccessor.getEdgesToConnectionIds().size());
        assertEquals("The size of the new mapping keyset " + newEdges.keySet().size() + " from clipped edges to connection IDs is not the same size as the original mapping keyset" + bpmnDocumentAccessor.getEdgesToConnectionIds().size() + " - failed for " + inFilePath, newEdges.keySet().size(), bpmnDocumentAccessor.getEdgesToConnectionIds().keySet().size());
        assertEquals("The size of the new mapping entryset " + newEdges.entrySet().size() + " from clipped edges to connection IDs is not the same size as the original mapping entryset" + bpmnDocumentAccessor.getEdgesToConnectionIds().size() + " - failed for " + inFilePath, newEdges.entrySet().size(), bpmnDocumentAccessor.getEdgesToConnectionIds().entrySet().size());
        Document newDoc = bpmnDocumentAccessor.updateDocumentEdgesClippedToIntersectionPoints(newEdges);
        // The rewritten document is wrapped in its own accessor so documentTextAreEqual can
        // compare the two.
        BpmnDocumentAccessor newAccessor = new BpmnDocumentAccessor(newDoc);
        boolean docContentIsSame = bpmnDocumentAccessor.documentTextAreEqual(newAccessor);
        // The rewritten document is expected to differ in text from the source. Rebuilt edges
        // change ids, coordinates and child order.
        assertFalse(docContentIsSame);
        LOGGER.debug("Successfully processed " + inFilePath);
    }


    private static List<String> fileList(String inDirectory) {
        List<String> fileNames = new ArrayList<>();
        // only accept files whose names end in "bpmn"
        DirectoryStream.Filter<Path> filter = new DirectoryStream.Filter<Path>() {
            @Override
            public boolean accept(Path inFile) throws IOException {
                // Only the name ending is tested, so no dot is required before "bpmn".
                return inFile.toString().endsWith("bpmn");
            }
        };
        // Try-with-resources closes the stream. DirectoryStream does not fix an iteration order,
        // so the order in which files are processed may vary.
        try (DirectoryStream<Path> directoryStream = Files.newDirectoryStream(Paths.get(inDirectory), filter)) {
            for (Path path : directoryStream) {
                // The string keeps the relative prefix, so each path resolves against the same
                // working directory when it is read.
                fileNames.add(path.toString());
            }
        } catch (IOException ex) {
            LOGGER.error(ex);
            // Because fail throws, the method returns only after a full listing.
            fail(ex.toString());
        }
        return fileNames;
    }


    private static final Logger LOGGER = Logger.getLogger(BpmnDocumentAccessorSaTestSuite.class);
}
