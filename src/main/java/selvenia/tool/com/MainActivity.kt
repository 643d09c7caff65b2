/*
 * Shows a one-time first-run onboarding the first time the app starts, and the main navigation
 * after that. The onboarding is a language picker followed by a scrollable welcome card.
 * MainActivity reads an "onboarding_done" flag from shared preferences and watches ScanViewModel
 * state for the theme and the current language. FirstRunLanguageOnboarding switches between
 * LanguageStep and RulesStep with a local showRules flag, and mirrors the whole card for
 * right-to-left languages. RulesStep takes its strings from onboardingText, which maps each
 * AppLanguage to an OnboardingCopy; confirming writes the flag and swaps in AppNav.
 */
package selvenia.tool.com

import android.content.Context
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.lifecycle.viewmodel.compose.viewModel
import selvenia.tool.com.data.AppLanguage
import selvenia.tool.com.data.AppLanguageConfig
import selvenia.tool.com.ui.theme.MinerToolTheme
import selvenia.tool.com.viewmodel.ScanViewModel

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The preferences file name comes from ScanViewModel.PREFS, so the onboarding flag lives
        // in the same file the view model uses.
        val prefs = getSharedPreferences(ScanViewModel.PREFS, Context.MODE_PRIVATE)
        setContent {
            // The same activity-scoped instance that AppNav gets.
            val vm: ScanViewModel = viewModel()
            val state by vm.state.collectAsState()
            // Seeded from preferences on each composition start. After a recreation the persisted
            // value is read again, so once confirmation is saved AppNav is shown straight away.
            var onboarded by remember { mutableStateOf(prefs.getBoolean("onboarding_done", false)) }
            // Both the onboarding and AppNav follow state.isDark, so the theme applies even before
            // onboarding finishes.
            MinerToolTheme(darkTheme = state.isDark) {
                if (onboarded) {
                    AppNav()
                } else {
                    // The language shown comes back from vm.state, not from the click. The
                    // highlight and copy update only after setAppLanguage is reflected in
                    // state.appLanguage and triggers recomposition.
                    FirstRunLanguageOnboarding(language = state.appLanguage, onLanguageSelected = vm::setAppLanguage) {
                        // Persist first, then flip the local flag. apply() writes in the
                        // background, so setting onboarded directly switches the UI without
                        // waiting for the write.
                        prefs.edit().putBoolean("onboarding_done", true).apply()
                        onboarded = true
                    }
                }
            }
        }
    }
}

/**
 * The four localized strings RulesStep needs for one language, built by onboardingText.
 */
private data class OnboardingCopy(
    val title: String,
    val confirm: String,
    val changeLanguage: String,
    val body: String
)

/**
 * Two-step first-run flow driven entirely by callbacks. The chosen language is reported through
 * onLanguageSelected and read back through the language parameter. onConfirm is only reachable
 * from the rules step.
 */
@Composable
fun FirstRunLanguageOnboarding(
    language: AppLanguage,
    onLanguageSelected: (AppLanguage) -> Unit,
    onConfirm: () -> Unit
) {
    // Language picker first, then the rules screen once a language is chosen
    var showRules by remember { mutableStateOf(false) }
    /**
     * Driven by the language passed in, so picking a right-to-left language mirrors the layout on
     * the next recomposition.
     */
    val direction = if (language.rtl) LayoutDirection.Rtl else LayoutDirection.Ltr

    /**
     * Everything inside inherits this direction, so Start alignment and the row arrangement in
     * both steps flip sides for right-to-left languages.
     */
    CompositionLocalProvider(LocalLayoutDirection provides direction) {
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = MaterialTheme.colorScheme.background
        ) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(20.dp),
                contentAlignment = Alignment.Center
            ) {
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(28.dp),
                    colors = CardDefaults.cardColors(
                        containerColor = MaterialTheme.colorScheme.surface
                    ),
                    elevation = CardDefaults.cardElevation(defaultElevation = 8.dp)
                ) {
                    if (!showRules) {
                        // Selecting a language reports it and then moves to the rules step, so any
                        // tap, even on the already-selected entry, advances the flow.
                        LanguageStep(
                            language = language,
                            onSelect = {
                                onLanguageSelected(it)
                                showRules = true
                            }
                        )
                    } else {
                        // Going back only resets showRules. The language stays as chosen, so the
                        // picker reopens with it highlighted.
                        RulesStep(
                            language = language,
                            onChangeLanguage = { showRules = false },
                            onConfirm = onConfirm
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun LanguageStep(
    language: AppLanguage,
    onSelect: (AppLanguage) -> Unit
) {
    // Start alignment follows the layout direction set by the caller, so it is the right edge for
    // right-to-left languages.
    Column(
        modifier = Modifier.padding(22.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // The heading and the subtitle below are fixed strings, shown the same whatever language
        // is selected.
        Text(
            text = "زبان برنامه را انتخاب کنید",
            modifier = Modifier.fillMaxWidth(),
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center
        )
        Text(
            text = "Select app language",
            modifier = Modifier.fillMaxWidth(),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center
        )
        Spacer(modifier = Modifier.height(4.dp))

        // One card per entry, in the order AppLanguageConfig.languages lists them. An entry is
        // marked selected when it equals the current language.
        AppLanguageConfig.languages.forEach { item ->
            val selected = item == language
            // The selected card gets a primaryContainer fill and a 2dp primary border. Other cards
            // keep the surface colour and a 1dp outlineVariant border.
            OutlinedCard(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { onSelect(item) },
                shape = RoundedCornerShape(18.dp),
                colors = CardDefaults.outlinedCardColors(
                    containerColor = if (selected) {
                        MaterialTheme.colorScheme.primaryContainer
                    } else {
                        MaterialTheme.colorScheme.surface
                    }
                ),
                border = BorderStroke(
                    width = if (selected) 2.dp else 1.dp,
                    color = if (selected) {
                        MaterialTheme.colorScheme.primary
                    } else {
                        MaterialTheme.colorScheme.outlineVariant
                    }
                )
            ) {
                // SpaceBetween puts the native name at the start edge and the English name at the
                // end edge; both swap sides under right-to-left layout.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    Text(text = item.nativeName, fontWeight = FontWeight.Bold)
                    Text(
                        text = item.englishName,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }
        }
    }
}

@Composable
private fun RulesStep(
    language: AppLanguage,
    onChangeLanguage: () -> Unit,
    onConfirm: () -> Unit
) {
    // Looked up on every recomposition, so changing the language immediately swaps all four
    // strings.
    val values = onboardingText(language)

    Column(
        modifier = Modifier.padding(22.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // TextAlign.Right and Left are absolute, so alignment here is set from language.rtl
        // directly and does not depend on the layout direction.
        Text(
            text = values.title,
            modifier = Modifier.fillMaxWidth(),
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.Bold,
            textAlign = if (language.rtl) TextAlign.Right else TextAlign.Left
        )

        // The fixed 330dp height keeps the card size stable, and verticalScroll lets longer bodies
        // scroll inside it. The background comes before the scroll so it stays put. Padding after
        // the scroll applies inside the scrolled content.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .height(330.dp)
                .background(
                    MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.45f),
                    RoundedCornerShape(18.dp)
                )
                .verticalScroll(rememberScrollState())
                .padding(16.dp)
        ) {
            Text(
                text = values.body,
                style = MaterialTheme.typography.bodyMedium,
                lineHeight = MaterialTheme.typography.bodyMedium.lineHeight,
                textAlign = if (language.rtl) TextAlign.Right else TextAlign.Left
            )
        }

        // Confirm hands control straight to the caller; saving the onboarding flag happens in
        // MainActivity.
        Button(
            onClick = onConfirm,
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp)
        ) {
            Text(values.confirm)
        }

        // clickable comes before padding, so the 8dp vertical padding is part of the touch area.
        Text(
            text = values.changeLanguage,
            modifier = Modifier
                .fillMaxWidth()
                .clickable { onChangeLanguage() }
                .padding(vertical = 8.dp),
            textAlign = TextAlign.Center,
            color = MaterialTheme.colorScheme.primary,
            fontWeight = FontWeight.SemiBold
        )
    }
}

/**
 * The when has no else branch, so it compiles only while it covers every AppLanguage value. Adding
 * a language requires a new branch here.
 */
private fun onboardingText(language: AppLanguage): OnboardingCopy {
    return when (language) {
        // Each body is four paragraphs separated by blank lines (\n\n), shown in the scrollable
        // box in RulesStep.
        AppLanguage.FA -> OnboardingCopy(
            title = "خوش آمدید",
            confirm = "تأیید",
            changeLanguage = "تغییر زبان",
            body = "به MinerTools خوش آمدید.\n\nاین برنامه برای مدیریت، اسکن و مانیتورینگ دستگاه‌های SelveNia طراحی شده است. برای عملکرد درست، گوشی باید به همان شبکه وای‌فای ماینرها متصل باشد.\n\nاستفاده از قابلیت‌های تغییر تنظیمات ماینر، بهینه‌سازی استخر و کنترل از راه دور با مسئولیت کاربر انجام می‌شود. قبل از هر تغییر، از درست بودن رمز و تنظیمات دستگاه‌ها مطمئن شوید.\n\nاطلاعات مورد نیاز برنامه فقط برای اتصال، مانیتورینگ و نمایش وضعیت دستگاه‌ها استفاده می‌شود."
        )
        AppLanguage.EN -> OnboardingCopy(
            title = "Welcome",
            confirm = "Confirm",
            changeLanguage = "Change language",
            body = "Welcome to MinerTools.\n\nThis app is designed to scan, manage, and monitor SelveNia devices. For proper operation, your phone must be connected to the same Wi\u2011Fi network as your miners.\n\nUsing miner configuration, pool optimization, and remote-control features is your responsibility. Before applying changes, make sure passwords and device settings are correct.\n\nThe information used by the app is only for connection, monitoring, and device-status display."
        )
        AppLanguage.RU -> OnboardingCopy(
            title = "Добро пожаловать",
            confirm = "Подтвердить",
            changeLanguage = "Изменить язык",
            body = "Добро пожаловать в MinerTools.\n\nПриложение предназначено для поиска, управления и мониторинга устройств SelveNia. Для корректной работы телефон должен быть подключён к той же Wi\u2011Fi сети, что и майнеры.\n\nИспользование настройки майнеров, оптимизации пула и удалённого управления выполняется под вашу ответственность. Перед изменениями убедитесь, что пароль и настройки устройств верны.\n\nДанные используются только для подключения, мониторинга и отображения состояния устройств."
        )
        AppLanguage.ZH -> OnboardingCopy(
            title = "欢迎",
            confirm = "确认",
            changeLanguage = "更改语言",
            body = "欢迎使用 MinerTools。\n\n本应用用于扫描、管理和监控 SelveNia 设备。为了正常工作，手机必须连接到与矿机相同的 Wi\u2011Fi 网络。\n\n矿机配置、矿池优化和远程控制功能由用户自行负责。应用更改前，请确认密码和设备设置正确。\n\n应用使用的信息仅用于连接、监控和显示设备状态。"
        )
        AppLanguage.AR -> OnboardingCopy(
            title = "مرحباً",
            confirm = "تأكيد",
            changeLanguage = "تغيير اللغة",
            body = "مرحباً بك في MinerTools.\n\nتم تصميم هذا التطبيق لفحص وإدارة ومراقبة أجهزة SelveNia. لكي يعمل بشكل صحيح، يجب أن يكون الهاتف متصلاً بنفس شبكة Wi\u2011Fi الخاصة بأجهزة التعدين.\n\nاستخدام إعدادات الجهاز وتحسين المسبح والتحكم عن بُعد يكون على مسؤوليتك. قبل تطبيق أي تغيير، تأكد من صحة كلمة المرور وإعدادات الأجهزة.\n\nتُستخدم المعلومات داخل التطبيق فقط للاتصال والمراقبة وعرض حالة الأجهزة."
        )
    }
}
