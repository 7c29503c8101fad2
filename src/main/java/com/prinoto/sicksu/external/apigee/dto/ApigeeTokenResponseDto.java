/*
 * Holds the JSON body of an Apigee token response; Jackson maps the snake_case fields, and
 * expires_in is kept as a string.
 */
package com.prinoto.sicksu.external.apigee.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class ApigeeTokenResponseDto {
    @JsonProperty("token_type")
    private String tokenType;
    @JsonProperty("access_token")
    private String accessToken;
    @JsonProperty("expires_in")
    private String expiresIn;
}
