/*
 * Holds one offline meal-use record: card number, reader, use time and type. It can be turned into
 * a MealUseRequestDto and marked as used.
 */
package com.prinoto.sicksu.meal.domain.entity;

import com.prinoto.sicksu.meal.domain.dto.request.MealUseRequestDto;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

import org.hibernate.annotations.GenericGenerator;

@Entity
@AllArgsConstructor(access = AccessLevel.PRIVATE)
@NoArgsConstructor(access = AccessLevel.PROTECTED)
@Builder
@Getter
@Table(name = "TB_MEAL_USE_OFFLINE")
public class MealUseOffline {
    /**
     * Hibernate's "increment" strategy takes the table's highest id and adds one in memory.
     */
    @Id
    @GeneratedValue(generator="increment")
    @GenericGenerator(name="increment", strategy = "increment")
    private Long id;
    private String cardNo;
    private Integer readerNo;
    private String useTime;
    private String type;
    private String useYn;
    /**
     * Both id and useYn are left out of the request DTO.
     */
    public MealUseRequestDto toMealUseRequestDto() {
        return MealUseRequestDto.builder()
            .cardNo(cardNo)
            .readerNo(readerNo)
            .useTime(useTime)
            .type(type)
            .build();
    }

    /**
     * There is no way to clear the flag again; this only ever sets it to "Y".
     */
    public void setUseYn() {
        this.useYn = "Y";
    }
}
