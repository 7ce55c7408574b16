package com.talbero.workflow.portal;

import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.metafields.MetafieldId;

/**
 * A bus event of the tests: an event type about one entity, known by its type and gkey.
 */
public class TestBusEvent implements IBusEvent {

    /**
     * @param inEventType  the event type, e.g. the signal a process waits for
     * @param inEntityName the entity the event is about
     * @param inGkey       the key of that entity
     */
    public TestBusEvent(String inEventType, String inEntityName, Long inGkey) {
        _eventType = inEventType;
        _entityName = inEntityName;
        _gkey = inGkey;
    }

    @Override
    public String getEventType() {
        return _eventType;
    }

    @Override
    public String getPrimaryEntityName() {
        return _entityName;
    }

    @Override
    public MetafieldId getPrimaryKeyField() {
        return GKEY;
    }

    @Override
    public Object getFieldValue(MetafieldId inField) {
        return GKEY.equals(inField) ? _gkey : null;
    }

    @Override
    public String toCompactString() {
        return _eventType + "(" + _entityName + "[" + _gkey + "])";
    }

    private final String _eventType;
    private final String _entityName;
    private final Long _gkey;
    private static final MetafieldId GKEY = MetafieldId.valueOf("gkey");
}
