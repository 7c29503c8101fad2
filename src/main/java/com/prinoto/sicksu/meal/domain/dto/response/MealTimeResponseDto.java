/*
 * Serializable response describing one reader, with its number, name and cafe, plus begin and end
 * times for four meal periods.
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
public class MealTimeResponseDto implements Serializable {

    private Integer readerNo;
    private String readerName;
    private String cafeName;
    /**
     * Each begin and end time is held as a plain string, and this class enforces no time format.
     */
    private String bfBeginTime;
    private String bfEndTime;
    private String lunBeginTime;
    private String lunEndTime;
    private String dinBeginTime;
    private String dinEndTime;
    private String ngtBeginTime;
    private String ngtEndTime;
}
