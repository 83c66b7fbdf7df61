package com.draneren.smarttimetable.ui.screens.academics

import com.draneren.smarttimetable.data.academics.AcademicValidation
import com.draneren.smarttimetable.data.academics.isUsableForAverages
import com.draneren.smarttimetable.data.model.ChildProfile
import com.draneren.smarttimetable.data.model.Exam
import com.draneren.smarttimetable.data.model.Grade
import com.draneren.smarttimetable.data.model.Institution
import com.draneren.smarttimetable.data.model.Subject

/** One subject's line of the averages and the report card. */
internal data class SubjectAverage(
    val name: String,
    val coefficient: Double,
    /** Mean percentage of the subject's results. */
    val percentage: Double,
    val institution: Institution?,
) {
    /** Rows with no institution count as school, like [Institution.resolvedType]. */
    fun isSchool(): Boolean = institution?.isSchool() ?: true
}

/**
 * Averages of a profile's results: each subject's mean percentage over its usable grades and
 * scored exams, and the school average weighted by each subject's coefficient.
 */
internal object AcademicAverages {

    /**
     * Soft-deleted subjects drop out, so results naming one fall back to grouping by name.
     */
    fun liveSubjects(profile: ChildProfile): List<Subject> =
        profile.subjects.orEmpty().filter { it.deletedAt == null }

    fun liveInstitutions(profile: ChildProfile): List<Institution> =
        profile.institutions.orEmpty().filter { it.deletedAt == null }

    /** The subject a result belongs to: by id, else by name ignoring case. */
    fun subjectFor(subjectId: String?, name: String, subjects: List<Subject>): Subject? =
        subjects.firstOrNull { subjectId != null && it.id == subjectId }
            ?: subjects.firstOrNull { it.name.trim().equals(name.trim(), ignoreCase = true) }

    /**
     * A subject with no institution, or with a deleted one, yields null, which isSchool treats as
     * school.
     */
    fun institutionOf(subject: Subject?, institutions: List<Institution>): Institution? =
        subject?.institutionId?.let { id -> institutions.firstOrNull { it.id == id } }

    /**
     * Per-subject averages over [grades] and [exams]. Grades that fail validation and exams
     * without a valid score are left out. Results naming no known subject are grouped by name
     * with a coefficient of 1.
     */
    fun bySubject(profile: ChildProfile, grades: List<Grade>, exams: List<Exam>): List<SubjectAverage> {
        val subjects = liveSubjects(profile)
        val institutions = liveInstitutions(profile)
        // Grades and scored exams are pooled as (subject id, name, percentage). hasResult has
        // already passed, so the 0.0 fallback only covers a null percentage.
        val results = grades.filter { it.isUsableForAverages() }.map { Triple(it.subjectId, it.subject, it.percentage()) } +
            exams.filter { it.hasResult() && AcademicValidation.problemWith(it) == null }
                .map { Triple(it.subjectId, it.subject, it.percentage() ?: 0.0) }
        return results
            .groupBy { (id, name, _) -> subjectFor(id, name, subjects)?.id ?: name.trim().lowercase() }
            .map { (_, rows) ->
                val (id, name, _) = rows.first()
                val subject = subjectFor(id, name, subjects)
                SubjectAverage(
                    name = subject?.name ?: name.trim(),
                    coefficient = subject?.coefficient() ?: 1.0,
                    percentage = rows.map { it.third }.average(),
                    institution = institutionOf(subject, institutions),
                )
            }
            .sortedBy { it.name.lowercase() }
    }

    /** The school average: external classes are not included. Null when there is nothing. */
    fun schoolAverage(averages: List<SubjectAverage>): Double? {
        val school = averages.filter { it.isSchool() }
        val weight = school.sumOf { it.coefficient }
        // All weights at zero would divide by zero, so that case returns null like an empty list.
        if (school.isEmpty() || weight <= 0.0) return null
        // For example Maths 80% ×3 and French 60% ×1 give (240 + 60) / 4 = 75%.
        return school.sumOf { it.percentage * it.coefficient } / weight
    }
}
