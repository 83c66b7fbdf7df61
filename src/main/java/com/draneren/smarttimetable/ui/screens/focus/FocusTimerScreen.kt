/*
 * A Compose screen that runs one of three timers: a countdown, a count-up that stops at a target,
 * or an open-ended stopwatch that records laps. Remembered state holds the mode, the configured
 * minutes and seconds, the elapsed and remaining milliseconds, a finished flag and the lap list.
 * Click handlers change that state. A LaunchedEffect keyed on isRunning polls the clock, and the
 * display, the ring and the button labels are recomputed from the state on each recomposition.
 * Count-up stopping, clamping, progress and lap creation are delegated to FocusTimerRules, while
 * the countdown arithmetic stays inline. All three reset paths rebuild remainingMillis from the
 * configured minutes and seconds.
 */
package com.draneren.smarttimetable.ui.screens.focus

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.draneren.smarttimetable.data.focus.FocusTimerRules
import com.draneren.smarttimetable.data.local.PreferencesStore
import com.draneren.smarttimetable.ui.composables.ScreenHeader
import com.draneren.smarttimetable.ui.icons.ScreenIconSlot
import com.draneren.smarttimetable.ui.theme.DarkSurfaceElevated
import com.draneren.smarttimetable.util.StringResources
import kotlinx.coroutines.delay
import java.util.Locale

/**
 * Focus timer (番茄工作法 + 記單字計時器)。
 *
 * 核心模式：
 * - 倒數計時（番茄工作法）：設定專注時間 → 倒數至 0
 * - 正數計時（記單字）：設定目標時間 → 正數至目標
 * - 碼錶（lap 計次）：無上限，可新增 lap 記錄每趟時間
 *
 * @param onBack 返回按鈕回呼。
 */
@Composable
fun FocusTimerScreen(
    onBack: () -> Unit = {},
) {
    val context = LocalContext.current
    // remember keeps the same store instance across recompositions, and the collected language
    // makes every str() call re-read its text when the language changes.
    val prefs = remember { PreferencesStore.getInstance(context) }
    val isDarkMode by prefs.darkMode.collectAsState()
    val language by prefs.language.collectAsState()

    // 依目前語言取字串
    fun str(key: String): String = StringResources.get(language, key)

    // 0=倒數, 1=正數, 2=碼錶
    var mode by remember { mutableIntStateOf(0) }

    // 倒數模式：分鐘 + 秒數
    var countdownMinutes by remember { mutableIntStateOf(25) }
    // Added to the minutes wherever the countdown total is computed, so 25 min and 0 s gives
    // (25*60+0)*1000 = 1,500,000 ms.
    var countdownSeconds by remember { mutableIntStateOf(0) }
    // 正數模式：目標分鐘數
    var countUpTargetMinutes by remember { mutableIntStateOf(25) }

    // 碼錶模式：lap 列表
    var laps by remember { mutableStateOf<List<FocusTimerRules.Lap>>(emptyList()) }

    // 計時器狀態
    var isRunning by remember { mutableStateOf(false) }
    var elapsedMillis by remember { mutableLongStateOf(0L) }
    // Seeded once from the initial 25 minutes (1,500,000 ms) and not recomputed when
    // countdownMinutes changes, so every handler that changes the duration or resets must assign
    // it explicitly.
    var remainingMillis by remember { mutableLongStateOf(countdownMinutes * 60 * 1000L) }
    var isFinished by remember { mutableStateOf(false) }

    // 計時器執行
    LaunchedEffect(isRunning) {
        // Toggling isRunning re-keys the effect, which cancels the running loop. A false key
        // returns immediately, leaving elapsedMillis at its paused value.
        if (!isRunning) return@LaunchedEffect
        // Start time is backdated by the time already elapsed so that a resume continues the
        // total; paused at 30,000 ms and resumed at wall time T gives startTime = T - 30,000.
        val startTime = System.currentTimeMillis() - elapsedMillis
        // The loop re-reads isRunning each pass, so a finish inside the loop ends it without
        // waiting for cancellation.
        while (isRunning) {
            val now = System.currentTimeMillis()
            // Elapsed time is recomputed from the clock instead of summing 100 ms ticks, so
            // scheduling jitter in delay does not accumulate.
            elapsedMillis = now - startTime
            when (mode) {
                0 -> {
                    // 倒數
                    val totalMillis = (countdownMinutes * 60 + countdownSeconds) * 1000L
                    // Clamped so the display never goes negative; with a total of 300,000 ms and
                    // 300,050 ms elapsed, remaining becomes 0 and the finish branch fires.
                    remainingMillis = (totalMillis - elapsedMillis).coerceAtLeast(0L)
                    // Finishing clears isRunning, which stops the loop and re-keys the effect into
                    // its early return, and sets isFinished, which switches the UI to the
                    // completed state.
                    if (remainingMillis <= 0L) {
                        isRunning = false
                        isFinished = true
                    }
                }
                1 -> {
                    // 正數（到目標時間停止）
                    val targetMillis = countUpTargetMinutes * 60 * 1000L
                    // With the default target, targetMillis is 25*60*1000 = 1,500,000 ms; the stop
                    // decision itself lives in FocusTimerRules.
                    if (FocusTimerRules.countUpFinished(elapsedMillis, targetMillis)) {
                        isRunning = false
                        isFinished = true
                    }
                }
                // 碼錶：無上限，手動停止
            }
            // Sets the 100 ms refresh rate and is also the suspension point where cancellation of
            // the effect takes hold.
            delay(100)
        }
    }

    // 顯示值計算
    val countUpTargetMillis = countUpTargetMinutes * 60 * 1000L
    // Countdown shows what is left, count-up shows elapsed time limited by the rules helper, and
    // the stopwatch shows raw elapsed time.
    val displayMillis = when (mode) {
        0 -> remainingMillis // 倒數：顯示剩餘時間
        1 -> FocusTimerRules.countUpDisplay(elapsedMillis, countUpTargetMillis) // 正數：顯示已過時間，上限目標
        else -> elapsedMillis // 碼錶：顯示已過時間
    }

    // Splits milliseconds into clock parts; 3,725,000 ms gives H=1, M=2, S=5, which is later shown
    // as 1:02:05.
    val displayH = (displayMillis / 3_600_000L).toInt()
    val displayM = ((displayMillis % 3_600_000L) / 60_000L).toInt()
    val displayS = ((displayMillis % 60_000L) / 1000L).toInt()

    // 進度環計算
    val totalCountdownMillis = (countdownMinutes * 60 + countdownSeconds) * 1000L
    // For the countdown the ring shows the fraction already used, so a total of 1,500,000 ms with
    // 375,000 ms left gives 0.75. A zero total returns 0 instead of dividing by zero.
    val progress = when (mode) {
        0 -> if (totalCountdownMillis > 0L) {
            (1f - remainingMillis.toFloat() / totalCountdownMillis).coerceIn(0f, 1f)
        } else 0f
        1 -> FocusTimerRules.progressTowards(elapsedMillis, countUpTargetMillis)
        else -> 0f // 碼錶無進度環
    }

    // One accent colour per mode, reused by the header title, the selected tab, the ring, the time
    // text, the tip card and the lap list.
    val modeColor = when (mode) {
        0 -> Color(0xFF42A5F5) // 藍 = 番茄工作法
        1 -> Color(0xFF66BB6A) // 綠 = 記單字
        else -> Color(0xFFFF9800) // 橘 = 碼錶
    }

    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        ScreenHeader(
            title = str("focus_title"),
            onBack = onBack,
            titleColor = modeColor,
            isDarkMode = isDarkMode,
            backgroundColor = MaterialTheme.colorScheme.background,
            slot = ScreenIconSlot.FOCUS,
        )

        // weight(1f) gives this column all the height below the header, and the weighted spacers
        // inside split it.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .padding(horizontal = 16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Spacer(modifier = Modifier.height(16.dp))

            // ── 模式切換 ──
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Each tab pairs a localized label with the mode index it selects.
                listOf(
                    str("focus_mode_countdown") to 0,
                    str("focus_mode_countup") to 1,
                    str("focus_mode_stopwatch") to 2,
                ).forEach { (label, idx) ->
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .clip(RoundedCornerShape(10.dp))
                            .background(if (mode == idx) modeColor else Color(0xFFE8E8E8))
                            .clickable {
                                // Mode switches are ignored while a timer runs. When stopped,
                                // switching clears elapsed time, the finished flag and the laps,
                                // and recomputes the countdown remainder, so the new mode starts
                                // from zero.
                                if (!isRunning) {
                                    mode = idx
                                    elapsedMillis = 0L
                                    remainingMillis = countdownMinutes * 60 * 1000L + countdownSeconds * 1000L
                                    isFinished = false
                                    laps = emptyList()
                                }
                            }
                            .padding(vertical = 10.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            text = label,
                            color = if (mode == idx) Color.White else Color.DarkGray,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }
            }

            Spacer(modifier = Modifier.height(24.dp))

            // ── 時間設定 (倒數/正數) ──
            if (mode != 2 && !isRunning && !isFinished) {
                // The presets appear only for the countdown and count-up modes, and only while the
                // timer is neither running nor finished. A paused timer can still be re-targeted
                // here.
                Text(
                    text = str(if (mode == 0) "focus_set_duration" else "focus_set_target"),
                    color = Color.Gray,
                    fontSize = 14.sp,
                )
                Spacer(modifier = Modifier.height(10.dp))
                // 快速設定按鈕
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // A countdown preset counts as selected only when the seconds are zero, so 25
                    // min 0 s highlights "25" but 25 min 30 s would highlight none.
                    listOf(5, 10, 15, 25, 30, 45, 60).forEach { mins ->
                        val selected = if (mode == 0) countdownMinutes == mins && countdownSeconds == 0
                            else countUpTargetMinutes == mins
                        Box(
                            modifier = Modifier
                                .weight(1f)
                                .clip(RoundedCornerShape(10.dp))
                                .background(if (selected) modeColor else if (isDarkMode) DarkSurfaceElevated else Color(0xFFF0F0F0))
                                .clickable {
                                    // A countdown preset also zeroes elapsed time and sets the
                                    // remainder, so a paused countdown restarts at the new length;
                                    // 10 gives 600,000 ms.
                                    if (mode == 0) {
                                        countdownMinutes = mins
                                        countdownSeconds = 0
                                        elapsedMillis = 0L
                                        remainingMillis = mins * 60 * 1000L
                                    } else {
                                        // Only the target changes here. elapsedMillis is kept, so
                                        // a paused count-up resumes against the new target.
                                        countUpTargetMinutes = mins
                                    }
                                }
                                .padding(vertical = 8.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(
                                text = "$mins${str("focus_minutes")}",
                                color = if (selected) Color.White else Color(if (isDarkMode) 0xFFBBBBBB else 0xFF555555),
                                fontSize = 12.sp,
                                fontWeight = FontWeight.Bold,
                            )
                        }
                    }
                }
                Spacer(modifier = Modifier.height(20.dp))
            }

            // Matching weighted spacers above and below the ring keep it centred vertically in the
            // leftover space.
            Spacer(Modifier.weight(0.3f))

            // ── 環形進度 + 時間顯示 ──
            Box(contentAlignment = Alignment.Center) {
                if (mode != 2) {
                    // The lambda form lets the indicator read progress when it draws; the
                    // stopwatch branch below draws a fixed full, faint ring instead.
                    CircularProgressIndicator(
                        progress = { progress },
                        modifier = Modifier.size(240.dp),
                        color = modeColor,
                        strokeWidth = 8.dp,
                        trackColor = modeColor.copy(alpha = 0.12f),
                    )
                } else {
                    // 碼錶：環形裝飾（無進度）
                    CircularProgressIndicator(
                        progress = { 1f },
                        modifier = Modifier.size(240.dp),
                        color = modeColor.copy(alpha = 0.15f),
                        strokeWidth = 8.dp,
                    )
                }

                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    // Hours appear only from one hour upward; below that the time is MM:SS.
                    // Locale.ROOT keeps the digits and format independent of the device locale.
                    val timeText = if (displayH > 0) {
                        String.format(Locale.ROOT, "%d:%02d:%02d", displayH, displayM, displayS)
                    } else {
                        String.format(Locale.ROOT, "%02d:%02d", displayM, displayS)
                    }
                    Text(
                        text = timeText,
                        color = if (isFinished) Color(0xFF4CAF50) else modeColor,
                        fontSize = 56.sp,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center,
                    )
                    // Only the countdown and count-up branches of the loop set isFinished, so this
                    // shows either the target-reached text (mode 1) or the time-up text.
                    if (isFinished) {
                        Spacer(modifier = Modifier.height(4.dp))
                        Text(
                            text = str(
                                if (mode == 1) "focus_target_reached" else "focus_times_up"
                            ),
                            color = Color(0xFF4CAF50),
                            fontSize = 18.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                    // 正數/碼錶執行中提示
                    if (mode != 0 && isRunning) {
                        // The extra status line appears only in the count-up and stopwatch modes
                        // while they are running.
                        Spacer(modifier = Modifier.height(4.dp))
                        Text(
                            text = if (mode == 1) str("focus_counting_up") else str("focus_running"),
                            color = Color.Gray,
                            fontSize = 13.sp,
                        )
                    }
                }
            }

            Spacer(Modifier.weight(0.3f))

            // ── 控制按鈕列 ──
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // 重置
                Box(
                    modifier = Modifier
                        .size(64.dp)
                        .clip(CircleShape)
                        .background(if (isDarkMode) DarkSurfaceElevated else Color(0xFFE0E0E0))
                        .clickable {
                            // Reset works in every state, including while running: it stops the
                            // timer, which cancels the loop, and restores the configured countdown
                            // length.
                            isRunning = false
                            elapsedMillis = 0L
                            remainingMillis = countdownMinutes * 60 * 1000L + countdownSeconds * 1000L
                            isFinished = false
                            laps = emptyList()
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    Text("↻", color = Color(if (isDarkMode) 0xFFBBBBBB else 0xFF555555), fontSize = 28.sp)
                }

                // 開始/暫停/完成
                Box(
                    modifier = Modifier
                        .size(80.dp)
                        .clip(CircleShape)
                        .background(
                            when {
                                // Running takes precedence over finished for the colour, and the
                                // label below uses the reverse order; the two flags are never both
                                // true after the loop finishes.
                                isRunning -> Color(0xFFE53935)
                                isFinished -> Color(0xFF4CAF50)
                                else -> modeColor
                            }
                        )
                        .clickable {
                            // When finished, the main button only resets and does not start; a
                            // second press is needed to run again. Otherwise it toggles between
                            // start and pause, which re-keys the timer effect.
                            if (isFinished) {
                                // 重置
                                elapsedMillis = 0L
                                remainingMillis = countdownMinutes * 60 * 1000L + countdownSeconds * 1000L
                                isFinished = false
                                laps = emptyList()
                            } else {
                                isRunning = !isRunning
                            }
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    val text = when {
                        isFinished -> "↻"
                        isRunning -> "⏸"
                        else -> "▶"
                    }
                    Text(text, color = Color.White, fontSize = 32.sp, fontWeight = FontWeight.Bold)
                }

                // Lap 按鈕（僅碼錶模式）
                if (mode == 2) {
                    Box(
                        modifier = Modifier
                            .size(64.dp)
                            .clip(CircleShape)
                            .background(
                                if (isRunning) modeColor.copy(alpha = 0.2f) else Color(0xFFE0E0E0)
                            )
                            .clickable(enabled = isRunning) {
                                // Enabled only while running. The lap uses elapsedMillis from the
                                // most recent tick, which can be up to about 100 ms behind the
                                // clock.
                                laps = FocusTimerRules.addLap(laps, elapsedMillis)
                            },
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            str("focus_lap"),
                            color = if (isRunning) modeColor else Color(0xFF999999),
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                } else {
                    // 占位
                    Box(modifier = Modifier.size(64.dp))
                }
            }

            // ── Lap 列表（僅碼錶模式）──
            if (mode == 2 && laps.isNotEmpty()) {
                // The lap section appears only in stopwatch mode and only after at least one lap
                // has been recorded.
                Spacer(modifier = Modifier.height(16.dp))
                Text(
                    text = str("focus_laps") + " (${laps.size})",
                    modifier = Modifier.fillMaxWidth(),
                    color = modeColor,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                )
                Spacer(modifier = Modifier.height(6.dp))
                // heightIn together with verticalScroll limits the list to 160 dp and lets longer
                // lists scroll, so the controls and tip stay on screen.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(max = 160.dp)
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // 最新在最上面
                    laps.asReversed().forEach { lap ->
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(vertical = 4.dp),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(
                                text = str("focus_lap") + " ${lap.index}",
                                modifier = Modifier.weight(1f),
                                color = Color(if (isDarkMode) 0xFFBBBBBB else 0xFF555555),
                                fontSize = 12.sp,
                                fontWeight = FontWeight.SemiBold,
                            )
                            // Each row shows the time of that single lap, then the running total
                            // at which it was taken.
                            Text(
                                text = formatLapTime(lap.splitMillis),
                                color = modeColor,
                                fontSize = 13.sp,
                                fontWeight = FontWeight.Bold,
                            )
                            Spacer(modifier = Modifier.width(12.dp))
                            Text(
                                text = formatLapTime(lap.totalMillis),
                                color = Color.Gray,
                                fontSize = 12.sp,
                            )
                        }
                    }
                }
            }
            Spacer(modifier = Modifier.height(20.dp))

            // ── 打氣文字 ──
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                colors = CardDefaults.cardColors(
                    containerColor = modeColor.copy(alpha = 0.08f),
                ),
            ) {
                // The tip text follows the mode and uses the same fallback as the display and
                // ring, where every value other than 0 or 1 is treated as the stopwatch.
                val tip = when (mode) {
                    0 -> str("focus_tip_pomodoro")
                    1 -> str("focus_tip_homework")
                    else -> str("focus_tip_stopwatch")
                }
                Text(
                    text = tip,
                    modifier = Modifier.padding(12.dp),
                    color = Color(if (isDarkMode) 0xFFBBBBBB else 0xFF555555),
                    fontSize = 12.sp,
                    lineHeight = 16.sp,
                )
            }
        }
    }
}

/** 格式化 lap 時間 (分:秒.十分之一秒) */
private fun formatLapTime(millis: Long): String {
    // Minutes are not wrapped into hours, so 83,456 ms gives 1, 23 and 4 → "01:23.4", and
    // 3,600,000 ms gives "60:00.0".
    val min = millis / 60000L
    val sec = (millis % 60000L) / 1000L
    // Tenths are truncated, not rounded; 999 ms gives 9.
    val tenths = (millis % 1000L) / 100L
    return String.format(Locale.ROOT, "%02d:%02d.%d", min, sec, tenths)
}
