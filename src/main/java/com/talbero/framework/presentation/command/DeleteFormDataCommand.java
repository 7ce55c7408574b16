package com.talbero.framework.presentation.command;

import com.talbero.framework.FrameworkUiPropertyKeys;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.portal.BizResponse;
import com.talbero.framework.presentation.FrameworkPresentationUtils;
import com.talbero.framework.presentation.ui.message.MessageDialog;
import com.talbero.framework.util.TransactionParms;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageCollectorFactory;
import com.talbero.framework.util.message.MessageCollectorUtils;

import java.io.Serializable;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * The submit of a delete form: deletes the confirmed rows through its submitter and shows the
 * errors, if any. The submit is a request of its own: it runs in a unit of work of its own,
 * committed when no response carries an error and rolled back otherwise.
 */
public class DeleteFormDataCommand {

    /**
     * Deletes rows of an entity.
     */
    public interface IDeleteSubmitter {

        /**
         * @param inEntityName  the entity of the rows
         * @param inPrimaryKeys the rows' primary keys
         * @return the responses carrying the errors; empty when all went well
         */
        BizResponse[] submit(String inEntityName, Serializable[] inPrimaryKeys);
    }

    /**
     * @param inSubmitter deletes the rows
     */
    public void setSubmitter(@NotNull IDeleteSubmitter inSubmitter) {
        _submitter = inSubmitter;
    }

    /**
     * Deletes the rows and shows the responses' errors in an error dialog.
     *
     * @param inEntityName  the entity of the rows
     * @param inPrimaryKeys the rows' primary keys
     * @return the responses of the submitter
     */
    @NotNull
    public BizResponse[] execute(@NotNull String inEntityName, @NotNull Serializable[] inPrimaryKeys) {
        PersistenceTemplate<BizResponse[]> template = new PersistenceTemplate<BizResponse[]>(FrameworkPresentationUtils.getUserContext());
        template.invokeRunnable(() -> {
            BizResponse[] responses = _submitter.submit(inEntityName, inPrimaryKeys);
            MessageCollector unitOfWork = TransactionParms.getBoundParms().getMessageCollector();
            for (BizResponse response : responses) {
                // An error in the unit of work's collector rolls the whole delete back.
                MessageCollectorUtils.appendMessages(unitOfWork, response.getMessageCollector());
            }
            return responses;
        });
        BizResponse[] responses = template.getResult();
        if (responses == null) {
            // The submitter failed: its failure is the one response.
            BizResponse failure = new BizResponse();
            MessageCollectorUtils.appendMessages(failure.getMessageCollector(), template.getMessageCollector());
            responses = new BizResponse[]{failure};
        }
        MessageCollector errors = MessageCollectorFactory.createMessageCollector();
        for (BizResponse response : responses) {
            MessageCollectorUtils.appendMessages(errors, response.getMessageCollector());
        }
        if (errors.hasError()) {
            LOGGER.info("Deleting " + inEntityName + " failed: " + errors);
            MessageDialog.showMessageDialog(errors, FrameworkUiPropertyKeys.FAILURE__REQUEST_VERBOSE,
                    FrameworkUiPropertyKeys.ERROR__APPLICATION_ERROR);
        }
        return responses;
    }

    private IDeleteSubmitter _submitter;
    private static final Logger LOGGER = Logger.getLogger(DeleteFormDataCommand.class);
}
