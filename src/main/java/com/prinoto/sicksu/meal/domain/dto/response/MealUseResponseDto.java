/*
 * Carries one meal-use result: a numeric status, a message and its English form, and four per-meal
 * counters. The tests show the main page reading the lunch counter when lunch is the current meal.
 * Lombok supplies the builder and accessors.
 */
package com.prinoto.sicksu.meal.domain.dto.response;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Builder
@Data
@NoArgsConstructor
@AllArgsConstructor
public class MealUseResponseDto implements Serializable {

    private Integer status;
    private String message;
    private String messageEng;
    private Integer readerCountA;  // 조식 카운터
    private Integer readerCountB;  // 중식 카운터
    private Integer readerCountC;  // 석식 카운터
    private Integer readerCountD;  // 야식 카운터

    /**
     * For answers that carry no counts: all four counters stay null.
     */
    public MealUseResponseDto(Integer status, String message, String messageEng) {
        this.status = status;
        this.message = message;
        this.messageEng = messageEng;
    }
}
