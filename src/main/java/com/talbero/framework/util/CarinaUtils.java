/*
 * Turns a MessageCollector's messages into a BizViolation chain, one violation per message in
 * collected order.
 */
package com.talbero.framework.util;

import com.talbero.framework.util.internationalization.PropertyKey;
import com.talbero.framework.util.message.MessageCollector;

import org.jetbrains.annotations.NotNull;

/**
 * Framework helpers.
 */
public final class CarinaUtils {

    private CarinaUtils() {
    }

    /**
     * @param inCollector a collector holding errors
     * @return a violation chain holding the collector's messages
     */
    @NotNull
    public static BizViolation convertToBizViolation(@NotNull MessageCollector inCollector) {
        BizViolation bv = null;
        for (MetafieldUserMessage message : inCollector.getMessages()) {
            // A message without a key uses its rendered text as the key, e.g. "SEVERE: timeout".
            PropertyKey key = message.getMessageKey() != null ? message.getMessageKey() : PropertyKey.valueOf(message.toString());
            // Each violation chains onto the previous one, so toUserMessages reads them back
            // earliest first.
            bv = BizViolation.create(key, bv, message.getParms());
        }
        // An empty collector still yields a violation, keyed ERROR__NULL_MESSAGE.
        return bv != null ? bv : BizViolation.create(PropertyKey.valueOf("ERROR__NULL_MESSAGE"), null);
    }
}
