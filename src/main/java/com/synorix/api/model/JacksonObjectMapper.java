/*
 * Preconfigured Jackson mapper: by default it leaves null fields out of written JSON, and it
 * always ignores unknown JSON properties when reading instead of failing.
 */
package com.synorix.api.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

public class JacksonObjectMapper extends ObjectMapper {
    public JacksonObjectMapper() {
        this(true);
    }

    public JacksonObjectMapper(boolean includeOnlyNonNullFields) {
        if (includeOnlyNonNullFields) {
            this.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        }
        this.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }
}
