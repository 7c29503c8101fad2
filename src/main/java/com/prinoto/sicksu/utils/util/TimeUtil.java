/*
 * Static helpers built on the system clock and fixed text patterns. They pick a Korean meal label
 * from the current hour, format the current time or a given time, parse time strings, and test
 * whether a time falls strictly between two others.
 */
package com.prinoto.sicksu.utils.util;

import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;

import lombok.experimental.UtilityClass;

@UtilityClass
public final class TimeUtil {

    /**
     * 현재 시각의 시(hour)를 기준으로 현재 식사 시간 정보를 반환합니다.<br>
     * <pre>
     * 기준 시간:
     * - 조식(BREAKFAST): 06:00 ~ 10:59
     * - 중식(LUNCH): 11:00 ~ 15:59
     * - 석식(DINNER): 16:00 ~ 20:59
     * - 그 외 시간: 야식
     * </pre>
     */
    public static String getNowMealType() {
        LocalDateTime now = LocalDateTime.now();
        String mealTypeName;
        int hour = now.getHour();
        // The hour ranges are inclusive, so 10:59 gives 조식 and 11:00 gives 중식. Hours 21–23 and 0–5
        // give 야식, and the 준비중 label is never returned.
        if (hour>=6 && hour<=10){
            mealTypeName = "조식";
        } else if (hour>=11 && hour<=15) {
            mealTypeName = "중식";
        } else if (hour>=16 && hour<=20) {
            mealTypeName = "석식";
        }else {
            mealTypeName = "야식";
        }
        return mealTypeName;
    }

    public static String getNowDateToString() {
        LocalDateTime now = LocalDateTime.now();
        DateTimeFormatter pattern = DateTimeFormatter.ofPattern("yyyy.MM.dd");
        return now.format(pattern);
    }

    public static String getNowDateTimeToString() {
        LocalDateTime now = LocalDateTime.now();
        DateTimeFormatter pattern = DateTimeFormatter.ofPattern("yyyy.MM.dd HH:mm:ss");
        return now.format(pattern);
    }

    public static String getStringFromDateTime(LocalDateTime time) {
        // Uses dashes, whereas getDateTimeFromString expects dots, so this output cannot be passed
        // back to that parser.
        return time.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
    }

    public static LocalTime getTimeFromString(String time){
        // Expects exactly six digits with no separators, e.g. "093000" gives 09:30; other input
        // throws DateTimeParseException.
        return LocalTime.parse(time, DateTimeFormatter.ofPattern("HHmmss"));
    }

    public static LocalDateTime getDateTimeFromString(String dateTime) {
        return LocalDateTime.parse(dateTime, DateTimeFormatter.ofPattern("yyyy.MM.dd HH:mm:ss"));
    }

    /**
     * Both bounds are exclusive and there is no wrap past midnight, so start 22:00 with end 02:00
     * is false for every target.
     */
    public static boolean isBetweenTime(LocalTime start, LocalTime end, LocalTime target) {
        return target.isAfter(start) && target.isBefore(end);
    }

    public static boolean isBetweenDateTime(LocalDateTime start, LocalDateTime end, LocalDateTime target) {
        return target.isAfter(start) && target.isBefore(end);
    }

}
