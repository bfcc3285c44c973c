/*
 * Compose building blocks for a multi-step wizard: animated step pages, a heading with a step
 * counter and a segmented progress bar, a bottom action bar, a collapsible block and a labelled
 * form row. Callers own the wizard state. They pass the current step, its key and the direction to
 * WizardPages, and the step number and total to WizardHeading, which draws ProgressBar. WizardBar
 * holds no state and reports taps through callbacks. Disclosure keeps one flag of its own, the
 * expanded state. Colours come from Brand and brandColors, and visible labels go through tr.
 */
package com.obvato.phone.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obvato.phone.core.tr
import kotlin.math.max

/** Страницы шагов с анимацией перехода. `forward` — направление сдвига. */
@Composable
fun <S> WizardPages(
    step: S,
    key: (S) -> Any,
    forward: Boolean,
    content: @Composable (S) -> Unit
) {
    // AnimatedContent runs a transition only when contentKey changes, so two step values that map
    // to the same key keep their page without sliding. The slide lambda receives the full width,
    // and multiplying it by dir makes a forward step enter from the right and a backward one from
    // the left. The old page fades out in 160 ms while the new one slides for 300 ms and fades in
    // for 260 ms. forward is read when the transition is built, so it must be set together with
    // the new step.
    AnimatedContent(
        targetState = step,
        modifier = Modifier.fillMaxSize().clipToBounds(),
        transitionSpec = {
            val dir = if (forward) 1 else -1
            (slideInHorizontally(tween(300, easing = FastOutSlowInEasing)) { it * dir } + fadeIn(tween(260))) togetherWith
                fadeOut(tween(160))
        },
        contentKey = key,
        label = "wizardStep"
    ) { content(it) }
}

/** Заголовок страницы без карточки: eyebrow + шаг, шкала, заголовок, подзаголовок. */
@Composable
fun WizardHeading(step: Pair<Int, Int>?, title: String, subtitle: String?) {
    Column(Modifier.padding(horizontal = 4.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // A null step hides the counter and the progress bar, and the title then drops its extra
        // top padding.
        if (step != null) {
            Row(verticalAlignment = Alignment.Top) {
                // The weight pushes the counter to the right edge. For step (2, 5) the current
                // number 2 is drawn in blue and " / 5" in the secondary colour.
                Text(tr("Шаг"), Modifier.weight(1f), color = brandColors.secondaryText, fontSize = 13.sp)
                Text("${step.first}", color = Brand.blue, fontSize = 13.sp, fontWeight = FontWeight.Medium)
                Text(" / ${step.second}", color = brandColors.secondaryText, fontSize = 13.sp)
            }
            ProgressBar(step.first, step.second)
        }
        Text(title, fontSize = 22.sp, fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(top = if (step == null) 0.dp else 6.dp))
        if (subtitle != null) Text(subtitle, color = brandColors.secondaryText, fontSize = 15.sp)
    }
}

/**
 * Draws one equal-width segment per step and fills the segments up to current. For current 2 and
 * total 4, segments 1 and 2 are blue and 3 and 4 use the border colour. A current of 0 fills none,
 * and a current above total fills all of them. max(total, 1) keeps at least one segment when total
 * is zero or negative.
 */
@Composable
fun ProgressBar(current: Int, total: Int) {
    Row(horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.Top) {
        for (i in 1..max(total, 1)) {
            // Each segment animates its own colour over 300 ms. Compose ties this state to the
            // loop position, so a segment keeps its animation while the total stays the same.
            val color by animateColorAsState(
                if (i <= current) Brand.blue else brandColors.border,
                animationSpec = tween(300), label = "progress")
            Box(Modifier.weight(1f).height(4.dp).background(color, CircleShape))
        }
    }
}

/** Нижняя панель: «Назад» · опц. вторичное действие · «Далее»/«Готово». */
@Composable
fun WizardBar(
    primaryVisible: Boolean = true,
    primaryTitle: String,
    busy: Boolean,
    confirm: Boolean,
    onBack: () -> Unit,
    onPrimary: () -> Unit,
    primaryEnabled: Boolean = true,
    canGoBack: Boolean = true,
    hint: String? = null,
    onSkip: () -> Unit = {},
    visible: Boolean = true,
) {
    // A hidden bar leaves the step's own content to move on.
    if (!visible) return
    // navigationBarsPadding lifts the bar above the system navigation bar. End alignment puts the
    // optional hint at the right.
    Column(Modifier.navigationBarsPadding().padding(start = 14.dp, top = 6.dp, end = 14.dp, bottom = 8.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.End) {
        // Вторичное действие: над панелью, выравнивание по правому краю.
        if (hint != null) {
            // The hint is the only control that calls onSkip, and onSkip does nothing by default.
            Text(hint, color = Brand.blue, fontSize = 13.sp, fontWeight = FontWeight.Medium,
                modifier = Modifier.clickable(onClick = onSkip).padding(horizontal = 12.dp, vertical = 4.dp))
        }
        // Панель: капсула с лёгкой тенью.
        Row(
            Modifier.fillMaxWidth()
                .shadow(10.dp, CircleShape, ambientColor = Color.Black.copy(alpha = 0.3f),
                    spotColor = Color.Black.copy(alpha = 0.3f))
                .background(brandColors.cell, CircleShape)
                .border(0.5.dp, brandColors.border, CircleShape)
                .padding(5.dp),
            verticalAlignment = Alignment.CenterVertically) {
            // Without the back control, the spacer still pushes the primary button to the right.
            if (canGoBack) {
                Row(Modifier.defaultMinSize(minHeight = 44.dp).clickable(onClick = onBack)
                    .padding(start = 8.dp, end = 14.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Filled.ChevronLeft, null, Modifier.size(22.dp), Brand.blue)
                    Text(tr("Назад"), color = Brand.blue, fontWeight = FontWeight.Medium)
                }
            }
            // The weighted spacer takes all free width between the back control and the primary
            // button.
            Spacer(Modifier.weight(1f))
            if (primaryVisible) {
                // The primary button is disabled while work is running, whatever primaryEnabled says;
                // a disabled button is drawn at 40% opacity.
                val enabled = primaryEnabled && !busy
                Row(
                    Modifier.defaultMinSize(minHeight = 44.dp)
                        .background(Brand.blue.copy(alpha = if (enabled) 1f else 0.4f), CircleShape)
                        .clickable(enabled = enabled, onClick = onPrimary)
                        .padding(horizontal = 22.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    // While busy, a spinner comes before the title and the trailing icon is
                    // hidden. Otherwise confirm picks a check mark over the forward arrow.
                    if (busy) CircularProgressIndicator(Modifier.size(16.dp), Color.White, strokeWidth = 2.dp)
                    Text(primaryTitle, color = Color.White, fontWeight = FontWeight.SemiBold)
                    if (!busy) Icon(
                        if (confirm) Icons.Filled.Check else Icons.AutoMirrored.Filled.ArrowForward,
                        null, Modifier.size(16.dp), Color.White
                    )
                }
            }
        }
    }
}

/** Раскрываемый блок. */
@Composable
fun Disclosure(title: String, content: @Composable ColumnScope.() -> Unit) {
    // The block starts collapsed. rememberSaveable keeps its state across configuration changes
    // and process recreation.
    var expanded by rememberSaveable { mutableStateOf(false) }
    // The chevron turns from pointing right at 0 degrees to pointing down at 90 degrees over 200
    // ms.
    val angle by animateFloatAsState(if (expanded) 90f else 0f, tween(200), label = "disclosure")
    Row(
        Modifier.fillMaxWidth().clickable { expanded = !expanded }
            .padding(vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically) {
        Text(title, Modifier.weight(1f))
        Icon(Icons.Filled.ChevronRight, null, Modifier.rotate(angle), brandColors.secondaryText)
    }
    // The divider and the content appear and disappear together. content runs inside this Column,
    // which is why it gets ColumnScope.
    AnimatedVisibility(expanded) {
        Column { RowDivider(); content() }
    }
}

// ══ Строки форм ══

@Composable
fun LabelRow(icon: ImageVector, text: String) {
    // The icon is fixed at 22 dp and the text takes the remaining width.
    Row(Modifier.fillMaxWidth().padding(vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, null, Modifier.size(22.dp), Brand.blue)
        Spacer(Modifier.width(14.dp))
        Text(text, Modifier.weight(1f))
    }
}
