package com.draneren.smarttimetable.util

/**
 * Sentence case for text a parent or child typed: the first character is upper-cased and the
 * rest is kept as typed, so names and acronyms inside the text survive. "" stays "".
 */
fun sentenceCase(text: String): String = text.replaceFirstChar { it.titlecase() }

/** Extension form of [sentenceCase]; both compile to the same JVM signature, hence the JvmName. */
@JvmName("sentenceCaseOf")
fun String.sentenceCase(): String = sentenceCase(this)
