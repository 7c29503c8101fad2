/*
 * JPA repository for MealTime keyed by Integer; the derived query returns the row with the newest
 * updateDt, or null when there are none.
 */
package com.prinoto.sicksu.meal.repository;

import com.prinoto.sicksu.meal.domain.entity.MealTime;

import org.springframework.data.jpa.repository.JpaRepository;

public interface MealTimeRepository extends JpaRepository<MealTime, Integer> {
    MealTime findTopByOrderByUpdateDtDesc();
}
