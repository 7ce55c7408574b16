package com.talbero.workflow.zk.controller;

import com.talbero.framework.FrameworkPropertyKeys;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.metafields.MetafieldIdList;
import com.talbero.framework.presentation.FrameworkPresentationUtils;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.ValueHolder;
import com.talbero.framework.util.ValueObject;
import com.talbero.framework.zk.controller.ZkScriptWrapperController;
import com.talbero.workflow.web.WorkflowGuiMetafield;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jdom.output.XMLOutputter;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ZWorkflowController extends ZkScriptWrapperController {

    private static final String ENTITY_NAME = "Resource";

    private static final String STATUS_ERROR = "STATUS_ERROR";

    private static final String STATUS_OK = "STATUS_OK";

    private static final String BPMN_FILENAME = "BPMN_FILENAME";


    public ZWorkflowController() {
    }

    // require abstract implementation
    @Override
    public void receiveWidgetMessage(@NotNull Map<String, Object> inMessage) {
    }

    /**
     * Sends the selected BPMN resource, with its edges clipped to the shape boundaries,
     * and its file name to the client widget.
     */
    public void realized(){
        Map<String, String> clientMsg = new HashMap<String, String>();


        try {

            // find the BPMN gkey
            Serializable resourceGkey = (Serializable) ((List) getExposedAttributes().get("source")).get(0);

            // Null only when no gkey was found; then nothing is sent to the client.
            ValueHolder vh = fetchCurrentValues(resourceGkey);

            if ( vh == null ){
                return;
            }

            String resourceType = (String) vh.getFieldValue(WorkflowGuiMetafield.RES_TYPE);
            String resourceName = (String) vh.getFieldValue(WorkflowGuiMetafield.RES_NAME);

            assert (resourceType != null);

            // reject non-bpmns
            if ( !resourceType.contains("BPMN")){
                // The error reply carries the resource name as stored, with path and extension,
                // unlike the reply below.
                clientMsg.put(STATUS_ERROR, "The selected resource is not a BPMN (workflow)");
                clientMsg.put(BPMN_FILENAME, resourceName);
                sendWidgetMessage(clientMsg);
                return;
            }

            assert(vh.getFieldValue(WorkflowGuiMetafield.RES_CONTENT) != null);

            // Decodes the stored bytes as UTF-8, the encoding of BPMN files.
            String resContent = new String((byte[]) (vh.getFieldValue(WorkflowGuiMetafield.RES_CONTENT)), StandardCharsets.UTF_8);

            BpmnDocumentAccessor bpmnAccessor = new BpmnDocumentAccessor(resContent);

            org.jdom.Document jdomDocument = bpmnAccessor.cloneDocumentAndUpdateEdgesClippedToShapeBoundaries();

            XMLOutputter xmlOutput = new XMLOutputter();

            String updatedContent = xmlOutput.outputString(jdomDocument);

            clientMsg.put(STATUS_OK, updatedContent);

            // trim the filename to exclude the path
            String filename = resourceName;
            assert (resourceName != null);

            // Keeps the text after the last slash: "conf/flow.bpmn" gives "flow.bpmn".
            if ( resourceName.contains("/") ){
                filename = resourceName.substring(resourceName.lastIndexOf("/") + 1);
            }

            // trim the filename to exclude extension
            assert (filename != null);
            // Cuts at the last dot, so "flow.v2.bpmn" gives "flow.v2". A name without a dot is
            // kept whole.
            if ( filename.contains(".") ){
                filename = filename.substring(0, filename.lastIndexOf(".")) ;
            }

            clientMsg.put(BPMN_FILENAME, filename);
            // send updated bpmn to client side
            sendWidgetMessage(clientMsg);

        } catch (Exception e) {
            // Any failure, including a missing "source" attribute or a deleted resource, is
            // logged and sent to the client as an error.
            LOGGER.error(e);
            clientMsg.put(STATUS_ERROR, String.valueOf(e.getMessage()));
            sendWidgetMessage(clientMsg);
        }

    }

    //--------------------------------------------------------------------------------------------------------------
    /**
     * Fetches the resource fields for the given gkey.
     * @param inResourceGkey gkey of the resource, may be null
     * @return the fetched values, or null when no gkey is given
     * @throws BizViolation when the resource no longer exists
     */

    @Nullable
    private ValueHolder fetchCurrentValues(Serializable inResourceGkey) throws BizViolation {

        ValueObject valueObject = null;

        if (inResourceGkey != null) {

            valueObject = FrameworkPresentationUtils.getEntityFieldValues(ENTITY_NAME, inResourceGkey, getMetafieldsToFetch(), false);

            // A result without a primary key is taken to mean the resource was deleted after it
            // was selected.
            if (valueObject != null && valueObject.getEntityPrimaryKey() == null) {
                // the resource has been deleted meanwhile
                throw BizViolation.create(FrameworkPropertyKeys.FAILURE__OBJECT_ALREADY_DELETED_DO_REFRESH, null);
            }
        }

        return valueObject;
    }

    private MetafieldIdList getMetafieldsToFetch() {

        // realized() reads RES_TYPE, RES_NAME and RES_CONTENT from this list; dropping one leaves
        // that field null.
        MetafieldId[] arr = new MetafieldId[5];

        arr[0] = WorkflowGuiMetafield.RES_GKEY;
        arr[1] = WorkflowGuiMetafield.RES_NAME;
        arr[2] = WorkflowGuiMetafield.RES_SYSTEM_PROVIDED;
        arr[3] = WorkflowGuiMetafield.RES_TYPE;
        arr[4] = WorkflowGuiMetafield.RES_CONTENT;

        return new MetafieldIdList(arr);
    }

    private static final Logger LOGGER = Logger.getLogger(ZWorkflowController.class);
}
