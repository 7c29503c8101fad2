/*
 * Request payload holding only an employee number, with Lombok-generated accessors, builder and
 * constructors.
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
public class EmployeePhotoRequestDto {

    private String eeid;  // 사번
}
