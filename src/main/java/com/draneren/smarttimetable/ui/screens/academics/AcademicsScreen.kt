/*
 * Shows and edits one child profile's academics in four tabs: grades with averages, exams grouped
 * by state, a report card for one term or the full year, and the management of institutions,
 * subjects and school years. The profile lives in composable state and is read again from the
 * repository after every write. Each editor opens when its state is set to an item, and a blank id
 * there means a new item. Grade, exam and score writes go through repository calls whose Boolean
 * result keeps the dialog open on refusal. Institutions, subjects and school years are written
 * back into the whole profile through saveProfile.
 */
package com.draneren.smarttimetable.ui.screens.academics

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.draneren.smarttimetable.data.academics.AcademicValidation
import com.draneren.smarttimetable.data.local.JsonStorage
import com.draneren.smarttimetable.data.local.PreferencesStore
import com.draneren.smarttimetable.data.model.Category
import com.draneren.smarttimetable.data.model.ChildProfile
import com.draneren.smarttimetable.data.model.EducationSystem
import com.draneren.smarttimetable.data.model.EducationSystems
import com.draneren.smarttimetable.data.model.Exam
import com.draneren.smarttimetable.data.model.ExamState
import com.draneren.smarttimetable.data.model.Grade
import com.draneren.smarttimetable.data.model.GradingScales
import com.draneren.smarttimetable.data.model.Institution
import com.draneren.smarttimetable.data.model.SchoolYear
import com.draneren.smarttimetable.data.model.Subject
import com.draneren.smarttimetable.data.repository.TimetableRepository
import com.draneren.smarttimetable.ui.composables.ScreenHeader
import com.draneren.smarttimetable.ui.icons.ScreenIconSlot
import com.draneren.smarttimetable.util.IsoDate
import com.draneren.smarttimetable.util.StringResources
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import java.util.Locale

/**
 * A child's academics: grades with averages by subject (weighted by coefficient), exams from
 * scheduling to their score, the report card per term or for the full year, and the schools,
 * subjects and school years behind them, with the start of a new school year.
 *
 * There is no view model: grades and exams go through the repository, which refuses invalid
 * ones; institutions, subjects and school years are saved with the profile.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun AcademicsScreen(
    profileId: String,
    onBack: () -> Unit = {},
) {
    val context = LocalContext.current
    // remember with no key keeps one PreferencesStore lookup for as long as the screen stays
    // composed; the three flows below are collected as state, so a change in language, dark mode
    // or kid mode recomposes the screen.
    val prefs = remember { PreferencesStore.getInstance(context) }
    val language by prefs.language.collectAsState()
    val isDarkMode by prefs.darkMode.collectAsState()
    val kidMode by prefs.kidMode.collectAsState()
    // Every read and write on this screen goes through this one repository, which is built once
    // for the composition over JSON storage.
    val repository = remember { TimetableRepository(JsonStorage(context)) }

    // language is read each time str is called, so every text follows the collected language
    // state.
    fun str(key: String): String = StringResources.get(language, key)

    // Keyed by profileId, so a different profile is read afresh. The value is null when the
    // repository has no such profile, and then only the header and the tabs render.
    var profile by remember(profileId) { mutableStateOf(repository.getProfile(profileId)) }
    // Replacing the state with a fresh read recomposes every tab, so derived lists such as
    // subjects and averages are rebuilt from the stored data.
    fun reload() { profile = repository.getProfile(profileId) }
    // transform is applied to the stored profile, not to the state copy, so it works on the latest
    // saved data. A missing profile makes the call a silent no-op.
    fun saveProfile(transform: (ChildProfile) -> ChildProfile) {
        val current = repository.getProfile(profileId) ?: return
        repository.saveProfile(transform(current))
        reload()
    }

    // 0 is grades, 1 exams, 2 the report card; any other value falls into the management branch of
    // the when below.
    var tab by remember { mutableIntStateOf(0) }
    var gradeDialog by remember { mutableStateOf<Grade?>(null) }
    var examDialog by remember { mutableStateOf<Exam?>(null) }
    // Kept apart from examDialog, so the score button opens only ScoreDialog for that exam and
    // never the full exam editor.
    var scoreFor by remember { mutableStateOf<Exam?>(null) }
    var institutionDialog by remember { mutableStateOf<Institution?>(null) }
    var subjectDialog by remember { mutableStateOf<Subject?>(null) }
    var yearDialog by remember { mutableStateOf<SchoolYear?>(null) }
    // The rollover dialog also needs currentYear to be non-null before it shows.
    var showRollover by remember { mutableStateOf(false) }
    // null means the full year on the report card. The value is held at screen level, so it
    // survives switching tabs.
    var term by remember { mutableStateOf<String?>(null) }

    // Today as a string; exam states, new-item dates and the exam countdown are all worked out
    // against it.
    val today = repository.todayString()
    val p = profile
    // Items with deletedAt set are soft-deleted and are left out here, so they show nowhere on
    // this screen.
    val subjects = p?.let { AcademicAverages.liveSubjects(it) }.orEmpty()
    val institutions = p?.let { AcademicAverages.liveInstitutions(it) }.orEmpty()
    // The first school-type institution is treated as the school: its grading scale and education
    // system are the defaults for formatting and appreciations.
    val school = institutions.firstOrNull { it.isSchool() }
    val years = p?.schoolYears.orEmpty().filter { it.deletedAt == null }
    // maxByOrNull compares the startDate strings as text, which orders ISO dates by time. A blank
    // startDate sorts lowest, and among equal values the first year wins.
    val currentYear = years.maxByOrNull { it.startDate }
    // systemFor tries the school's system first, then any system that knows the current year's
    // class.
    val system = systemFor(school, currentYear)
    // Null when there is no school; the null is still passed to GradingScales.format and
    // defaultMax.
    val scale = school?.gradingScale
    // Ids of the subjects that have an exam awaiting its result; mapNotNull drops exams that match
    // no live subject. The set only orders the subject chips in GradeDialog.
    val awaitingSubjectIds = p?.exams.orEmpty()
        .filter { it.state(today) == ExamState.AWAITING_RESULT }
        .mapNotNullTo(HashSet()) { AcademicAverages.subjectFor(it.subjectId, it.subject, subjects)?.id }

    Column(modifier = Modifier.fillMaxSize()) {
        // The header shows the profile name when the profile exists.
        ScreenHeader(
            title = str("academic_title"),
            onBack = onBack,
            isDarkMode = isDarkMode,
            userName = p?.name,
            slot = ScreenIconSlot.ACADEMICS,
        )

        // weight(1f) gives the four tab chips equal widths across the row.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // The index i becomes the tab value, so the order of these keys must match the branch
            // numbers of the when below.
            listOf("academic_grades", "academic_exams", "academic_bulletin", "academic_manage")
                .forEachIndexed { i, key -> Chip(str(key), tab == i, Modifier.weight(1f)) { tab = i } }
        }

        // This return leaves only the Column's content lambda, so the dialog code after the Column
        // still composes; no dialog can be opened without a profile, though.
        if (p == null) return@Column

        // weight(1f) lets the scrolling area take the height left under the header and the tabs.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            when (tab) {
                // ── Grades ──
                0 -> {
                    // Unlike the report card, this tab averages every grade and exam of the
                    // profile, with no school-year or term filter.
                    val averages = AcademicAverages.bySubject(p, p.grades, p.exams)
                    AcademicCard {
                        Text(str("academic_average"), fontWeight = FontWeight.Bold, fontSize = 16.sp)
                        // Null when no subject line counts as school or their coefficients sum to
                        // zero or less; a dash then takes the average's place.
                        val overall = AcademicAverages.schoolAverage(averages)
                        if (overall != null) {
                            // The overall average is formatted in the school's scale, even when
                            // some subject lines use another institution's scale.
                            Text(
                                GradingScales.format(scale, overall),
                                fontSize = 28.sp,
                                fontWeight = FontWeight.Bold,
                                color = Color(0xFF42A5F5),
                            )
                            // A null system passes a null id, so EducationSystems decides what
                            // text goes with that case.
                            Text(EducationSystems.appreciationFor(system?.id, overall), fontSize = 13.sp)
                            Text(str("academic_school_only_note"), fontSize = 11.sp, color = Color.Gray)
                        } else {
                            Text("—", fontSize = 28.sp)
                        }
                        // Each subject line is formatted in its own institution's scale, falling
                        // back to the school scale.
                        averages.forEach { avg ->
                            Row(Modifier.fillMaxWidth().padding(top = 4.dp)) {
                                Text(avg.name, modifier = Modifier.weight(1f), fontSize = 14.sp)
                                // The coefficient is shown through formatNumber, so 2.0 reads ×2
                                // and 1.5 reads ×1.5.
                                Text("×${formatCoefficient(avg.coefficient)}", fontSize = 12.sp, color = Color.Gray)
                                Spacer(Modifier.width(10.dp))
                                Text(
                                    GradingScales.format(avg.institution?.gradingScale ?: scale, avg.percentage),
                                    fontSize = 14.sp,
                                    fontWeight = FontWeight.SemiBold,
                                )
                            }
                        }
                    }
                    if (!kidMode) {
                        // A blank id marks the grade as new for GradeDialog and for the save
                        // branch below; the default maximum follows the school scale through
                        // defaultMax.
                        OutlinedButton(onClick = {
                            gradeDialog = Grade(id = "", subject = "", score = 0.0, maxScore = defaultMax(scale), date = today)
                        }) { Text(str("academic_add")) }
                    }
                    if (p.grades.isEmpty()) {
                        EmptyNote(str("academic_no_grades"), str("academic_tap_add_grade"))
                    }
                    // Newest first by date string. The grade's subject is matched by id and then
                    // by name, only to find the institution whose emoji and scale are shown.
                    p.grades.sortedByDescending { it.date }.forEach { grade ->
                        val inst = AcademicAverages.institutionOf(
                            AcademicAverages.subjectFor(grade.subjectId, grade.subject, subjects), institutions,
                        )
                        // In kid mode the card has no click, so grades can be viewed but not
                        // edited.
                        AcademicCard(onClick = if (kidMode) null else ({ gradeDialog = grade })) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Column(Modifier.weight(1f)) {
                                    // The trim drops the leading space left when there is no
                                    // institution emoji.
                                    Text("${inst?.emoji() ?: ""} ${grade.subject}".trim(), fontWeight = FontWeight.SemiBold)
                                    // Blank parts are filtered out, so no dangling separators
                                    // appear when the type or term is empty.
                                    Text(
                                        listOf(grade.type, grade.date, grade.term).filter { it.isNotBlank() }.joinToString(" · "),
                                        fontSize = 12.sp,
                                        color = Color.Gray,
                                    )
                                }
                                Column(horizontalAlignment = Alignment.End) {
                                    // Raw score over maximum, for example 15/20; the percentage
                                    // under it is shown in the institution's scale.
                                    Text("${formatNumber(grade.score)}/${formatNumber(grade.maxScore)}", fontWeight = FontWeight.Bold)
                                    Text(GradingScales.format(inst?.gradingScale ?: scale, grade.percentage()), fontSize = 12.sp, color = Color.Gray)
                                }
                            }
                        }
                    }
                }

                // ── Exams ──
                1 -> {
                    // Each exam is grouped under the one state it has relative to today.
                    val byState = p.exams.groupBy { it.state(today) }
                    // The sort key joins date and time-range text, so exams on the same date are
                    // ordered by the text of their time range.
                    val upcoming = byState[ExamState.UPCOMING].orEmpty().sortedBy { it.date + it.timeRange() }
                    // The next-exam card appears only when there is at least one upcoming exam.
                    upcoming.firstOrNull()?.let { next ->
                        AcademicCard {
                            Text(str("academic_next_exam"), fontWeight = FontWeight.Bold, fontSize = 16.sp)
                            Text("${next.subject} ${next.title}".trim(), fontSize = 18.sp, color = Color(0xFFFF9800))
                            // daysUntil is null when either string is not a valid ISO date, and
                            // then the countdown is left out; it is 0 on the exam day itself.
                            val days = daysUntil(today, next.date)
                            // Three days ahead reads D-3.
                            Text("${next.date} · ${next.timeRange()}" + (days?.let { " · ⏳ D-$it" } ?: ""), fontSize = 13.sp)
                        }
                    }
                    if (!kidMode) {
                        // A new exam starts with a blank id on today's date, with the default
                        // maximum for the school scale.
                        OutlinedButton(onClick = {
                            examDialog = Exam(id = "", subject = "", date = today, maxScore = defaultMax(scale))
                        }) { Text(str("academic_add_exam")) }
                    }
                    // The empty note still leaves the add button above it.
                    if (p.exams.isEmpty()) EmptyNote(str("academic_no_exams"), str("academic_tap_add_exam"))

                    // Upcoming and awaiting exams both get a score button; whether a score is
                    // accepted is decided in ScoreDialog and the repository.
                    ExamSection(str("academic_upcoming_exams"), upcoming, scale, str("academic_add_score"), kidMode,
                        onOpen = { examDialog = it }, onScore = { scoreFor = it })
                    // Exams waiting for a result are listed oldest first.
                    ExamSection(str("academic_awaiting_result"), byState[ExamState.AWAITING_RESULT].orEmpty().sortedBy { it.date },
                        scale, str("academic_add_score"), kidMode, onOpen = { examDialog = it }, onScore = { scoreFor = it })
                    // Past results get a null score label, so they have no score button. The
                    // trailing lambda replaces the default detail line with the score, the
                    // percentage and pass or fail. A percentage of exactly 50 counts as a pass,
                    // and a missing score shows as 0.
                    ExamSection(str("academic_past_results"), byState[ExamState.COMPLETED].orEmpty().sortedByDescending { it.date },
                        scale, null, kidMode, onOpen = { examDialog = it }, onScore = {}) { exam ->
                        val pct = exam.percentage() ?: 0.0
                        "${formatNumber(exam.score ?: 0.0)}/${formatNumber(exam.maxScore)} · " +
                            "${GradingScales.format(scale, pct)} · ${str(if (pct >= 50.0) "academic_pass" else "academic_fail")}"
                    }
                }

                // ── Report card ──
                2 -> {
                    // The report card covers the current school year when one is set.
                    val inYear: (String) -> Boolean = { date -> currentYear?.takeIf { it.startDate.isNotEmpty() }?.contains(date) ?: true }
                    // inYear accepts every date when there is no current year or its startDate is
                    // empty; otherwise the year's contains decides.
                    val yearGrades = p.grades.filter { inYear(it.date) }
                    // Term chips come from the distinct trimmed term names, sorted as text; grades
                    // with a blank term appear only in the full-year view.
                    val terms = yearGrades.map { it.term.trim() }.filter { it.isNotEmpty() }.distinct().sorted()
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // The full-year chip is selected when term is null; tapping it clears the
                        // term.
                        Chip(str("academic_full_year"), term == null) { term = null }
                        terms.forEach { t -> Chip(t, term == t) { term = t } }
                    }
                    // Terms are compared after trimming, the same way the chip names were built,
                    // so stray spaces still match.
                    val grades = yearGrades.filter { term == null || it.term.trim() == term }
                    // Exams carry no term, so they count toward the full year only.
                    val exams = if (term == null) p.exams.filter { inYear(it.date) } else emptyList()
                    // Only the filtered grades and exams are averaged here, so one subject can
                    // show different values on this tab and on the grades tab.
                    val averages = AcademicAverages.bySubject(p, grades, exams)
                    AcademicCard {
                        // The title joins the report card label, the chosen term or full year, and
                        // the school-year label when it is not blank.
                        Text(
                            "${str("academic_bulletin")} · ${term ?: str("academic_full_year")}" +
                                (currentYear?.label?.takeIf { it.isNotBlank() }?.let { " · $it" } ?: ""),
                            fontWeight = FontWeight.Bold,
                            fontSize = 16.sp,
                        )
                        Spacer(Modifier.height(6.dp))
                        // The 80dp and 70dp header widths match the cells of each row below, so
                        // the columns line up.
                        Row(Modifier.fillMaxWidth()) {
                            Text(str("academic_subject"), Modifier.weight(1f), fontSize = 12.sp, color = Color.Gray)
                            Text(str("academic_coefficient"), Modifier.width(80.dp), fontSize = 12.sp, color = Color.Gray)
                            Text(str("academic_average"), Modifier.width(70.dp), fontSize = 12.sp, color = Color.Gray)
                        }
                        averages.forEach { avg ->
                            Row(Modifier.fillMaxWidth().padding(vertical = 3.dp)) {
                                Column(Modifier.weight(1f)) {
                                    Text(avg.name, fontSize = 14.sp)
                                    // Each subject's appreciation is worked out from its own mean
                                    // percentage in the current system.
                                    Text(EducationSystems.appreciationFor(system?.id, avg.percentage), fontSize = 11.sp, color = Color.Gray)
                                }
                                Text(formatCoefficient(avg.coefficient), Modifier.width(80.dp), fontSize = 14.sp)
                                Text(GradingScales.format(avg.institution?.gradingScale ?: scale, avg.percentage), Modifier.width(70.dp), fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                            }
                        }
                        // The overall line is shown only when schoolAverage gives a value for
                        // these filtered lines.
                        AcademicAverages.schoolAverage(averages)?.let { overall ->
                            Spacer(Modifier.height(6.dp))
                            Text(
                                "${str("academic_average")}: ${GradingScales.format(scale, overall)} · " +
                                    EducationSystems.appreciationFor(system?.id, overall),
                                fontWeight = FontWeight.Bold,
                            )
                            Text(str("academic_school_only_note"), fontSize = 11.sp, color = Color.Gray)
                        }
                    }
                }

                // ── Schools, subjects and school years ──
                else -> {
                    AcademicCard {
                        Text(str("academic_my_school"), fontWeight = FontWeight.Bold, fontSize = 16.sp)
                        // Without a school, a default school emoji and a dash are shown.
                        Text("${school?.emoji() ?: "🏫"} ${school?.name ?: "—"}", fontSize = 15.sp)
                        Text("${str("academic_education_system")}: ${system?.name ?: "—"}", fontSize = 13.sp)
                        // levelById gets the current year's class id; a null system or an unknown
                        // class shows a dash.
                        val level = system?.levelById(currentYear?.classLevelId)
                        Text("${str("academic_class_level")}: ${level?.let { "${it.shortName} (${it.stage})" } ?: "—"}", fontSize = 13.sp)
                        Text("${str("academic_school_year")}: ${currentYear?.label ?: "—"}", fontSize = 13.sp)
                        // Sums every STUDY activity of the profile, whatever its date. Locale.ROOT
                        // keeps the decimal point a dot, so 90 minutes shows as 1.5 with the hour
                        // suffix.
                        val studyMinutes = p.activities.filter { it.category == Category.STUDY }.sumOf { it.durationMinutes() }
                        Text(
                            "${str("academic_study_time")}: ${String.format(Locale.ROOT, "%.1f", studyMinutes / 60.0)}${str("time_hour_short")}",
                            fontSize = 13.sp,
                        )
                        // Kid mode hides both year actions.
                        if (!kidMode) {
                            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                // Rollover needs an existing year to work out the next one from.
                                if (currentYear != null) {
                                    TextButton(onClick = { showRollover = true }) { Text(str("academic_rollover")) }
                                }
                                // Opens the current year for editing, or a new year with a blank
                                // id when none exists, so upsert appends it.
                                TextButton(onClick = { yearDialog = currentYear ?: SchoolYear(id = "") }) {
                                    Text(str("academic_school_year"))
                                }
                            }
                        }
                    }

                    // Each row's label shows the emoji, the name and the localised type key; the
                    // paired lambda opens the editor.
                    ManageList(
                        title = str("academic_institutions"),
                        addLabel = str("academic_add"),
                        canEdit = !kidMode,
                        rows = institutions.map { inst ->
                            "${inst.emoji()} ${inst.name} · ${str("inst_type_${inst.resolvedType()}")}" to { institutionDialog = inst }
                        },
                        onAdd = { institutionDialog = Institution(id = "") },
                    )
                    // A new subject is preset to the school's institution id, which stays null
                    // when there is no school.
                    ManageList(
                        title = str("academic_subjects"),
                        addLabel = str("academic_new_subject"),
                        canEdit = !kidMode,
                        rows = subjects.map { subject ->
                            val inst = AcademicAverages.institutionOf(subject, institutions)
                            "${subject.name} · ×${formatCoefficient(subject.coefficient())}" +
                                (inst?.let { " · ${it.name}" } ?: "") to { subjectDialog = subject }
                        },
                        onAdd = { subjectDialog = Subject(id = "", institutionId = school?.id) },
                    )
                }
            }
            // Bottom space so the last card is not flush with the edge of the scroll area.
            Spacer(Modifier.height(12.dp))
        }
    }

    // ── Dialogs ──

    gradeDialog?.let { grade ->
        GradeDialog(
            grade = grade,
            // Subjects with an exam waiting for its result come first: that is the grade likely due.
            subjects = subjects.sortedWith(SuggestedSubjectComparator(awaitingSubjectIds)),
            str = ::str,
            onDismiss = { gradeDialog = null },
            onDelete = if (grade.id.isBlank()) null else ({
                // A delete closes the dialog at once and reloads, so the grade leaves the list.
                repository.deleteGrade(profileId, grade.id)
                gradeDialog = null
                reload()
            }),
            onSave = { edited ->
                val saved = if (grade.id.isBlank()) repository.addGrade(profileId, edited.copy(id = java.util.UUID.randomUUID().toString()))
                else repository.updateGrade(profileId, edited)
                if (saved) {
                    // The dialog closes only on a successful save; on false it stays open and
                    // GradeDialog shows an error.
                    gradeDialog = null
                    reload()
                }
                saved
            },
        )
    }

    // The same add-or-update pattern as grades: a blank id gets a fresh UUID before addExam, and
    // any other id goes through updateExam.
    examDialog?.let { exam ->
        ExamDialog(
            exam = exam,
            subjects = subjects,
            str = ::str,
            onDismiss = { examDialog = null },
            onDelete = if (exam.id.isBlank()) null else ({
                // Deletes the exam through the repository, then closes the dialog and reloads.
                repository.deleteExam(profileId, exam.id)
                examDialog = null
                reload()
            }),
            onSave = { edited ->
                val saved = if (exam.id.isBlank()) repository.addExam(profileId, edited.copy(id = java.util.UUID.randomUUID().toString()))
                else repository.updateExam(profileId, edited)
                if (saved) {
                    // The dialog closes only on a successful save; on false ExamDialog keeps it
                    // open with an error.
                    examDialog = null
                    reload()
                }
                saved
            },
        )
    }

    // The score is recorded against the exam's id. On refusal the dialog stays open with the error
    // that ScoreDialog sets.
    scoreFor?.let { exam ->
        ScoreDialog(
            exam = exam,
            str = ::str,
            onDismiss = { scoreFor = null },
            onSave = { score ->
                val saved = repository.recordExamScore(profileId, exam.id, score)
                if (saved) {
                    scoreFor = null
                    reload()
                }
                saved
            },
        )
    }

    // Institution edits go into the profile itself, not through a dedicated repository call.
    institutionDialog?.let { inst ->
        InstitutionDialog(
            institution = inst,
            str = ::str,
            onDismiss = { institutionDialog = null },
            onDelete = if (inst.id.isBlank()) null else ({
                // The delete is soft: deletedAt is stamped and the row stays. Subjects that point
                // to it then find no live institution, so their lines count as school in the
                // averages.
                saveProfile { pr ->
                    pr.copy(institutions = pr.institutions.orEmpty().map {
                        if (it.id == inst.id) it.copy(deletedAt = System.currentTimeMillis()) else it
                    })
                }
                // saveProfile has already reloaded, so closing the dialog is all that is left.
                institutionDialog = null
            }),
            onSave = { edited ->
                saveProfile { pr -> pr.copy(institutions = upsert(pr.institutions.orEmpty(), edited, { it.id }) { it.copy(id = newId()) }) }
                institutionDialog = null
            },
        )
    }

    // Same pattern as institutions: a blank id gets newId through upsert, and any other id
    // replaces the matching row.
    subjectDialog?.let { subject ->
        SubjectDialog(
            subject = subject,
            institutions = institutions,
            str = ::str,
            onDismiss = { subjectDialog = null },
            onDelete = if (subject.id.isBlank()) null else ({
                // A soft delete again. Results that name this subject's id then match a live
                // subject by name, or are grouped on their own with coefficient 1.
                saveProfile { pr ->
                    pr.copy(subjects = pr.subjects.orEmpty().map {
                        if (it.id == subject.id) it.copy(deletedAt = System.currentTimeMillis()) else it
                    })
                }
                // saveProfile has already reloaded, so only the dialog state is reset.
                subjectDialog = null
            }),
            onSave = { edited ->
                saveProfile { pr -> pr.copy(subjects = upsert(pr.subjects.orEmpty(), edited, { it.id }) { it.copy(id = newId()) }) }
                subjectDialog = null
            },
        )
    }

    // School years can be added or edited here but not deleted.
    yearDialog?.let { year ->
        SchoolYearDialog(
            year = year,
            system = system,
            str = ::str,
            onDismiss = { yearDialog = null },
            onSave = { edited ->
                saveProfile { pr -> pr.copy(schoolYears = upsert(pr.schoolYears.orEmpty(), edited, { it.id }) { it.copy(id = newId()) }) }
                yearDialog = null
            },
        )
    }

    // Also checks currentYear, so the dialog cannot outlive the year it works from.
    if (showRollover && currentYear != null) {
        // Null when there is no system or the class is the last of its system; the advance button
        // is then disabled.
        val next = system?.nextAfter(currentYear.classLevelId)
        AlertDialog(
            onDismissRequest = { showRollover = false },
            title = { Text(str("academic_rollover")) },
            text = {
                Text(
                    "${str("academic_class_level")}: " +
                        (system?.levelById(currentYear.classLevelId)?.shortName ?: "—") +
                        (next?.let { " → ${it.shortName}" } ?: ""),
                )
            },
            confirmButton = {
                Row {
                    // Repeating appends a year in the same class and keeps the old one. The new
                    // year becomes current only when the old startDate is a valid date, since
                    // otherwise its own startDate is blank and sorts lowest.
                    TextButton(onClick = {
                        saveProfile { pr -> pr.copy(schoolYears = pr.schoolYears.orEmpty() + nextYear(currentYear, currentYear.classLevelId)) }
                        showRollover = false
                    }) { Text(str("academic_rollover_repeat")) }
                    // The last class of a system has nothing to move up to.
                    TextButton(enabled = next != null, onClick = {
                        saveProfile { pr -> pr.copy(schoolYears = pr.schoolYears.orEmpty() + nextYear(currentYear, next?.id)) }
                        showRollover = false
                    }) { Text(str("academic_rollover_advance")) }
                }
            },
            dismissButton = { TextButton(onClick = { showRollover = false }) { Text(str("common_cancel")) } },
        )
    }
}

/**
 * A random UUID string, used whenever upsert receives a row with a blank id.
 */
private fun newId(): String = java.util.UUID.randomUUID().toString()

/** Replaces the row with the same id, or appends a new row (blank id) after [fresh] gives it one. */
private fun <T> upsert(rows: List<T>, row: T, id: (T) -> String, fresh: (T) -> T): List<T> =
    if (id(row).isBlank()) rows + fresh(row) else rows.map { if (id(it) == id(row)) row else it }

/** The school's system, or else the system that knows the current class. */
private fun systemFor(school: Institution?, year: SchoolYear?): EducationSystem? =
    EducationSystems.byId(school?.educationSystemId)
        ?: EducationSystems.ALL.firstOrNull { it.levelById(year?.classLevelId) != null }

/** Marks out of 20 by default; percentages and letters are entered out of 100. */
private fun defaultMax(scale: String?): Double =
    if (scale == GradingScales.PERCENT || scale == GradingScales.LETTER) 100.0 else 20.0

/** The year after [year]: the same dates one year on, in class [classLevelId]. */
internal fun nextYear(year: SchoolYear, classLevelId: String?): SchoolYear {
    // Only valid ISO dates are moved on a year; plusYears clamps, so a 29 February start becomes
    // 28 February.
    val start = year.startDate.takeIf(IsoDate::isValid)?.let { LocalDate.parse(it).plusYears(1) }
    val end = year.endDate.takeIf(IsoDate::isValid)?.let { LocalDate.parse(it).plusYears(1) }
    // With no valid start date, the label counts from the current calendar year instead.
    val firstYear = start?.year ?: (LocalDate.now().year)
    // The label is the two shifted years joined by an en dash when both dates parse; otherwise it
    // is firstYear and the year after. Invalid dates become blank, and termCount carries over.
    return SchoolYear(
        label = if (start != null && end != null) "${start.year}–${end.year}" else "$firstYear–${firstYear + 1}",
        startDate = start?.toString() ?: "",
        endDate = end?.toString() ?: "",
        classLevelId = classLevelId,
        termCount = year.termCount,
    )
}

/**
 * Negative when the date has passed; null unless both strings are valid ISO dates.
 */
private fun daysUntil(today: String, date: String): Long? =
    if (IsoDate.isValid(today) && IsoDate.isValid(date)) ChronoUnit.DAYS.between(LocalDate.parse(today), LocalDate.parse(date)) else null

/**
 * Whole values print without decimals; others print with two decimals and trailing zeros trimmed,
 * so 12.5 gives 12.50 and then 12.5, and 12.25 stays 12.25.
 */
private fun formatNumber(value: Double): String =
    if (value % 1.0 == 0.0) value.toLong().toString() else String.format(Locale.ROOT, "%.2f", value).trimEnd('0')

/**
 * Coefficients use the same format, so 1.0 shows as 1 and 1.5 as 1.5.
 */
private fun formatCoefficient(value: Double): String = formatNumber(value)

@Composable
private fun Chip(label: String, selected: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // maxLines = 1 keeps the equal-width tab chips from growing taller when a label is long.
    Text(
        label,
        modifier = modifier
            .clip(RoundedCornerShape(10.dp))
            .background(if (selected) Color(0xFF42A5F5) else Color(0xFFE8E8E8))
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 8.dp),
        color = if (selected) Color.White else Color.DarkGray,
        fontSize = 12.sp,
        fontWeight = FontWeight.Bold,
        maxLines = 1,
    )
}

@Composable
private fun AcademicCard(onClick: (() -> Unit)? = null, content: @Composable () -> Unit) {
    // Cards are clickable only when onClick is given; kid mode passes null to make them read-only.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .let { if (onClick != null) it.clickable(onClick = onClick) else it },
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(),
    ) {
        Column(Modifier.padding(14.dp)) { content() }
    }
}

@Composable
private fun EmptyNote(title: String, hint: String) {
    // Centred two-line note shown in place of an empty list.
    Column(Modifier.fillMaxWidth().padding(vertical = 12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(title, fontWeight = FontWeight.SemiBold)
        Text(hint, fontSize = 13.sp, color = Color.Gray)
    }
}

@Composable
private fun ExamSection(
    title: String,
    exams: List<Exam>,
    scale: String?,
    scoreLabel: String?,
    kidMode: Boolean,
    onOpen: (Exam) -> Unit,
    onScore: (Exam) -> Unit,
    detail: (Exam) -> String = { "${it.date} · ${it.timeRange()}" + (it.location?.let { l -> " · $l" } ?: "") },
) {
    // An empty group draws nothing, not even its title.
    if (exams.isEmpty()) return
    Text(title, fontWeight = FontWeight.Bold, fontSize = 15.sp)
    exams.forEach { exam ->
        AcademicCard(onClick = if (kidMode) null else ({ onOpen(exam) })) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text("${exam.subject} ${exam.title}".trim(), fontWeight = FontWeight.SemiBold)
                    Text(detail(exam), fontSize = 12.sp, color = Color.Gray)
                }
                // The score button needs both a label and a non-kid mode.
                if (scoreLabel != null && !kidMode) {
                    TextButton(onClick = { onScore(exam) }) { Text(scoreLabel, fontSize = 12.sp) }
                }
            }
        }
    }
}

@Composable
private fun ManageList(
    title: String,
    addLabel: String,
    canEdit: Boolean,
    rows: List<Pair<String, () -> Unit>>,
    onAdd: () -> Unit,
) {
    AcademicCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(title, fontWeight = FontWeight.Bold, fontSize = 16.sp, modifier = Modifier.weight(1f))
            // The add button is shown only when editing is allowed.
            if (canEdit) TextButton(onClick = onAdd) { Text(addLabel) }
        }
        // Each row is clickable only when editing is allowed; the paired lambda opens that row's
        // editor.
        rows.forEach { (label, open) ->
            Text(
                label,
                modifier = Modifier
                    .fillMaxWidth()
                    .let { if (canEdit) it.clickable(onClick = open) else it }
                    .padding(vertical = 6.dp),
                fontSize = 14.sp,
            )
        }
    }
}

/** OK/Cancel/Delete frame shared by the editors; [error] shows under the fields. */
@Composable
private fun EditorDialog(
    title: String,
    str: (String) -> String,
    error: String?,
    canSave: Boolean,
    onDismiss: () -> Unit,
    onDelete: (() -> Unit)?,
    onSave: () -> Unit,
    fields: @Composable () -> Unit,
) {
    // Save calls onSave but does not close the dialog; the caller closes it by clearing its own
    // dialog state.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title, fontWeight = FontWeight.Bold) },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                fields()
                // Shown in red under the fields; a null error leaves no space.
                if (error != null) Text(error, color = Color(0xFFE53935), fontSize = 13.sp)
            }
        },
        confirmButton = { TextButton(onClick = onSave, enabled = canSave) { Text(str("common_save")) } },
        dismissButton = {
            Row {
                // Delete is offered only when the caller passes onDelete, which it does only for
                // existing items.
                if (onDelete != null) {
                    TextButton(onClick = onDelete) { Text(str("common_delete"), color = Color(0xFFE53935)) }
                }
                TextButton(onClick = onDismiss) { Text(str("common_cancel")) }
            }
        },
    )
}

@Composable
private fun Field(label: String, value: String, onChange: (String) -> Unit) {
    // A single-line outlined field; each keystroke goes to onChange, and the caller holds the
    // text.
    OutlinedTextField(value = value, onValueChange = onChange, label = { Text(label) }, singleLine = true)
}

/** Subject chips that fill the subject name; the suggested ones come first. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun SubjectPicker(subjects: List<Subject>, selected: String, onPick: (Subject) -> Unit) {
    if (subjects.isEmpty()) return
    FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // A chip is selected when its name equals the typed name exactly, so typing a subject's
        // name by hand highlights it even though subjectId stays null.
        subjects.forEach { s -> Chip(s.name, s.name == selected) { onPick(s) } }
    }
}

@Composable
private fun GradeDialog(
    grade: Grade,
    subjects: List<Subject>,
    str: (String) -> String,
    onDismiss: () -> Unit,
    onDelete: (() -> Unit)?,
    onSave: (Grade) -> Boolean,
) {
    // The fields are seeded once from grade; the dialog leaves composition when it closes, so the
    // next open starts from fresh values.
    var subject by remember { mutableStateOf(grade.subject) }
    var subjectId by remember { mutableStateOf(grade.subjectId) }
    // A new grade starts with an empty score rather than showing 0.
    var score by remember { mutableStateOf(if (grade.id.isBlank()) "" else formatNumber(grade.score)) }
    var max by remember { mutableStateOf(formatNumber(grade.maxScore)) }
    var date by remember { mutableStateOf(grade.date) }
    var term by remember { mutableStateOf(grade.term) }
    var type by remember { mutableStateOf(grade.type) }
    var notes by remember { mutableStateOf(grade.notes.orEmpty()) }
    var error by remember { mutableStateOf<String?>(null) }

    // Save is enabled once the subject is not blank. A comma is read as a decimal point,
    // unparsable numbers become NaN for AcademicValidation to refuse, and a blank type becomes
    // Test. A refusal from the repository shows the save label as the error.
    EditorDialog(
        title = str(if (grade.id.isBlank()) "academic_record_grade_title" else "academic_edit_grade_title"),
        str = str,
        error = error,
        canSave = subject.isNotBlank(),
        onDismiss = onDismiss,
        onDelete = onDelete,
        onSave = {
            val edited = grade.copy(
                subject = subject.trim(),
                subjectId = subjectId,
                score = score.replace(',', '.').toDoubleOrNull() ?: Double.NaN,
                maxScore = max.replace(',', '.').toDoubleOrNull() ?: Double.NaN,
                date = date.trim(),
                term = term.trim(),
                type = type.trim().ifEmpty { "Test" },
                notes = notes.trim().ifEmpty { null },
            )
            // The rules refuse it here with their reason; the repository checks them again.
            error = AcademicValidation.problemWith(edited)
            if (error == null && !onSave(edited)) error = str("common_save")
        },
    ) {
        // Picking a chip sets both the name and the id, so the grade is tied to that subject.
        SubjectPicker(subjects, subject) { subject = it.name; subjectId = it.id }
        // Typing drops the id, so the grade is then matched to a subject by name, ignoring case.
        Field(str("academic_subject_name"), subject) { subject = it; subjectId = null }
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            Column(Modifier.weight(1f)) { Field(str("academic_score"), score) { score = it } }
            Column(Modifier.weight(1f)) { Field(str("academic_max"), max) { max = it } }
        }
        Field(str("academic_exam_date"), date) { date = it }
        Field(str("academic_type"), type) { type = it }
        Field(str("academic_term"), term) { term = it }
        Field(str("academic_notes"), notes) { notes = it }
    }
}

@Composable
private fun ExamDialog(
    exam: Exam,
    subjects: List<Subject>,
    str: (String) -> String,
    onDismiss: () -> Unit,
    onDelete: (() -> Unit)?,
    onSave: (Exam) -> Boolean,
) {
    var subject by remember { mutableStateOf(exam.subject) }
    var subjectId by remember { mutableStateOf(exam.subjectId) }
    var title by remember { mutableStateOf(exam.title) }
    var date by remember { mutableStateOf(exam.date) }
    // The start time is edited as HH:MM text built from the two stored numbers.
    var time by remember { mutableStateOf(String.format(Locale.ROOT, "%02d:%02d", exam.startHour, exam.startMinute)) }
    var duration by remember { mutableStateOf(exam.durationMinutes.toString()) }
    var max by remember { mutableStateOf(formatNumber(exam.maxScore)) }
    var location by remember { mutableStateOf(exam.location.orEmpty()) }
    var notes by remember { mutableStateOf(exam.notes.orEmpty()) }
    var error by remember { mutableStateOf<String?>(null) }

    // On save the time text is split at the colon; a missing or unparsable part becomes -1, and a
    // bad duration becomes 0, for AcademicValidation to judge before the repository is called.
    EditorDialog(
        title = str(if (exam.id.isBlank()) "academic_schedule_exam_title" else "academic_edit_exam_title"),
        str = str,
        error = error,
        canSave = subject.isNotBlank(),
        onDismiss = onDismiss,
        onDelete = onDelete,
        onSave = {
            val parts = time.split(':')
            val edited = exam.copy(
                subject = subject.trim(),
                subjectId = subjectId,
                title = title.trim(),
                date = date.trim(),
                startHour = parts.getOrNull(0)?.trim()?.toIntOrNull() ?: -1,
                startMinute = parts.getOrNull(1)?.trim()?.toIntOrNull() ?: -1,
                durationMinutes = duration.trim().toIntOrNull() ?: 0,
                maxScore = max.replace(',', '.').toDoubleOrNull() ?: Double.NaN,
                location = location.trim().ifEmpty { null },
                notes = notes.trim().ifEmpty { null },
            )
            error = AcademicValidation.problemWith(edited)
            if (error == null && !onSave(edited)) error = str("common_save")
        },
    ) {
        // Works like GradeDialog: a chip sets the name and the id, and typing clears the id.
        SubjectPicker(subjects, subject) { subject = it.name; subjectId = it.id }
        Field(str("academic_subject_name"), subject) { subject = it; subjectId = null }
        Field(str("academic_exam_title"), title) { title = it }
        Field(str("academic_exam_date"), date) { date = it }
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            Column(Modifier.weight(1f)) { Field(str("academic_exam_time"), time) { time = it } }
            Column(Modifier.weight(1f)) { Field(str("academic_minutes_short"), duration) { duration = it } }
        }
        Field(str("academic_max"), max) { max = it }
        Field(str("academic_location"), location) { location = it }
        Field(str("academic_notes"), notes) { notes = it }
    }
}

@Composable
private fun ScoreDialog(exam: Exam, str: (String) -> String, onDismiss: () -> Unit, onSave: (Double) -> Boolean) {
    // Starts blank, and save stays disabled until something is typed.
    var score by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    // The error clears only when the score is recordable and the repository saved it. Otherwise it
    // shows the validation message for the exam with that score, or the score label when there is
    // none.
    EditorDialog(
        title = str("academic_record_score_title"),
        str = str,
        error = error,
        canSave = score.isNotBlank(),
        onDismiss = onDismiss,
        onDelete = null,
        onSave = {
            val value = score.replace(',', '.').toDoubleOrNull() ?: Double.NaN
            error = if (AcademicValidation.isRecordableScore(exam, value) && onSave(value)) null
            else AcademicValidation.problemWith(exam.copy(score = value)) ?: str("academic_score")
        },
    ) {
        Text("${exam.subject} ${exam.title}".trim(), fontWeight = FontWeight.SemiBold)
        Text("${str("academic_max_score")} ${formatNumber(exam.maxScore)}", fontSize = 13.sp)
        Field(str("academic_score_achieved"), score) { score = it }
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun InstitutionDialog(
    institution: Institution,
    str: (String) -> String,
    onDismiss: () -> Unit,
    onDelete: (() -> Unit)?,
    onSave: (Institution) -> Unit,
) {
    var name by remember { mutableStateOf(institution.name) }
    // Starts from the resolved type, so an institution with no stored type opens with the type it
    // already counts as.
    var type by remember { mutableStateOf(institution.resolvedType()) }
    // New institutions default to the out-of-20 scale.
    var scale by remember { mutableStateOf(institution.gradingScale ?: GradingScales.TWENTY) }
    // The system may stay null; there is no chip to clear a chosen system back to null.
    var systemId by remember { mutableStateOf(institution.educationSystemId) }
    // Only a blank name blocks saving; there is no further check.
    EditorDialog(
        title = str("academic_institution"),
        str = str,
        error = null,
        canSave = name.isNotBlank(),
        onDismiss = onDismiss,
        onDelete = onDelete,
        onSave = {
            onSave(institution.copy(name = name.trim(), type = type, gradingScale = scale, educationSystemId = systemId))
        },
    ) {
        Field(str("academic_name"), name) { name = it }
        Text(str("academic_institution_type"), fontSize = 13.sp)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // One chip per known type, labelled through its inst_type_ key.
            Institution.ALL_TYPES.forEach { t -> Chip(str("inst_type_$t"), type == t) { type = t } }
        }
        Text(str("academic_grading_scale"), fontSize = 13.sp)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            GradingScales.ALL.forEach { s -> Chip(str("scale_$s"), scale == s) { scale = s } }
        }
        Text(str("academic_education_system"), fontSize = 13.sp)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            EducationSystems.ALL.forEach { s -> Chip(s.name, systemId == s.id) { systemId = s.id } }
        }
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun SubjectDialog(
    subject: Subject,
    institutions: List<Institution>,
    str: (String) -> String,
    onDismiss: () -> Unit,
    onDelete: (() -> Unit)?,
    onSave: (Subject) -> Unit,
) {
    var name by remember { mutableStateOf(subject.name) }
    var institutionId by remember { mutableStateOf(subject.institutionId) }
    // The coefficient is edited as text; tenths is worked out again at each recomposition, so
    // "1,5" gives 15 and "0.04" rounds to 0, which blocks saving.
    var coefficient by remember { mutableStateOf(formatCoefficient(subject.coefficient())) }
    // Coefficients are kept in tenths: 1.5 is stored as 15.
    val tenths = coefficient.replace(',', '.').toDoubleOrNull()?.let { Math.round(it * 10).toInt() }
    // Saving needs a name and a positive whole number of tenths.
    EditorDialog(
        title = str(if (subject.id.isBlank()) "academic_new_subject" else "academic_subject"),
        str = str,
        error = null,
        canSave = name.isNotBlank() && tenths != null && tenths > 0,
        onDismiss = onDismiss,
        onDelete = onDelete,
        onSave = { onSave(subject.copy(name = name.trim(), institutionId = institutionId, coefficientTimes10 = tenths ?: 10)) },
    ) {
        Field(str("academic_name"), name) { name = it }
        Field(str("academic_coefficient"), coefficient) { coefficient = it }
        // The institution chips appear only when live institutions exist.
        if (institutions.isNotEmpty()) {
            Text(str("academic_institution"), fontSize = 13.sp)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                institutions.forEach { inst -> Chip("${inst.emoji()} ${inst.name}", institutionId == inst.id) { institutionId = inst.id } }
            }
        }
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun SchoolYearDialog(
    year: SchoolYear,
    system: EducationSystem?,
    str: (String) -> String,
    onDismiss: () -> Unit,
    onSave: (SchoolYear) -> Unit,
) {
    var label by remember { mutableStateOf(year.label) }
    var start by remember { mutableStateOf(year.startDate) }
    var end by remember { mutableStateOf(year.endDate) }
    // levelId starts from the year's class and changes only through the level chips below.
    var levelId by remember { mutableStateOf(year.classLevelId) }
    // Dates are optional, but when given they must be real ISO dates in order.
    val datesOk = (start.isBlank() || IsoDate.isValid(start.trim())) && (end.isBlank() || IsoDate.isValid(end.trim())) &&
        (start.isBlank() || end.isBlank() || start.trim() <= end.trim())
    // The label is required, and datesOk compares the trimmed ISO strings as text, which orders
    // them by date.
    EditorDialog(
        title = str("academic_school_year"),
        str = str,
        error = null,
        canSave = label.isNotBlank() && datesOk,
        onDismiss = onDismiss,
        onDelete = null,
        onSave = { onSave(year.copy(label = label.trim(), startDate = start.trim(), endDate = end.trim(), classLevelId = levelId)) },
    ) {
        Field(str("academic_school_year"), label) { label = it }
        Field(str("time_start"), start) { start = it }
        Field(str("time_end"), end) { end = it }
        // Class chips need a known system; without one the year's class cannot be changed here.
        if (system != null) {
            Text(str("academic_class_level"), fontSize = 13.sp)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                system.levels.forEach { level -> Chip(level.shortName, levelId == level.id) { levelId = level.id } }
            }
        }
    }
}
