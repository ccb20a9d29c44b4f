/*
 * Converts stored JSON strings into objects with one shared Jackson mapper that reads private
 * fields directly.
 */
package org.obredor.atlaskerb.utils;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * Reads the plug-in's JSON settings into plain objects, field by field.
 */
public class JsonWrapper {

    /**
     * Field visibility lets Jackson fill private fields without setters, and unknown JSON
     * properties are skipped instead of failing the read.
     */
    private final ObjectMapper mapper = new ObjectMapper()
            .setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY)
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    public <T> T fromJson(String json, Class<T> type) {
        try {
            return mapper.readValue(json, type);
        } catch (IOException e) {
            // Parse errors surface as unchecked exceptions, so callers need no throws clause.
            throw new UncheckedIOException(e);
        }
    }
}
