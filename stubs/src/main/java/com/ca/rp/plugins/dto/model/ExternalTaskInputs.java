package com.ca.rp.plugins.dto.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

/**
 * Stand-in for the release server's task request: the endpoint and task properties a plug-in reads.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ExternalTaskInputs {

    @JsonProperty("endpointProperties")
    private Map<String, String> endPointProperties;

    @JsonProperty("taskProperties")
    private Map<String, String> taskProperties;

    public Map<String, String> getEndPointProperties() {
        return endPointProperties;
    }

    public Map<String, String> getTaskProperties() {
        return taskProperties;
    }
}
