package com.talbero.framework.presentation.ui.event.listener;

import com.talbero.framework.FrameworkUiPropertyKeys;
import com.talbero.framework.presentation.ui.event.CarinaFormValueEvent;
import com.talbero.framework.presentation.ui.message.MessageDialog;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.MessageCollectorWrapperException;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageCollectorFactory;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Listens to value changes of a form widget. A failure of the listener does not break the form:
 * its messages are shown to the user in an error dialog.
 */
public abstract class AbstractCarinaFormValueListener {

    /**
     * Handles a value change.
     *
     * @param inEvent the change
     */
    public abstract void safeValueChanged(@NotNull CarinaFormValueEvent inEvent);

    /**
     * Called by the widget when its value changed: runs {@link #safeValueChanged} and shows its
     * failure, if any, in an error dialog.
     *
     * @param inEvent the change
     */
    public final void valueChanged(@NotNull CarinaFormValueEvent inEvent) {
        try {
            safeValueChanged(inEvent);
        } catch (MessageCollectorWrapperException e) {
            LOGGER.info("Form value listener failed: " + e.getMessage());
            showFailure(e.getMessageCollector());
        } catch (BizFailure e) {
            LOGGER.info("Form value listener failed: " + e.getMessage());
            MessageCollector collector = MessageCollectorFactory.createMessageCollector();
            collector.appendMessage(e);
            showFailure(collector);
        } catch (RuntimeException e) {
            LOGGER.error("Form value listener failed", e);
            MessageCollector collector = MessageCollectorFactory.createMessageCollector();
            collector.registerExceptions(e);
            showFailure(collector);
        }
    }

    private static void showFailure(@NotNull MessageCollector inCollector) {
        MessageDialog.showMessageDialog(inCollector, FrameworkUiPropertyKeys.FAILURE__REQUEST_VERBOSE,
                FrameworkUiPropertyKeys.ERROR__APPLICATION_ERROR);
    }

    private static final Logger LOGGER = Logger.getLogger(AbstractCarinaFormValueListener.class);
}
