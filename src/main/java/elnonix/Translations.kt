package elnonix

import kotlinx.serialization.Serializable

/** The translation apps of a project (translations.json). */
@Serializable
data class Translations(val apps: List<TranslationApp> = emptyList()) {
    /** The app that `@Prefix.Key` references name. */
    fun findApp(prefix: String): TranslationApp? = apps.firstOrNull { it.prefix == prefix }
}

/**
 * One app's texts. [locale] is the language name the app renders in when no setLanguage chose one.
 */
@Serializable
data class TranslationApp(
    val id: String,
    val name: String,
    val prefix: String,
    val languages: List<AppLanguage> = emptyList(),
    val entries: List<TranslationEntry> = emptyList(),
    val locale: String? = null,
)

/** A language of an app; a blank code never matches. */
@Serializable
data class AppLanguage(val name: String, val code: String = "")

/** One key: its text per language name, and the values of its ICU arguments. */
@Serializable
data class TranslationEntry(
    val key: String,
    val translations: Map<String, String> = emptyMap(),
    val args: Map<String, String> = emptyMap(),
)
