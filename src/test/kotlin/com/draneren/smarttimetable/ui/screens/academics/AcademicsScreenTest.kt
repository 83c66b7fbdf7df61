/*
 * Exercises the academics screen on a profile with one French school marked out of 20. The tests
 * cover the weighted average and its grade label, refusal of a score above the maximum, an exam
 * moving from upcoming to past results once it is scored, and promotion to the next class with a
 * new school year. Each test seeds and saves the profile, composes the screen over it, then checks
 * both the texts shown and what the repository holds.
 */
package com.draneren.smarttimetable.ui.screens.academics

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.draneren.smarttimetable.data.model.ChildProfile
import com.draneren.smarttimetable.data.model.EducationSystems
import com.draneren.smarttimetable.data.model.Grade
import com.draneren.smarttimetable.data.model.GradingScales
import com.draneren.smarttimetable.data.model.Institution
import com.draneren.smarttimetable.data.model.SchoolYear
import com.draneren.smarttimetable.data.model.Subject
import com.draneren.smarttimetable.ui.screens.home.HomeScreensRules
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class AcademicsScreenTest {
    /**
     * Supplies the host rule chained around the compose rule.
     */
    private val rules = HomeScreensRules()

    @get:Rule
    val chain = rules.chain

    private val ui get() = rules.compose

    /**
     * A text field, found by the text it shows, such as its label.
     */
    private fun field(label: String) = ui.onNode(hasSetTextAction() and hasText(label))

    /**
     * Limited to nodes inside a dialog, because labels such as "Maths" and "Save" can also appear
     * on the screen behind it.
     */
    private fun dialogButton(label: String) = ui.onNode(hasText(label) and hasAnyAncestor(isDialog()))

    /** A pupil in 6e of a French school, marked out of 20, with Maths at ×2 and French at ×1. */
    private fun seed(grades: List<Grade> = emptyList()): ChildProfile {
        // Called before composing, so the screen reads English from its first frame.
        rules.prefs()
        val school = Institution(name = "Collège Jean Moulin", educationSystemId = EducationSystems.FRENCH, gradingScale = GradingScales.TWENTY)
        val profile = ChildProfile(
            name = "Alice",
            age = 11,
            institutions = listOf(school),
            subjects = listOf(
                Subject(name = "Maths", institutionId = school.id, coefficientTimes10 = 20),
                Subject(name = "French", institutionId = school.id, coefficientTimes10 = 10),
            ),
            schoolYears = listOf(SchoolYear(label = "2024–2025", startDate = "2024-09-01", endDate = "2025-07-05", classLevelId = "fr_6e")),
            grades = grades,
        )
        // Saved before setContent, so the screen loads this profile when it first composes.
        rules.repository().saveProfile(profile)
        ui.setContent { AcademicsScreen(profileId = profile.id) }
        return profile
    }

    @Test
    fun averageWeighsSubjectsByCoefficientAndOutOfScaleGradeIsRefused() {
        val profile = seed(
            listOf(
                Grade(subject = "Maths", score = 16.0, maxScore = 20.0, date = "2024-10-01"),
                Grade(subject = "French", score = 10.0, maxScore = 20.0, date = "2024-10-02"),
            )
        )
        // (80 % × 2 + 50 % × 1) / 3 = 70 % = 14/20; without coefficients it would be 13/20.
        ui.onNodeWithText("14/20").assertExists()
        // The mark's label on the French scale, checked alongside the 14/20 it describes.
        ui.onNodeWithText("Bien").assertExists()

        ui.onNodeWithText("+ Add").performClick()
        dialogButton("Maths").performClick()
        field("Score").performTextReplacement("25")
        field("Max").performTextReplacement("20")
        dialogButton("Save").performClick()
        // The refusal is shown inside the dialog, and the stored grades stay at the two seeded
        // ones.
        dialogButton("score above the maximum").assertExists()
        assertEquals(2, rules.repository().getProfile(profile.id)!!.grades.size)
    }

    @Test
    fun scheduledExamMovesFromUpcomingToCompletedWhenScored() {
        // Seeded with no grades and no exams, so the exams tab starts empty.
        val profile = seed()
        ui.onNodeWithText("Exams").performClick()
        ui.onNodeWithText("Add Exam").performClick()
        field("Subject name").performTextReplacement("Physics")
        dialogButton("Save").performClick()
        // With only an unscored exam, the past results section must be absent.
        ui.onNodeWithText("Upcoming Exams").assertExists()
        ui.onNodeWithText("Past Results").assertDoesNotExist()

        ui.onNodeWithText("Add Score").performClick()
        field("Score achieved").performTextReplacement("15")
        dialogButton("Save").performClick()

        ui.onNodeWithText("Upcoming Exams").assertDoesNotExist()
        ui.onNodeWithText("Past Results").assertExists()
        ui.onNodeWithText("15/20 · 15/20 · Pass").assertExists()
        // The score lands on the single stored exam.
        assertEquals(15.0, rules.repository().getProfile(profile.id)!!.exams.single().score)
    }

    @Test
    fun newSchoolYearMovesTheClassUp() {
        val profile = seed()
        ui.onNodeWithText("Manage").performClick()
        ui.onNodeWithText("Class: 6e (Collège)").assertExists()
        ui.onNodeWithText("Start new school year").performClick()
        // Confirms the promotion in the dialog.
        dialogButton("Move up").performClick()

        // performScrollTo fails when the 5e label is missing, so this line both scrolls to the
        // label and checks that it exists.
        ui.onNodeWithText("Class: 5e (Collège)").performScrollTo()
        ui.onNodeWithText("School year: 2025–2026").assertExists()
        val latest = rules.repository().getProfile(profile.id)!!.schoolYears!!.maxBy { it.startDate }
        // maxBy on startDate picks the newest year, which must start on 2025-09-01, one year after
        // the seeded 2024-09-01, with class fr_5e.
        assertEquals("fr_5e" to "2025-09-01", latest.classLevelId to latest.startDate)
        // No node shows the old 6e label any more.
        assertEquals(0, ui.onAllNodesWithText("Class: 6e (Collège)").fetchSemanticsNodes().size)
    }
}
