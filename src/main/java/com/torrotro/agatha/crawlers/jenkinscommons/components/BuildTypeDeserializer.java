/*
 * Maps a JSON string holding a fully qualified class name to a short build type label; BuildUM
 * uses it to fill its buildType field when Jackson reads build data.
 */
package com.torrotro.agatha.crawlers.jenkinscommons.components;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Map;

public class BuildTypeDeserializer extends JsonDeserializer {

    private static Map<String, String> buildTypesByClass = ImmutableMap.of(
            "org.jenkinsci.plugins.workflow.job.WorkflowRun", "workflowbuild",
            "hudson.model.FreeStyleBuild", "freestylebuild",
            "com.cloudbees.plugins.flow.FlowRun", "flowrun"
    );

    @Override
    public Object deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
        // Reads the current token's text: "hudson.model.FreeStyleBuild" gives "freestylebuild",
        // and any class name other than the three keys gives "build".
        return buildTypesByClass.getOrDefault(p.getText(), "build");
    }
}
