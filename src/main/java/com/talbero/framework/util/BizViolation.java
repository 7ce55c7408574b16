package com.talbero.framework.util;

import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.util.internationalization.PropertyKey;
import com.talbero.framework.util.message.MessageLevel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A checked business rule violation; violations chain onto earlier ones.
 */
public class BizViolation extends Exception {

    private BizViolation(@NotNull PropertyKey inKey, @Nullable BizViolation inPrevious, @Nullable MetafieldId inField, @Nullable Object[] inParms) {
        super(inKey.getKey() + (inParms != null && inParms.length > 0 ? " " + Arrays.deepToString(inParms) : ""));
        _key = inKey;
        _previous = inPrevious;
        _field = inField;
        _parms = inParms == null ? new Object[0] : inParms;
    }

    /**
     * @param inKey      message key
     * @param inPrevious earlier violation to chain onto, may be null
     * @param inParms    message parameters
     * @return the new head of the chain
     */
    @NotNull
    public static BizViolation create(@NotNull PropertyKey inKey, @Nullable BizViolation inPrevious, Object... inParms) {
        return new BizViolation(inKey, inPrevious, null, inParms);
    }

    /**
     * @param inKey      message key
     * @param inPrevious earlier violation to chain onto, may be null
     * @param inField    the field in violation
     * @param inParms    message parameters
     * @return the new head of the chain
     */
    @NotNull
    public static BizViolation createFieldViolation(@NotNull PropertyKey inKey, @Nullable BizViolation inPrevious,
                                                    @NotNull MetafieldId inField, Object... inParms) {
        return new BizViolation(inKey, inPrevious, inField, inParms);
    }

    @NotNull
    public PropertyKey getMessageKey() {
        return _key;
    }

    /**
     * @return the messages of the whole chain, earliest first
     */
    @NotNull
    public List<MetafieldUserMessage> toUserMessages() {
        List<MetafieldUserMessage> messages = _previous == null ? new ArrayList<>() : _previous.toUserMessages();
        messages.add(new MetafieldUserMessage(MessageLevel.SEVERE, _key, null, _parms, _field));
        return messages;
    }

    private final PropertyKey _key;
    private final BizViolation _previous;
    private final MetafieldId _field;
    private final Object[] _parms;
}
