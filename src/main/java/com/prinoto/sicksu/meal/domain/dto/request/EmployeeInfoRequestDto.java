/*
 * Request payload carrying an employee number and a type, with Lombok-generated accessors, builder
 * and constructors.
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
public class EmployeeInfoRequestDto {

    private String eeid;  // 사번
    private String type;
}
