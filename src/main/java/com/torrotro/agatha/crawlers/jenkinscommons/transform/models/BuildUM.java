/*
 * Holds one build in unified form for Jackson: id, title, type, start and finish times, status,
 * and an Other part with relation links and a raw map. When the build is read, buildType goes
 * through BuildTypeDeserializer, which shortens a class name to a label. When it is written, Other
 * uses its own serializer, so raw values that are Readers, such as a console output stream, appear
 * as a marker string and are never read. BuildRepository takes that Reader back out of raw and
 * saves the stream on its own.
 */
package com.torrotro.agatha.crawlers.jenkinscommons.transform.models;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.torrotro.agatha.crawlers.jenkinscommons.components.BuildTypeDeserializer;
import com.torrotro.agatha.crawlers.shared.models.BaseUM;

import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.util.Map;

public class BuildUM extends BaseUM {
    private String id;
    private String title;
    /**
     * Jackson passes the incoming text to BuildTypeDeserializer, so an unmapped class name is
     * stored as "build".
     */
    @JsonDeserialize(using = BuildTypeDeserializer.class)
    private String buildType;
    /**
     * These are boxed Longs, so they may be null instead of defaulting to 0.
     */
    private Long startMs;
    private Long finishMs;
    private String status;
    private Other other;
    private Map<String, String> urlParts;


    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getBuildType() {
        return buildType;
    }

    public void setBuildType(String buildType) {
        this.buildType = buildType;
    }

    public Long getStartMs() {
        return startMs;
    }

    public void setStartMs(Long startMs) {
        this.startMs = startMs;
    }

    public Long getFinishMs() {
        return finishMs;
    }

    public void setFinishMs(Long finishMs) {
        this.finishMs = finishMs;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Other getOther() {
        return other;
    }

    public BuildUM setOther(Other other) {
        this.other = other;

        return this;
    }

    public Map<String, String> getUrlParts() {
        return urlParts;
    }

    public BuildUM setUrlParts(Map<String, String> urlParts) {
        this.urlParts = urlParts;

        return this;
    }

    @JsonSerialize(using = Other.OtherSerializer.class)
    public static class Other {
        private Map<String, String> relations;

        /**
         * Values may be any object Jackson can write, or a Reader.
         */
        private Map<String, Object> raw;

        public Map<String, String> getRelations() {
            return relations;
        }

        public Other setRelations(Map<String, String> relations) {
            this.relations = relations;
            return this;
        }

        public Map<String, Object> getRaw() {
            return raw;
        }

        public void setRaw(Map<String, Object> raw) {
            this.raw = raw;
        }

        public static class OtherSerializer extends JsonSerializer<Other> {
            @Override
            public void serialize(Other data, JsonGenerator jsonGenerator, SerializerProvider serializerProvider) throws IOException {
                jsonGenerator.writeStartObject();
                // A null relations map is written as an explicit null field rather than being left
                // out.
                if (data.getRelations() == null) jsonGenerator.writeNullField("relations");
                else jsonGenerator.writeObjectField("relations", data.getRelations());
                // Raw is first written to a JSON string and then parsed back into a map, so it is
                // emitted as a nested object and not as a quoted string.
                jsonGenerator.writeObjectField("raw", new ObjectMapper().
                        readValue(serializeRaw(data.getRaw()), new TypeReference<Map<Object, Object>>() { }));
                jsonGenerator.writeEndObject();
            }

            /**
             * Builds the raw map's JSON by hand so that Reader values can be replaced by a fixed
             * marker string. The data argument must not be null, because its entries are iterated
             * directly.
             */
            private String serializeRaw(Map<String, Object> data) throws IOException {
                ObjectMapper json = new ObjectMapper();
                StringWriter out = new StringWriter();
                JsonGenerator jsonGenerator = json.getFactory().createGenerator(out);

                jsonGenerator.writeStartObject();

                for (Map.Entry<String, ?> entry: data.entrySet()) {
                    // For example, {consoleOutput: reader, number: 5} becomes
                    // {"consoleOutput":"@~DATA_STREAM~@","number":5}.
                    if (entry.getValue() instanceof Reader)
                        jsonGenerator.writeStringField(entry.getKey(), "@~DATA_STREAM~@");
                    else
                        jsonGenerator.writeObjectField(entry.getKey(), entry.getValue());
                }

                jsonGenerator.writeEndObject();
                // Closing flushes the generator into the StringWriter; without it, toString could
                // return incomplete text.
                jsonGenerator.close();

                return out.toString();
            }
        }
    }
}
