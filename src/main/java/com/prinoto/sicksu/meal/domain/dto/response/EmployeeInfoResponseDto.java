/*
 * Serializable response carrying five string fields for one employee; Lombok generates the
 * builder, getters, setters, equals/hashCode and both constructors.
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
public class EmployeeInfoResponseDto implements Serializable {
    private String eeid;
    private String nameKor;
    private String type;
    private String status;
    private String employeePhoto;
}
