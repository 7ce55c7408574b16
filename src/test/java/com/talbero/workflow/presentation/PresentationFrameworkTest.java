/*
 * Checks what happens when a form value listener throws. The widget keeps the value that was set,
 * and the failure reaches the logged-in session as an application error dialog that carries the
 * listener's message key.
 */
package com.talbero.workflow.presentation;

import com.talbero.framework.FrameworkUiPropertyKeys;
import com.talbero.framework.presentation.standin.StandInRecorder;
import com.talbero.framework.presentation.standin.StandInRequestContext;
import com.talbero.framework.presentation.standin.StandInWidget;
import com.talbero.framework.presentation.ui.event.CarinaFormValueEvent;
import com.talbero.framework.presentation.ui.event.listener.AbstractCarinaFormValueListener;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.internationalization.PropertyKey;
import com.talbero.workflow.web.WorkflowGuiMetafield;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * The presentation framework's rules that the workflow screens rest on, with the stand-in client.
 */
public class PresentationFrameworkTest extends PresentationTestSupport {

    @BeforeClass
    public static void start() {
        startContext();
    }

    @Test
    public void aFailingValueListenerShowsItsErrorInADialogAndTheWidgetKeepsTheValue() {
        // path() with no nodes gives empty login and broadest scopes. The session is kept so that
        // its recorder can be read afterwards.
        StandInRequestContext session = login(user("someone", path(), path()));
        PropertyKey failure = PropertyKey.valueOf("TEST_LISTENER_FAILED");
        StandInWidget widget = new StandInWidget(WorkflowGuiMetafield.RES_NAME, "before");
        widget.addFormValueListener(new AbstractCarinaFormValueListener() {
            public void safeValueChanged(CarinaFormValueEvent inEvent) {
                // The BizFailure carries the key that the dialog's first message is checked
                // against.
                throw BizFailure.create(failure, null, widget.getValue());
            }
        });
        // setValue fires the listener, and its exception does not reach the test, which goes on to
        // read the value and the dialog.
        widget.setValue("after");
        assertEquals("after", widget.getValue());
        // The first recorded dialog has the framework's application error title.
        StandInRecorder.Dialog dialog = session.getRecorder().getDialogs().get(0);
        assertEquals(FrameworkUiPropertyKeys.ERROR__APPLICATION_ERROR, dialog.title());
        assertEquals(failure, dialog.messages().get(0).getMessageKey());
    }
}
