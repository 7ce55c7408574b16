/*
 * Checks the resource command that opens a workflow diagram. The command opens a view through the
 * session, and the session creates the view's controller bean. If that controller wraps a script
 * widget, the session gives it the source and calls realized(). The tests then read the recorded
 * views, widget messages and dialogs. A well-formed BPMN resource gets STATUS_OK with the diagram
 * XML. A DRL resource or a malformed BPMN resource gets STATUS_ERROR. A session that lacks the
 * controller bean gets a dialog and no view.
 */
package com.talbero.workflow.presentation;

import com.talbero.framework.portal.UserContext;
import com.talbero.framework.presentation.command.DestinationEnum;
import com.talbero.framework.presentation.standin.StandInRecorder;
import com.talbero.framework.presentation.standin.StandInRequestContext;
import com.talbero.framework.util.scope.ScopeCoordinates;
import com.talbero.workflow.WorkflowPropertyKeys;
import com.talbero.workflow.presentation.ui.command.ResourceViewWorkflowDiagramCommand;
import com.talbero.workflow.zk.controller.ZWorkflowController;

import java.io.StringReader;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;
import org.jdom.filter.ElementFilter;
import org.jdom.input.SAXBuilder;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.beans.factory.support.StaticListableBeanFactory;

import static org.junit.Assert.*;

/**
 * The workflow diagram view of a resource and its controller.
 */
public class WorkflowDiagramTest extends PresentationTestSupport {

    @BeforeClass
    public static void start() {
        startContext();
    }

    @Test
    public void bpmnResourceOpensTheDiagramViewWhoseControllerSendsTheClippedBpmn() throws Exception {
        Long bpmn = resource("flows/OrderFlow.bpmn", BPMN2, false, classpathBytes("com/talbero/workflow/test/OrderFlow.bpmn"));
        StandInRequestContext session = login(USER);
        // The command finds the session through the thread's request context and sends its key
        // list as the view source.
        runCommand(bpmn);

        List<StandInRecorder.View> views = session.getRecorder().getViews();
        assertEquals(1, views.size());
        StandInRecorder.View view = views.get(0);
        // One view in a tab is expected. Its title is the stored name, its source equals the key
        // list, and its controller is the workflow controller bean.
        assertEquals("GRAPHIC_WORKFLOW_VIEW", view.viewId());
        assertEquals("flows/OrderFlow.bpmn", view.title());
        assertEquals(DestinationEnum.TAB, view.destination());
        assertEquals(keys(bpmn), view.source());
        assertTrue(view.controller() instanceof ZWorkflowController);

        Map<String, String> message = onlyWidgetMessage(session);
        // BPMN_FILENAME drops the folder and the extension: "flows/OrderFlow.bpmn" becomes
        // "OrderFlow". The DRL test below expects the full stored name instead.
        assertEquals("OrderFlow", message.get("BPMN_FILENAME"));
        // STATUS_OK carries the BPMN as XML text. It is parsed and searched for the edge whose
        // bpmnElement is "Start-Released".
        Element edge = edge(new SAXBuilder().build(new StringReader(message.get("STATUS_OK"))), "Start-Released");
        List<Element> waypoints = edge.getChildren("waypoint", Namespace.getNamespace("http://www.omg.org/spec/DD/20100524/DI"));
        // From the centre of Start (40..76) to the centre of Released (160..196), clipped to their borders.
        assertEquals(76.0, Double.parseDouble(waypoints.get(0).getAttributeValue("x")), 1e-9);
        // The centres would give 58 and 178. Clipping moves the first point to Start's right
        // border at 76 and the second to Released's left border at 160.
        assertEquals(160.0, Double.parseDouble(waypoints.get(1).getAttributeValue("x")), 1e-9);
    }

    @Test
    public void drlResourceGetsTheErrorStatusWithItsStoredName() {
        Long drl = resource("rules/order-rules.drl", DRL, false, classpathBytes("com/talbero/workflow/test/order-rules.drl"));
        StandInRequestContext session = login(USER);
        runCommand(drl);

        Map<String, String> message = onlyWidgetMessage(session);
        // A DRL resource gets only the error status and keeps its full name, folder and extension
        // included.
        assertNotNull(message.get("STATUS_ERROR"));
        assertNull(message.get("STATUS_OK"));
        assertEquals("rules/order-rules.drl", message.get("BPMN_FILENAME"));
    }

    @Test
    public void aBpmnThatIsNotWellFormedGetsTheErrorStatus() {
        // A lone unclosed element is not well-formed, so it must give the error status and no
        // STATUS_OK.
        Long bpmn = resource("flows/Broken.bpmn", BPMN2, false, "<definitions>".getBytes());
        StandInRequestContext session = login(USER);
        runCommand(bpmn);

        Map<String, String> message = onlyWidgetMessage(session);
        assertNotNull(message.get("STATUS_ERROR"));
        assertNull(message.get("STATUS_OK"));
    }

    @Test
    public void withoutTheControllerBeanTheNotAvailableDialogShowsAndNoViewOpens() {
        Long bpmn = resource("flows/Unavailable.bpmn", BPMN2, false, classpathBytes("com/talbero/workflow/test/OrderFlow.bpmn"));
        // An empty bean factory is bound directly. getSessionLocalBean then throws for the
        // controller bean, and openView looks the bean up before it records anything, so no view
        // is recorded. Only the not-available dialog should appear.
        StandInRequestContext session = new StandInRequestContext(USER, new StaticListableBeanFactory()).bind();
        runCommand(bpmn);

        assertTrue(session.getRecorder().getViews().isEmpty());
        List<StandInRecorder.Dialog> dialogs = session.getRecorder().getDialogs();
        assertEquals(1, dialogs.size());
        assertEquals(WorkflowPropertyKeys.NOT_AVAILABLE, dialogs.get(0).title());
        assertEquals(WorkflowPropertyKeys.NOT_AVAILABLE_ON_THIS_PLATFORM, dialogs.get(0).message());
    }

    private static void runCommand(Long inResource) {
        ResourceViewWorkflowDiagramCommand command = new ResourceViewWorkflowDiagramCommand();
        command.setSource(keys(inResource));
        // Runs with the resource's key list as the command source and a null argument.
        command.execute(null);
    }

    /**
     * Fails unless exactly one widget message was sent, then returns that message's map.
     */
    private static Map<String, String> onlyWidgetMessage(StandInRequestContext inSession) {
        List<StandInRecorder.WidgetMessage> messages = inSession.getRecorder().getWidgetMessages();
        assertEquals(1, messages.size());
        return messages.get(0).message();
    }

    private static Element edge(Document inDocument, String inId) {
        // Walks every BPMNEdge element below the root and returns the first whose bpmnElement
        // matches. If none matches, it throws an AssertionError so the test fails with the missing
        // id.
        for (Iterator it = inDocument.getDescendants(new ElementFilter("BPMNEdge")); it.hasNext(); ) {
            Element edge = (Element) it.next();
            if (inId.equals(edge.getAttributeValue("bpmnElement"))) {
                return edge;
            }
        }
        throw new AssertionError("no edge " + inId);
    }

    private static final UserContext USER = new UserContext("viewer", ScopeCoordinates.global(), ScopeCoordinates.global());
}
