@file:JvmName("AcademicValidationKt")

package com.draneren.smarttimetable.data.academics

import com.draneren.smarttimetable.data.model.Grade

/**
 * A grade only takes part in averages when validation finds no problem with it.
 */
internal fun Grade.isUsableForAverages(): Boolean {
    // Any validation message, including a bad date, keeps the grade out of averages.
    return AcademicValidation.problemWith(this) == null
}
