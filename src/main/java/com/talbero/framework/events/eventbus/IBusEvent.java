package com.talbero.framework.events.eventbus;

import com.talbero.framework.metafields.MetafieldId;

/**
 * An event of the server's event bus, about one primary entity; a caller hands it in.
 */
public interface IBusEvent {

    /**
     * @return the event type, e.g. the signal a workflow waits for
     */
    String getEventType();

    /**
     * @return the name of the entity the event is about
     */
    String getPrimaryEntityName();

    /**
     * @return the key field of the entity the event is about
     */
    MetafieldId getPrimaryKeyField();

    /**
     * @return the value of a field of the event
     */
    Object getFieldValue(MetafieldId inField);

    /**
     * @return a short text for logs
     */
    String toCompactString();
}
