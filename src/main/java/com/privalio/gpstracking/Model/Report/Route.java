package com.privalio.gpstracking.Model.Report;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.privalio.gpstracking.Model.Position;

/** One position of a device's route report. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Route extends Position {
}
