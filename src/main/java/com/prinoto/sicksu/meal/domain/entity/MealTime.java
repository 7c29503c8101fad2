/*
 * Holds one reader's meal-time windows and usage counters, imported from a MealTimeResponseDto
 * through toEntity and kept with audit timestamps. Each window is a begin and end string pair, one
 * per meal. getMealTimeName decides the current meal from the system clock, and isMealTime,
 * setReaderCount and getNowReaderCount build on that choice. Because the current meal is worked
 * out again on every call, two calls close to a window boundary can see different meals.
 */
package com.prinoto.sicksu.meal.domain.entity;

import com.prinoto.sicksu.meal.domain.dto.response.MealTimeResponseDto;
import com.prinoto.sicksu.meal.domain.dto.response.MealUseResponseDto;
import com.prinoto.sicksu.utils.enums.MealType;
import com.prinoto.sicksu.utils.util.TimeUtil;

import io.micrometer.common.util.StringUtils;

import jakarta.persistence.Entity;
import jakarta.persistence.EntityListeners;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeParseException;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

import org.hibernate.annotations.ColumnDefault;
import org.springframework.data.annotation.CreatedDate;
import org.springframework.data.annotation.LastModifiedDate;
import org.springframework.data.jpa.domain.support.AuditingEntityListener;

@Entity
@AllArgsConstructor(access = AccessLevel.PRIVATE)
@NoArgsConstructor(access = AccessLevel.PROTECTED)
@Builder
@Getter
@Table(name = "TB_MEAL_TIME")
@EntityListeners(value = AuditingEntityListener.class)
public class MealTime  {

    /**
     * The key is the reader number copied from the DTO, not a generated value, so saving a second
     * entity with the same number targets the same row.
     */
    @Id
    private Integer readerNo;
    private String readerName;
    private String cafeName;
    private String bfBeginTime;
    private String bfEndTime;
    private String lunBeginTime;
    private String lunEndTime;
    private String dinBeginTime;
    private String dinEndTime;
    private String ngtBeginTime;
    private String ngtEndTime;

    @ColumnDefault("0")
    private Integer readerCount = 0;
    @ColumnDefault("0")
    private Integer readerCountA = 0;
    @ColumnDefault("0")
    private Integer readerCountB = 0;
    @ColumnDefault("0")
    private Integer readerCountC = 0;
    @ColumnDefault("0")
    private Integer readerCountD = 0;

    /**
     * Filled in by the auditing listener on insert and update, not by the builder.
     */
    @CreatedDate
    private LocalDateTime createdDt;
    @LastModifiedDate
    private LocalDateTime updateDt;

    /**
     * Only readerCount is set to 0; the four lettered counters are left unset by the builder.
     */
    public static MealTime toEntity(MealTimeResponseDto dto) {
        return MealTime.builder()
            .readerNo(dto.getReaderNo())
            .readerName(dto.getReaderName())
            .cafeName(dto.getCafeName())
            .bfBeginTime(dto.getBfBeginTime())
            .bfEndTime(dto.getBfEndTime())
            .lunBeginTime(dto.getLunBeginTime())
            .lunEndTime(dto.getLunEndTime())
            .dinBeginTime(dto.getDinBeginTime())
            .dinEndTime(dto.getDinEndTime())
            .ngtBeginTime(dto.getNgtBeginTime())
            .ngtEndTime(dto.getNgtEndTime())
            .readerCount(0)
            .build();
    }

    /**
     * True when at least one of the four windows contains the current time.
     */
    public boolean isMealTime() {
        return isMealTimeValid(bfBeginTime, bfEndTime)
            || isMealTimeValid(lunBeginTime, lunEndTime)
            || isMealTimeValid(dinBeginTime, dinEndTime)
            || isMealTimeValid(ngtBeginTime, ngtEndTime);
    }

    /**
     * Blank bounds or a DateTimeParseException from parsing both count as "not now" rather than
     * failing. The range test itself is left to TimeUtil.isBetweenTime.
     */
    private boolean isMealTimeValid(String begin, String end) {
        if (StringUtils.isBlank(begin) || StringUtils.isBlank(end)) {
            return false;
        }
        try {
            LocalTime now = LocalTime.now();
            LocalTime beginTime = TimeUtil.getTimeFromString(begin);
            LocalTime endTime = TimeUtil.getTimeFromString(end);
            return TimeUtil.isBetweenTime(beginTime, endTime, now);
        } catch (DateTimeParseException e) {
            return false;
        }
    }

    /**
     * Windows are tried in a fixed order, so if lunch and dinner overlap, a time inside both
     * returns LUNCH. PREPARING is returned when no window matches.
     */
    public MealType getMealTimeName() {
        if (isMealTimeValid(bfBeginTime, bfEndTime)) {
            return MealType.BREAKFAST;
        }
        if (isMealTimeValid(lunBeginTime, lunEndTime)) {
            return MealType.LUNCH;
        }
        if (isMealTimeValid(dinBeginTime, dinEndTime)) {
            return MealType.DINNER;
        }
        if (isMealTimeValid(ngtBeginTime, ngtEndTime)) {
            return MealType.LATE_NIGHT_SNACK;
        }
        return MealType.PREPARING;
    }

    /**
     * The count is picked from the lettered field that matches the current meal and stored in
     * readerCount. During PREPARING no case matches, so readerCount keeps its old value.
     */
    public void setReaderCount(MealUseResponseDto result) {
        MealType mealType = getMealTimeName();

        switch (mealType) {
            case BREAKFAST -> this.readerCount = result.getReaderCountA();
            case LUNCH -> this.readerCount = result.getReaderCountB();
            case DINNER -> this.readerCount = result.getReaderCountC();
            case LATE_NIGHT_SNACK -> this.readerCount = result.getReaderCountD();
        }
    }

    /**
     * Returns the stored lettered counter for the current meal, and readerCount only when no
     * window is active.
     */
    public Integer getNowReaderCount() {
        MealType mealType = getMealTimeName();

        return switch (mealType) {
            case BREAKFAST -> this.readerCountA;
            case LUNCH -> this.readerCountB;
            case DINNER -> this.readerCountC;
            case LATE_NIGHT_SNACK -> this.readerCountD;
            case PREPARING -> this.readerCount;
        };
    }

}
