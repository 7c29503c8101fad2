/*
 * Wraps a list of meal-use results in one serializable object; Lombok generates the builder,
 * accessors and both constructors.
 */
package com.prinoto.sicksu.meal.domain.dto.response;

import java.io.Serializable;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Builder
@Data
@NoArgsConstructor
@AllArgsConstructor
public class MealUseOfflineResponseDto implements Serializable {

    private List<MealUseResponseDto> resultList;
}
