/*
 * Request payload describing one card use at a reader, which toMealUseOfflineEntity copies into a
 * MealUseOffline entity with its use flag set to "N".
 */
package com.prinoto.sicksu.meal.domain.dto.request;

import com.prinoto.sicksu.meal.domain.entity.MealUseOffline;
import com.prinoto.sicksu.utils.util.TimeUtil;

import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class MealUseRequestDto {

    private String cardNo;  // 카드번호
    private Integer readerNo;  // 리더기번호
    /**
     * The current-time default is filled in only by the no-args constructor; the builder and the
     * all-args constructor set useTime from what they are given.
     */
    private String useTime = TimeUtil.getStringFromDateTime(LocalDateTime.now());  // 사용시간
    private String type;  // 식권종류

    /**
     * Copies the four request fields as they are and always sets useYn to "N", since the request
     * has no such field.
     */
    public MealUseOffline toMealUseOfflineEntity() {
        return MealUseOffline.builder()
                .cardNo(cardNo)
                .readerNo(readerNo)
                .useTime(useTime)
                .type(type)
                .useYn("N")
                .build();
    }
}
