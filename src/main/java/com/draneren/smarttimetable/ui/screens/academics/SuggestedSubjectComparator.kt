package com.draneren.smarttimetable.ui.screens.academics

import com.draneren.smarttimetable.data.model.Subject

/**
 * [Comparator] that ranks subjects whose id is in [suggested] above the rest.
 * Subjects on the same side compare equal, so a stable sort keeps their
 * original order.
 */
internal class SuggestedSubjectComparator(private val suggested: Set<String>) :
    Comparator<Subject> {

    /**
     * Arguments are swapped so true sorts before false: compareValues(false, true) is negative,
     * putting a suggested subject first.
     */
    override fun compare(a: Subject, b: Subject): Int =
        compareValues(b.id in suggested, a.id in suggested)
}
