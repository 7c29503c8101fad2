/*
 * Holds the error JSON from a token endpoint, mapping snake_case error_description onto
 * errorDescription.
 */
package com.prinoto.sicksu.external.apigee.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class ApigeeTokenErrorResponseDto {
    private String error;
    @JsonProperty("error_description")
    private String errorDescription;
}
