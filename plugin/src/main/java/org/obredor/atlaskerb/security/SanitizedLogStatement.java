/*
 * Wraps one string with its carriage returns and line feeds removed, and hands it to a log call
 * only through andThenLog, so the caller never reads the raw text.
 */
package org.obredor.atlaskerb.security;

import java.util.function.Consumer;

/**
 * A value from a request, with its line breaks stripped, so it cannot forge log lines.
 */
public final class SanitizedLogStatement {

    private final String value;

    private SanitizedLogStatement(String value) {
        this.value = value;
    }

    public static SanitizedLogStatement of(String value) {
        // Both characters are deleted rather than replaced: "a\r\nb" becomes "ab". Null stays
        // null.
        return new SanitizedLogStatement(value == null ? null : value.replaceAll("[\r\n]", ""));
    }

    public void andThenLog(Consumer<String> logStatement) {
        // The consumer receives the stripped value, which can be null.
        logStatement.accept(value);
    }
}
