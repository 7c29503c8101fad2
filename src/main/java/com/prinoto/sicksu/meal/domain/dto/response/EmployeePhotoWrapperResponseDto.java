/*
 * Wraps a list of employee photo entries so that Jackson can map a JSON object whose array sits
 * under the Report_Entry key.
 */
package com.prinoto.sicksu.meal.domain.dto.response;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Builder
@Data
@NoArgsConstructor
@AllArgsConstructor
public class EmployeePhotoWrapperResponseDto {
    @JsonProperty("Report_Entry")
    private List<EmployeePhotoResponseDto> reportEntry;
}
