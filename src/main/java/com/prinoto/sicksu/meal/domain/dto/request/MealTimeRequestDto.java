/*
 * Request payload naming a card reader by number; the boxed Integer stays null when unset.
 */
package com.prinoto.sicksu.meal.domain.dto.request;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class MealTimeRequestDto {

    private Integer readerNo;  // 리더기번호
}
