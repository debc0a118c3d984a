/*
 * One command type name from the server; Jackson fills the field and ignores any other properties.
 */
package com.privalio.gpstracking.Model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CommandType {
    private String type;

    public String getType() {
        return type;
    }
}
