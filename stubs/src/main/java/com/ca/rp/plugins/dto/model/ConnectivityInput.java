package com.ca.rp.plugins.dto.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

/**
 * Stand-in for the release server's connectivity request: only the endpoint properties a plug-in reads.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ConnectivityInput {

    @JsonProperty("endpointProperties")
    private Map<String, String> endPointProperties;

    public Map<String, String> getEndPointProperties() {
        return endPointProperties;
    }
}
