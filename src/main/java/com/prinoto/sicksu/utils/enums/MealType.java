/*
 * Lists meal periods, each carrying a Korean display label exposed through Lombok-generated getter
 * and constructor.
 */
package com.prinoto.sicksu.utils.enums;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public enum MealType {
    BREAKFAST("조식"),
    LUNCH("중식"),
    DINNER("석식"),
    LATE_NIGHT_SNACK("야식"),
    PREPARING("준비중");

    private final String mealTypeName;
}
