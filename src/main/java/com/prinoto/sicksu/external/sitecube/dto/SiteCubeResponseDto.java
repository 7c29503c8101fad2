/*
 * Holds a SiteCube reply as Jackson binds it: a top-level code and error_message beside a nested
 * card record. @JsonProperty maps each snake_case JSON key to its camelCase field, and Lombok
 * @Data supplies the accessors Jackson uses.
 */
package com.prinoto.sicksu.external.sitecube.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.LocalDateTime;

import lombok.Data;

/**
 * SiteCube 응답 objectMapper
 */
@Data
public class SiteCubeResponseDto {

    /**
     * Stays null when the reply has no card key, so callers must check it before reading card
     * fields.
     */
    private Card card;

    /**
     * A primitive int, so a missing code key reads as 0 rather than null.
     */
    private int code;

    @JsonProperty("error_message")
    private String errorMessage;


    @Data
    public static class Card {
        @JsonProperty("card_no")
        private String cardNo;

        @JsonProperty("card_type")
        private int cardType;

        @JsonProperty("card_status")
        private int cardStatus;

        /**
         * Binding to LocalDateTime needs Jackson's Java time support on the ObjectMapper, and the
         * text must carry no zone offset.
         */
        @JsonProperty("start_date")
        private LocalDateTime startDate;

        @JsonProperty("end_date")
        private LocalDateTime endDate;

        @JsonProperty("mobile_status")
        private int mobileStatus;

        @JsonProperty("modify_date")
        private LocalDateTime modifyDate;

        @JsonProperty("user_id")
        private String userId;

        @JsonProperty("user_name")
        private String userName;

        @JsonProperty("user_type")
        private int userType;
    }

}
