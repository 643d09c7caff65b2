/*
 * Turns miner error codes into display labels. The FA descriptions come from a fixed map, and
 * every other language gets a category name looked up through AppStrings. Every public entry point
 * first trims its input and treats null or blank as "no code". The FA path goes label, then fa,
 * then the map. The other languages go label, then categoryKey, then AppStrings.get. No state
 * changes after construction, so the calls can happen in any order.
 */
package selvenia.tool.com.model

import selvenia.tool.com.data.AppLanguage
import selvenia.tool.com.data.AppStrings

/**
 * Singleton with no mutable state; the map is built once when the object is first touched.
 */
object SelveniaErrorCatalog {
    /**
     * Keys are exact code strings, not numbers, so "0x0001" can sit beside decimal codes. The
     * entries are not in numeric order, which does not matter for lookup. Several codes share the
     * same text. Codes missing here still get a label: the FA branch prints only the code, and
     * other languages fall back to a category.
     */
    private val faMessages = mapOf(
        "110" to "خطای تشخیص سرعت فن ورودی",
        "111" to "خطای تشخیص سرعت فن خروجی",
        "120" to "خطای سرعت فن ورودی؛ اختلاف بیش از 2000 دور",
        "121" to "خطای سرعت فن خروجی؛ اختلاف بیش از 2000 دور",
        "130" to "خطای سرعت فن ورودی؛ اختلاف بیش از 3000 دور",
        "131" to "خطای سرعت فن خروجی؛ اختلاف بیش از 3000 دور",
        "140" to "سرعت فن بیش از حد بالا",
        "200" to "پاور شناسایی نشد",
        "201" to "پاور با فایل تنظیمات سازگار نیست",
        "202" to "خطای ولتاژ خروجی پاور",
        "203" to "فعال‌شدن حفاظت پاور",
        "204" to "حفاظت جریان پاور",
        "205" to "خطای جریان پاور",
        "206" to "ولتاژ ورودی پاور پایین است",
        "207" to "حفاظت جریان ورودی پاور",
        "210" to "خطای وضعیت پاور",
        "213" to "ولتاژ و جریان ورودی با پاور نمی‌خواند",
        "216" to "توان پاور برای مدت طولانی تغییر نکرده",
        "217" to "خطای فعال‌سازی تنظیم پاور",
        "218" to "ولتاژ کمتر از 230V برای حالت High Power",
        "233" to "حفاظت دمای بیش از حد خروجی پاور",
        "234" to "حفاظت دمای بیش از حد خروجی پاور",
        "235" to "حفاظت دمای بیش از حد خروجی پاور",
        "236" to "حفاظت اضافه‌جریان خروجی پاور",
        "237" to "حفاظت اضافه‌جریان خروجی پاور",
        "238" to "حفاظت اضافه‌جریان خروجی پاور",
        "239" to "حفاظت اضافه‌ولتاژ خروجی پاور",
        "240" to "حفاظت افت ولتاژ خروجی پاور",
        "241" to "نامتعادل بودن جریان خروجی پاور",
        "243" to "حفاظت دمای ورودی پاور",
        "244" to "حفاظت دمای ورودی پاور",
        "245" to "حفاظت دمای ورودی پاور",
        "246" to "حفاظت اضافه‌جریان ورودی پاور",
        "247" to "حفاظت اضافه‌جریان ورودی پاور",
        "248" to "حفاظت اضافه‌ولتاژ ورودی پاور",
        "249" to "حفاظت اضافه‌ولتاژ ورودی پاور",
        "250" to "حفاظت افت ولتاژ ورودی پاور",
        "251" to "حفاظت افت ولتاژ ورودی پاور",
        "253" to "خطای فن پاور",
        "254" to "خطای فن پاور",
        "255" to "حفاظت توان خروجی بیش از حد",
        "256" to "حفاظت توان خروجی بیش از حد",
        "257" to "اضافه‌جریان سمت اولیه پاور",
        "263" to "هشدار ارتباط پاور",
        "264" to "خطای ارتباط پاور",
        "267" to "حفاظت Watchdog پاور",
        "268" to "حفاظت اضافه‌جریان خروجی پاور",
        "269" to "حفاظت اضافه‌جریان ورودی پاور",
        "270" to "حفاظت اضافه‌ولتاژ ورودی پاور",
        "271" to "حفاظت افت ولتاژ ورودی پاور",
        "272" to "هشدار توان خروجی بیش از حد",
        "273" to "هشدار توان ورودی بیش از حد",
        "274" to "هشدار فن پاور",
        "275" to "هشدار دمای زیاد پاور",
        "300" to "خطای سنسور دمای SM0",
        "301" to "خطای سنسور دمای SM1",
        "302" to "خطای سنسور دمای SM2",
        "320" to "خطای خواندن دمای SM0",
        "321" to "خطای خواندن دمای SM1",
        "322" to "خطای خواندن دمای SM2",
        "329" to "خطای ارتباط سنسور دمای کنترل‌برد",
        "350" to "حفاظت دمای SM0",
        "351" to "حفاظت دمای SM1",
        "352" to "حفاظت دمای SM2",
        "360" to "دمای هش‌برد بیش از حد زیاد است",
        "600" to "دمای محیط زیاد است",
        "610" to "دمای محیط در حالت High زیاد است",
        "410" to "خطای تشخیص EEPROM در SM0",
        "411" to "خطای تشخیص EEPROM در SM1",
        "412" to "خطای تشخیص EEPROM در SM2",
        "420" to "خطای خواندن یا Parser EEPROM در SM0",
        "421" to "خطای Parser EEPROM در SM1",
        "422" to "خطای Parser EEPROM در SM2",
        "430" to "خطای نوع Chip Bin در SM0",
        "431" to "خطای نوع Chip Bin در SM1",
        "432" to "خطای نوع Chip Bin در SM2",
        "440" to "خطای تعداد چیپ در EEPROM SM0",
        "441" to "خطای تعداد چیپ در EEPROM SM1",
        "442" to "خطای تعداد چیپ در EEPROM SM2",
        "450" to "خطای انتقال EEPROM در SM0",
        "451" to "خطای انتقال EEPROM در SM1",
        "452" to "خطای انتقال EEPROM در SM2",
        "510" to "نوع ماینر یا هش‌برد SM0 ناسازگار است",
        "511" to "نوع ماینر یا هش‌برد SM1 ناسازگار است",
        "512" to "نوع ماینر یا هش‌برد SM2 ناسازگار است",
        "520" to "خطای Bin Type در SM0",
        "521" to "خطای Bin Type در SM1",
        "522" to "خطای Bin Type در SM2",
        "530" to "SM0 پیدا نشد",
        "531" to "SM1 پیدا نشد",
        "532" to "SM2 پیدا نشد",
        "540" to "خطای خواندن Chip ID در SM0",
        "541" to "خطای خواندن Chip ID در SM1",
        "542" to "خطای خواندن Chip ID در SM2",
        "550" to "وجود چیپ خراب در SM0",
        "551" to "وجود چیپ خراب در SM1",
        "552" to "وجود چیپ خراب در SM2",
        "560" to "عدم بالانس SM0",
        "561" to "عدم بالانس SM1",
        "562" to "عدم بالانس SM2",
        "701" to "کنترل‌برد از چیپ پشتیبانی نمی‌کند",
        "710" to "ریبوت غیرعادی کنترل‌برد",
        "712" to "ریبوت غیرعادی کنترل‌برد",
        "800" to "خطای Checksum در cgminer",
        "801" to "خطای Checksum در system-monitor",
        "802" to "خطای Checksum در remote-daemon",
        "8410" to "فریمور اشتباه؛ مثلاً M2x با فریمور M3x یا برعکس",
        "100001" to "فایل /antiv/signature غیرمجاز",
        "100002" to "فایل /antiv/dig/initd.dig غیرمجاز",
        "100003" to "فایل /antiv/dig/pf_partial.dig غیرمجاز",
        "2000" to "اطلاعات Pool تنظیم نشده",
        "2010" to "همه Poolها غیرفعال‌اند",
        "2020" to "اتصال Pool0 ناموفق",
        "2021" to "اتصال Pool1 ناموفق",
        "2022" to "اتصال Pool2 ناموفق",
        "2030" to "نرخ Reject بالا در Pool",
        "2040" to "Pool از ASICBoost پشتیبانی نمی‌کند",
        "2310" to "هش‌ریت خیلی پایین است",
        "2320" to "هش‌ریت خیلی پایین است",
        "2340" to "افت هش‌ریت زیاد است",
        "2350" to "افت هش‌ریت زیاد است",
        "5110" to "Timeout افزایش فرکانس SM0",
        "5111" to "Timeout افزایش فرکانس SM1",
        "5112" to "Timeout افزایش فرکانس SM2",
        "5070" to "سرعت یا جریان آب SM0 غیرعادی است",
        "5071" to "سرعت یا جریان آب SM1 غیرعادی است",
        "5072" to "سرعت یا جریان آب SM2 غیرعادی است",
        "0x0001" to "ولتاژ ورودی خیلی پایین است"
    )

    /**
     * Returns null for null, empty or whitespace-only input, and also when no key matches even
     * after case folding.
     */
    fun fa(code:String?):String? {
        // Trimming first means " 204 " finds the "204" entry.
        val key = code?.trim().orEmpty()
        if (key.isBlank()) return null
        // The case-folded retries only matter for keys with letters, which here is only "0x0001".
        // For example, " 0X0001 " trims to "0X0001", the exact lookup misses, and the lowercase
        // lookup hits "0x0001".
        return faMessages[key] ?: faMessages[key.lowercase()] ?: faMessages[key.uppercase()]
    }

    /**
     * Maps a code to an AppStrings key by numeric range. Callers pass an already trimmed,
     * non-blank value.
     */
    private fun categoryKey(code:String):String {
        val normalized = code.trim().lowercase()
        // Returns null for hex text, for values outside Int range such as "99999999999", and for
        // anything non-numeric. A null number fails every range test below.
        val number = normalized.toIntOrNull()
        // The first matching branch wins. For example, "2310" skips the 2000..2099 pool range and
        // lands in hashrate. Codes that no branch covers, such as "8410", "5110" or "5071", fall
        // through to "minerError", as do negative numbers.
        return when {
            number in 100..199 -> "fanError"
            number in 200..299 -> "powerError"
            // The 600..610 range is listed with temperature, so "600" and "610" never reach the
            // hashboard range. That range ends at 599 anyway.
            number in 300..399 || number in 600..610 -> "temperatureError"
            number in 400..599 -> "hashboardError"
            number in 2000..2099 -> "poolError"
            number in 2300..2399 -> "hashrateError"
            number in 800..899 -> "firmwareError"
            // The null check is needed because ">=" cannot take an Int?. Codes "100001" to
            // "100003" land here.
            number != null && number >= 100000 -> "firmwareError"
            // Only reached when the text did not parse as an Int, so "0x0001" becomes
            // "powerError".
            normalized.startsWith("0x") -> "powerError"
            else -> "minerError"
        }
    }

    /**
     * Builds "<code word> <code> - <detail>" for display, and returns "-" when no code is given.
     * Only FA shows the per-code description. All other languages show the range-based category
     * instead, even for codes that have an FA entry.
     */
    fun label(code:String?, language: AppLanguage):String {
        val value = code?.trim().orEmpty()
        if (value.isBlank()) return "-"
        // If FA has no description, the label drops the separator and detail rather than showing
        // an empty suffix.
        if (language == AppLanguage.FA) {
            val description = fa(value).orEmpty()
            return if (description.isBlank()) {
                AppStrings.get(language, "code") + " " + value
            } else {
                AppStrings.get(language, "code") + " " + value + " - " + description
            }
        }
        // For example, "204" in a non-FA language resolves categoryKey to "powerError". That
        // produces the code word, then "204 - ", then whatever AppStrings returns for
        // "powerError".
        val category = AppStrings.get(language, categoryKey(value))
        return AppStrings.get(language, "code") + " " + value + " - " + category
    }

    /**
     * A language-free variant that matches the FA branch above. It uses a literal prefix instead
     * of AppStrings.get(language, "code"), so it does not depend on AppStrings.
     */
    fun label(code:String?):String {
        val value = code?.trim().orEmpty()
        if (value.isBlank()) return "-"
        val description = fa(value).orEmpty()
        // An unknown code yields just the prefix and the code, for example for "999".
        return if (description.isBlank()) {
            "کد " + value
        } else {
            "کد " + value + " - " + description
        }
    }
}
