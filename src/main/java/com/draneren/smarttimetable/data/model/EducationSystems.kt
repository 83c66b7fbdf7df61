/*
 * Defines three fixed education systems, each an ordered list of levels built with the private lvl
 * helper, and collects them in ALL for lookup by id. appreciationFor turns a percentage into a
 * grade label. It uses its own thresholds for the French and Angolan ids and passes any other id,
 * including null, to GradingScales.
 */
package com.draneren.smarttimetable.data.model

object EducationSystems {
    const val FRENCH = "french"
    const val AO_PT = "ao_pt"
    const val ANGLO = "anglo"

    val French = EducationSystem(
        id = FRENCH, name = "Système français",
        levels = listOf(
            lvl("fr_cp", "CP", "Élémentaire"), lvl("fr_ce1", "CE1", "Élémentaire"),
            lvl("fr_ce2", "CE2", "Élémentaire"), lvl("fr_cm1", "CM1", "Élémentaire"),
            lvl("fr_cm2", "CM2", "Élémentaire"),
            lvl("fr_6e", "6e", "Collège"), lvl("fr_5e", "5e", "Collège"),
            lvl("fr_4e", "4e", "Collège"), lvl("fr_3e", "3e", "Collège", "Brevet"),
            lvl("fr_2nde", "2nde", "Lycée"), lvl("fr_1ere", "1ère", "Lycée"),
            lvl("fr_terminale", "Terminale", "Lycée", "Baccalauréat"),
        ),
    )

    /**
     * Levels 1 to 13 fall into three stages. Only levels 6, 9 and 13 carry an exam milestone, and
     * nextAfter on "ao_13" returns null.
     */
    val AngolanPortuguese = EducationSystem(
        id = AO_PT, name = "Sistema angolano/português",
        levels = (1..6).map { lvl("ao_$it", "${it}ª classe", "Ensino Primário", if (it == 6) "Exame da 6ª classe" else null) } +
            (7..9).map { lvl("ao_$it", "${it}ª classe", "I Ciclo", if (it == 9) "Exame da 9ª classe" else null) } +
            (10..13).map { lvl("ao_$it", "${it}ª classe", "II Ciclo", if (it == 13) "Exames finais" else null) },
    )

    val Anglo = EducationSystem(
        id = ANGLO, name = "Anglo system (Grades)",
        levels = (1..12).map {
            // Checks run in order, so grade 5 is Elementary, grades 6 to 8 are Middle School and
            // grades 9 to 12 are High School.
            val stage = when { it <= 5 -> "Elementary"; it <= 8 -> "Middle School"; else -> "High School" }
            lvl("an_$it", "Grade $it", stage, if (it == 12) "Graduation" else null)
        },
    )

    private fun lvl(id: String, name: String, stage: String, milestone: String? = null) =
        ClassLevel(id, name, stage, milestone)

    val ALL: List<EducationSystem> = listOf(French, AngolanPortuguese, Anglo)

    /**
     * Returns null for a null or unknown id.
     */
    fun byId(id: String?): EducationSystem? = ALL.find { it.id == id }

    /** Appreciation label for a percentage, localized by education system. */
    fun appreciationFor(systemId: String?, pct: Double): String = when (systemId) {
        // Thresholds are inclusive lower bounds checked from the highest down, so 69.9 gives
        // "Assez bien" and 70 gives "Bien".
        FRENCH -> when {
            pct >= 80 -> "Très bien"; pct >= 70 -> "Bien"; pct >= 60 -> "Assez bien"
            pct >= 50 -> "Passable"; else -> "Insuffisant"
        }
        // Unlike the French scale, 80 to 84.9 gives "Muito Bom" here; the top label needs 85.
        AO_PT -> when {
            pct >= 85 -> "Excelente"; pct >= 70 -> "Muito Bom"; pct >= 60 -> "Bom"
            pct >= 50 -> "Suficiente"; else -> "Não Satisfatório"
        }
        else -> GradingScales.letterFor(pct)
    }
}
