package com.talbero.framework.util;

import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.util.internationalization.PropertyKey;
import com.talbero.framework.util.message.MessageLevel;

import java.util.Arrays;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One message for the user: level, key, parameters and, where known, the field it concerns.
 */
public class MetafieldUserMessage {

    /**
     * @param inLevel          severity
     * @param inKey            message key; may be null when only a default text is known
     * @param inDefaultMessage text used when the key has no translation
     * @param inParms          message parameters
     * @param inField          field the message concerns
     */
    public MetafieldUserMessage(@NotNull MessageLevel inLevel, @Nullable PropertyKey inKey, @Nullable String inDefaultMessage,
                                @Nullable Object[] inParms, @Nullable MetafieldId inField) {
        _level = inLevel;
        _key = inKey;
        _defaultMessage = inDefaultMessage;
        _parms = inParms == null ? new Object[0] : inParms;
        _field = inField;
    }

    @NotNull
    public MessageLevel getSeverity() {
        return _level;
    }

    @Nullable
    public PropertyKey getMessageKey() {
        return _key;
    }

    @NotNull
    public Object[] getParms() {
        return _parms;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(_level.name()).append(": ");
        sb.append(_key != null ? _key.getKey() : "");
        if (_defaultMessage != null) {
            sb.append(_key != null ? " " : "").append(_defaultMessage);
        }
        if (_parms.length > 0) {
            sb.append(" ").append(Arrays.deepToString(_parms));
        }
        if (_field != null) {
            sb.append(" (").append(_field).append(")");
        }
        return sb.toString();
    }

    private final MessageLevel _level;
    private final PropertyKey _key;
    private final String _defaultMessage;
    private final Object[] _parms;
    private final MetafieldId _field;
}
