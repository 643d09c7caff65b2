/*
 * Lists the app's languages with their text direction and display names, and AppLanguageConfig
 * passes on all entries in declaration order, so adding a constant adds it to every picker.
 */
package selvenia.tool.com.data

/**
 * The languages of the app's texts. rtl switches the layout direction to right to left.
 */
enum class AppLanguage(val rtl: Boolean, val nativeName: String, val englishName: String) {
    FA(true, "فارسی", "Persian"),
    EN(false, "English", "English"),
    RU(false, "Русский", "Russian"),
    ZH(false, "中文", "Chinese"),
    AR(true, "العربية", "Arabic")
}

object AppLanguageConfig {
    // The order of the pickers in onboarding and settings.
    val languages: List<AppLanguage> = AppLanguage.entries
}
