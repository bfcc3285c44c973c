/*
 * Compose building blocks for the app's branded screens: a gradient header with animated sine
 * lines, grouped section cards and rows, connection-state marks, a sliding tunnel switch, a text
 * field and a bottom-inset helper. BrandScreen wraps its LazyColumn in BrandFrame, which either
 * composes BrandHeader inline or, when a HeaderController is supplied through the composition
 * locals, publishes a HeaderSpec into that controller's specs map under the current screen key and
 * reserves only LocalHeaderHeight of space. ConnectionDot is the shared state indicator reused by
 * InternalMark and FlagTile, and ToggleState picks colours and motion in the dot and in
 * TunnelToggle. Colours come from brandColors and the Brand palette.
 */
package com.obvato.phone.ui

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obvato.phone.core.Countries
import kotlin.math.PI
import kotlin.math.sin

/** Gradient header with rounded bottom corners: an optional back button, the
 * title (inline, or large below the bar) and trailing actions. */
@Composable
fun BrandHeader(
    title: String,
    isLarge: Boolean,
    showLines: Boolean,
    onBack: (() -> Unit)? = null,
    actions: @Composable RowScope.() -> Unit = {},
) {
    // Clipping comes before the background so the gradient, and the HeaderLines drawn inside, both
    // take the rounded bottom corners.
    Box(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(bottomStart = 26.dp, bottomEnd = 26.dp))
            .background(Brand.headerBrush),
    ) {
        // Composed before the Column, so the lines sit beneath the bar content and span the full
        // header, including the area behind the status bar.
        if (showLines) {
            HeaderLines(Modifier.matchParentSize())
        }
        // Only the content is inset by the status bar; the gradient box itself still extends up
        // behind it.
        Column(Modifier.windowInsetsPadding(WindowInsets.statusBars)) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(56.dp)
                    .padding(horizontal = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Without a back action, a 12dp spacer keeps the inline title off the left edge.
                if (onBack != null) {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = Color.White)
                    }
                } else {
                    Spacer(Modifier.width(12.dp))
                }
                // In the small layout the title takes the weighted space, pushing actions to the
                // end and truncating to one line.
                if (!isLarge) {
                    Text(
                        title,
                        Modifier.weight(1f),
                        color = Color.White,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                    )
                } else {
                    // In the large layout an empty weighted spacer still pushes the actions to the
                    // trailing edge.
                    Spacer(Modifier.weight(1f))
                }
                actions()
            }
            // The large title sits below the 56dp bar with 22dp bottom padding; the small layout
            // adds only 4dp under the bar.
            if (isLarge) {
                Text(
                    title,
                    Modifier.padding(start = 20.dp, end = 20.dp, bottom = 22.dp),
                    color = Color.White,
                    fontSize = 34.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                )
            } else {
                Spacer(Modifier.height(4.dp))
            }
        }
    }
}

/** Three slowly drifting translucent sine lines drawn over the header. */
@Composable
fun HeaderLines(modifier: Modifier) {
    // Phase runs linearly from 0 to 1 every 14 seconds and restarts; because it is multiplied by
    // 2π in the shift, the jump from 1 back to 0 is a whole period and shows no seam.
    val phase by rememberInfiniteTransition(label = "lines").animateFloat(
        0f, 1f,
        animationSpec = infiniteRepeatable(tween(14000, easing = LinearEasing), RepeatMode.Restart),
        label = "phase",
    )
    Canvas(modifier) {
        val widths = floatArrayOf(2.2f, 1.6f, 1.2f)
        for (i in 0 until 3) {
            val path = Path()
            val amplitude = size.height * (0.1f + 0.05f * i)
            val baseline = size.height * (0.35f + 0.22f * i)
            // Each line is offset by a third of a cycle so the three never move in step.
            val shift = (phase + 0.33f * i) * 2f * PI.toFloat()
            // Samples every 8px from -8 to width+8, so the polyline and its round caps begin and
            // end outside the visible area.
            var x = -8f
            while (x <= size.width + 8f) {
                // Line i completes 1.3 + 0.4·i cycles across the width, that is 1.3, 1.7 and 2.1
                // waves.
                val y = sin(x / size.width * 2f * PI.toFloat() * (1.3f + 0.4f * i) + shift) * amplitude + baseline
                // The first sample starts the subpath; later samples extend it with straight
                // segments.
                if (x == -8f) path.moveTo(x, y) else path.lineTo(x, y)
                x += 8f
            }
            // Alpha falls per line, 0.22, 0.17 and 0.12, matching the thinner strokes from widths.
            drawPath(
                path,
                Color.White.copy(alpha = 0.22f - 0.05f * i),
                style = Stroke(width = widths[i].dp.toPx(), cap = StrokeCap.Round),
            )
        }
    }
}

/** Grouped section card: optional uppercase header, `cell` fill with 14dp
 * corners and a hairline border, and an optional footer below. */
@Composable
fun Section(
    header: String? = null,
    footer: String? = null,
    color: Color? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    val c = brandColors
    Column {
        if (header != null) {
            Text(
                header.uppercase(),
                color = c.secondaryText,
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium,
                modifier = Modifier.padding(start = 16.dp, bottom = 6.dp),
            )
        }
        // Clip, background and border share the 14dp shape; padding is applied last so the content
        // is inset inside the hairline border.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(14.dp))
                .background(c.cell)
                .border(BorderStroke(0.5.dp, c.border), RoundedCornerShape(14.dp))
                .padding(horizontal = 16.dp, vertical = 4.dp),
        ) { content() }
        // The footer uses color when supplied and otherwise falls back to the secondary text
        // colour.
        if (footer != null) {
            Text(
                footer,
                color = color ?: c.secondaryText,
                fontSize = 12.sp,
                modifier = Modifier.padding(start = 16.dp, top = 6.dp, end = 16.dp),
            )
        }
    }
}

/**
 * Hairline separator between rows inside a Section, in the same border colour as the card outline.
 */
@Composable
fun RowDivider() {
    HorizontalDivider(color = brandColors.border, thickness = 0.5.dp)
}

/** Label on the left, value on the right in the secondary colour unless [tint] is given. */
@Composable
fun ValueRow(title: String, value: String, tint: Color? = null) {
    // Row measures the unweighted value first, so a long value claims its width (up to two lines)
    // and the title gets what remains.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(title, Modifier.weight(1f))
        Text(value, color = tint ?: brandColors.secondaryText, maxLines = 2)
    }
}

/** Small secondary note text. */
@Composable
fun NoteText(
    text: String,
    color: Color = brandColors.secondaryText,
    modifier: Modifier = Modifier,
) = Text(
    text,
    color = color,
    fontSize = 13.sp,
    modifier = modifier.padding(vertical = 10.dp),
)

/** Tappable row with an optional leading icon; dimmed to 0.4 alpha and not
 * clickable while disabled. */
@Composable
fun ActionRow(
    label: String,
    icon: ImageVector? = null,
    tint: Color = Brand.blue,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    // Clickable precedes the padding so the whole padded row is the hit target; when disabled,
    // taps are ignored.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(enabled = enabled, onClick = onClick)
            .padding(vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Icon and title follow the same 0.4 alpha dimming rule so a disabled row fades uniformly.
        if (icon != null) {
            Icon(
                icon,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = if (enabled) tint else tint.copy(alpha = 0.4f),
            )
        }
        Text(
            label,
            color = if (enabled) tint else tint.copy(alpha = 0.4f),
        )
    }
}

/** Rounded tile with a vertical gradient and a white icon scaled to the tile. */
@Composable
fun IconTile(icon: ImageVector, color: Color, endColor: Color = color, size: Dp = 34.dp) {
    // Corner radius and icon scale with the tile: at 34dp the radius is about 9.5dp and the icon
    // about 19dp.
    Box(
        Modifier
            .size(size)
            .clip(RoundedCornerShape(size * 0.28f))
            .background(Brush.verticalGradient(listOf(color, endColor)))
            .border(0.5.dp, Color.White.copy(alpha = 0.18f), RoundedCornerShape(size * 0.28f)),
        contentAlignment = Alignment.Center,
    ) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(size * 0.56f), tint = Color.White)
    }
}

/** [BrandFrame] whose body is a padded, evenly spaced LazyColumn. */
@Composable
fun BrandScreen(
    title: String,
    isLarge: Boolean = false,
    headerLines: Boolean = true,
    onBack: (() -> Unit)? = null,
    actions: @Composable RowScope.() -> Unit = {},
    bottomBar: @Composable () -> Unit = {},
    content: LazyListScope.() -> Unit,
) {
    // The body is a full-size LazyColumn with 16dp gaps between items and a deeper 24dp bottom
    // padding than the 16dp on the other sides.
    BrandFrame(title, isLarge, headerLines, onBack, actions, bottomBar) {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 16.dp, top = 16.dp, end = 16.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) { content() }
    }
}

/**
 * Page frame: when a [HeaderController] is provided the header is hosted
 * elsewhere and only a spacer of the header height is composed here; otherwise
 * the full header is composed inline. The bottom bar sits below the body.
 */
@Composable
fun BrandFrame(
    title: String,
    isLarge: Boolean = false,
    headerLines: Boolean = true,
    onBack: (() -> Unit)? = null,
    actions: @Composable RowScope.() -> Unit = {},
    bottomBar: @Composable () -> Unit = {},
    body: @Composable () -> Unit,
) {
    // A null controller means the screen renders its own header.
    val host = LocalHeaderController.current
    if (host != null) {
        val key = LocalScreenKey.current
        // Register/refresh this screen's header spec, keyed by screen, on
        // every composition.
        val register = remember(host, key, title, isLarge, headerLines, onBack, actions) {
            { host.specs[key] = HeaderSpec(title, isLarge, headerLines, onBack, actions) }
        }
        // SideEffect defers the write until the composition is applied, so a discarded composition
        // never publishes a spec; the remember keys recreate the lambda whenever any header input
        // changes.
        SideEffect(register)
    }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(brandColors.page),
    ) {
        // When hosted, a spacer of the shared header height keeps the body from starting under the
        // externally drawn header.
        if (host != null) {
            Spacer(Modifier.height(LocalHeaderHeight.current))
        } else {
            BrandHeader(title, isLarge, headerLines, onBack, actions)
        }
        // Weighting the body makes it fill the remaining height and keeps the footer pinned to the
        // bottom.
        Box(Modifier.weight(1f)) { body() }
        bottomBar()
    }
}

/** State dot: a filled circle in the state's colour, with a fading ring pulse
 * while connecting. */
@Composable
fun ConnectionDot(state: ToggleState, size: Dp = 12.dp) {
    // OFF uses the secondary text colour at 0.55 alpha, so it reads fainter than PAUSED, which
    // uses it at full strength.
    val color = when (state) {
        ToggleState.OFF -> brandColors.secondaryText.copy(alpha = 0.55f)
        ToggleState.CONNECTING -> Brand.warning
        ToggleState.ON -> Brand.connected
        ToggleState.PAUSED -> brandColors.secondaryText
        ToggleState.FAILED -> Brand.error
    }
    // The infinite transition is only composed while connecting; other states use a fixed 0 and
    // draw no ring.
    val pulse = if (state == ToggleState.CONNECTING) {
        rememberInfiniteTransition(label = "dot").animateFloat(
            0f, 1f,
            animationSpec = infiniteRepeatable(tween(1300, easing = LinearEasing), RepeatMode.Restart),
            label = "pulse",
        ).value
    } else {
        0f
    }
    Canvas(Modifier.size(size)) {
        // Radius comes from the smaller side. The ring grows from r to 2.4r while its alpha fades
        // from 0.6 to 0, with a stroke of r/2 but at least 1px. At 12dp the ring reaches 14.4dp,
        // beyond the box, since the Canvas does not clip.
        val r = this.size.minDimension / 2f
        if (state == ToggleState.CONNECTING) {
            drawCircle(
                color.copy(alpha = 0.6f * (1f - pulse)),
                radius = r * (1f + 1.4f * pulse),
                style = Stroke(width = (r / 2f).coerceAtLeast(1f)),
            )
        }
        // The solid core is drawn last so it covers the inner edge of the ring.
        drawCircle(color, radius = r)
    }
}

/** Mark for internal routes: the state dot centred in a tile-sized box. */
@Composable
fun InternalMark(state: ToggleState, size: Dp = 34.dp) {
    // The dot is 34% of the box: about 11.6dp in a 34dp mark.
    Box(Modifier.size(size), contentAlignment = Alignment.Center) {
        ConnectionDot(state, size = size * 0.34f)
    }
}

/** Country flag mark with the state dot on its bottom-end corner. */
@Composable
fun FlagTile(code: String, state: ToggleState, size: Dp = 34.dp) {
    // A null from Countries.flag selects the fallback glyph, which is also drawn smaller: 62%
    // versus 50% of size, so 21.08sp versus 17sp at 34dp.
    val flag = Countries.flag(code)
    val glyph = flag ?: "\uD83C\uDF10" // fallback globe when no flag is known
    // Inactive (OFF) flags are drawn desaturated at 0.55 alpha.
    Box(Modifier.size(size), contentAlignment = Alignment.Center) {
        // The font size reuses the dp number as sp, so the glyph also scales with the user's font
        // scale.
        Text(
            text = glyph,
            fontSize = (size.value * (if (flag != null) 0.62f else 0.5f)).sp,
            modifier = if (state == ToggleState.OFF) Modifier.drawWithContent {
                // Content is drawn into an offscreen layer whose paint carries a zero-saturation
                // colour matrix and 0.55 alpha; restore composites that layer greyed and faded, so
                // drawContent must sit between saveLayer and restore.
                val paint = Paint()
                paint.colorFilter = ColorFilter.colorMatrix(ColorMatrix().apply { setToSaturation(0f) })
                paint.alpha = 0.55f
                val canvas = drawContext.canvas
                canvas.saveLayer(Rect(0f, 0f, this.size.width, this.size.height), paint)
                drawContent()
                canvas.restore()
            } else Modifier,
        )
        // Backing puck so the dot reads against any flag.
        Box(
            Modifier
                .align(Alignment.BottomEnd)
                .offset(x = size * 0.1f, y = size * 0.1f)
                .background(brandColors.cell, CircleShape)
                .padding(size * 0.06f),
            contentAlignment = Alignment.TopStart,
        ) {
            // The puck is pushed 10% of size past the bottom-end corner and padded by 6% around a
            // dot of 30%: at 34dp, a 10.2dp dot in a puck about 14.3dp wide.
            ConnectionDot(state, size = size * 0.3f)
        }
    }
}

/** Direct-route mark: a horizontal line with a right chevron and a vertical
 * terminal bar, stroked in the connected colour. */
@Composable
fun DirectMark(size: Dp = 34.dp) {
    // All points are fractions of the canvas. The shaft runs from 0.12 to 0.6, the chevron tip at
    // 0.61 slightly overlaps the shaft end so the joint closes, and the bar spans 0.2 to 0.8 at x
    // 0.84. The stroke is 8.5% of the width, about 2.9dp at 34dp.
    Canvas(Modifier.size(size)) {
        val w = this.size.width
        val h = this.size.height
        fun p(x: Float, y: Float) = Offset(x * w, y * h)
        val path = Path().apply {
            moveTo(p(0.12f, 0.5f).x, p(0.12f, 0.5f).y); lineTo(p(0.6f, 0.5f).x, p(0.6f, 0.5f).y)
            moveTo(p(0.44f, 0.33f).x, p(0.44f, 0.33f).y); lineTo(p(0.61f, 0.5f).x, p(0.61f, 0.5f).y)
            lineTo(p(0.44f, 0.67f).x, p(0.44f, 0.67f).y)
            moveTo(p(0.84f, 0.2f).x, p(0.84f, 0.2f).y); lineTo(p(0.84f, 0.8f).x, p(0.84f, 0.8f).y)
        }
        drawPath(
            path,
            Brand.connected,
            style = Stroke(width = w * 0.085f, cap = StrokeCap.Round, join = StrokeJoin.Round),
        )
    }
}

/** Sliding tunnel switch: the track shows the state (grey when off, gradient
 * while connecting and when on, red on failure, dimmed when paused), a dot runs
 * along it while connecting, and the knob shows a check when on or a pause
 * glyph when paused. */
@Composable
fun TunnelToggle(state: ToggleState, title: String, onClick: () -> Unit) {
    // Geometry: pad = (30 − 24) / 2 = 3dp and travel = 54 − 24 − 6 = 24dp, so the knob sits at 3dp
    // when left and at 27dp when right, ending 3dp from the edge.
    val w = 54.dp
    val h = 30.dp
    val knob = 24.dp
    val pad = (h - knob) / 2f
    val travel = w - knob - pad * 2
    // ON, FAILED and PAUSED move the knob right; OFF and CONNECTING keep it left. A damping ratio
    // below 1 gives a slight overshoot.
    val x by animateDpAsState(
        if (state == ToggleState.ON || state == ToggleState.FAILED || state == ToggleState.PAUSED) travel else 0.dp,
        spring(dampingRatio = 0.72f, stiffness = 380f),
        label = "knob",
    )
    val c = brandColors
    // The off-track grey animates when the theme switches between dark and light.
    val offTrack by animateColorAsState(if (c.dark) Color(0xFF48484A) else Color(0xFFC7C7CC), label = "off")
    val trackBrush = when (state) {
        // Two equal colour stops make a flat brush, so every branch yields the same Brush type.
        ToggleState.OFF -> Brush.horizontalGradient(listOf(offTrack, offTrack))
        ToggleState.CONNECTING -> Brush.horizontalGradient(
            listOf(
                Brand.violet.copy(alpha = 0.85f),
                Brand.blue.copy(alpha = 0.85f),
                Brand.cyan.copy(alpha = 0.85f),
            ),
        )
        ToggleState.ON, ToggleState.PAUSED -> Brand.headerBrush
        ToggleState.FAILED -> Brush.horizontalGradient(
            listOf(Brand.error.copy(alpha = 0.85f), Brand.error.copy(alpha = 0.85f)),
        )
    }
    // PAUSED reuses the ON gradient, faded to 0.35.
    val trackAlpha = if (state == ToggleState.PAUSED) 0.35f else 1f
    // The check fades in over 450ms after a 150ms delay, so it appears as the knob slides; on
    // leaving ON the icon is simply removed, since it is only composed for ON.
    val onCheck by animateFloatAsState(if (state == ToggleState.ON) 1f else 0f, tween(450, delayMillis = 150), label = "check")
    // The packet progress loops every 1.1 seconds in all states; only the CONNECTING branch reads
    // it.
    val prog by rememberInfiniteTransition(label = "packet").animateFloat(
        0f, 1f, label = "packetX", animationSpec = infiniteRepeatable(tween(1100, easing = LinearEasing), RepeatMode.Restart),
    )
    // The track is the hit target; taps show no ripple indication.
    val interactionSource = remember { MutableInteractionSource() }
    // The 6dp vertical padding sits outside the sized track, adding spacing without enlarging the
    // pill; clipping before the background rounds the track.
    Box(
        Modifier
            .padding(vertical = 6.dp)
            .size(w, h)
            .clip(CircleShape)
            .background(trackBrush, alpha = trackAlpha)
            .clickable(interactionSource = interactionSource, indication = null, onClick = onClick),
        contentAlignment = Alignment.CenterStart,
    ) {
        // Pulso de espera: un punto recorre el carril durante "Conectando…".
        if (state == ToggleState.CONNECTING) {
            // The 6dp dot moves from x = 3dp to x = 45dp (3 + 42·prog), so its right edge stops at
            // 51dp, exactly w − pad.
            Box(
                Modifier
                    .offset(x = pad + (w - pad * 2 - 6.dp) * prog)
                    .size(6.dp)
                    .clip(CircleShape)
                    .background(Color.White.copy(alpha = 0.9f)),
            )
        }
        // The knob's position is pad plus the animated x; the shadow is applied before the clip so
        // it is not cut off by the circle.
        Box(
            Modifier.offset(x = pad + x).size(knob).shadow(1.5.dp, CircleShape).clip(CircleShape).background(Color.White),
            contentAlignment = Alignment.Center,
        ) {
            // title becomes the icon's content description only in ON and PAUSED; in other states
            // the knob holds no icon and no description.
            when (state) {
                ToggleState.ON -> Icon(
                    Icons.Filled.Check, title, Modifier.size(15.dp),
                    tint = Brand.blue.copy(alpha = onCheck),
                )
                // Paused connection: pause glyph instead of the check.
                ToggleState.PAUSED -> Icon(
                    Icons.Filled.Pause, title, Modifier.size(14.dp),
                    tint = Brand.blue.copy(alpha = 0.7f),
                )
                else -> Unit
            }
        }
    }
}

/** Campo de texto con etiqueta, errores debajo y modo monoespaciado o
 *  seguro opcional. */
@Composable
fun BrandTextField(
    label: String, value: String, onValueChange: (String) -> Unit,
    errors: List<String> = emptyList(), mono: Boolean = false,
    keyboardType: KeyboardType = KeyboardType.Text, singleLine: Boolean = true, minLines: Int = 1,
    helper: String? = null, secret: Boolean = false,
    autoCorrect: Boolean = false, maxLines: Int = Int.MAX_VALUE, autoFocus: Boolean = false,
) {
    // An autoFocus field takes the focus once, when it first appears.
    val focus = remember { FocusRequester() }
    if (autoFocus) LaunchedEffect(Unit) { focus.requestFocus() }
    // Any error string marks the field as errored; the messages themselves are listed beneath it.
    Column(modifier = Modifier.padding(vertical = 6.dp)) {
        // TextField con TextStyle configurable (OutlinedTextField en Material3
        // no acepta fontFamily).
        OutlinedTextField(
            value = value,
            onValueChange = { onValueChange(it) },
            textStyle = MaterialTheme.typography.bodyLarge.copy(
                fontFamily = if (mono) FontFamily.Monospace else FontFamily.Default,
            ),
            label = { Text(label) },
            isError = errors.isNotEmpty(),
            visualTransformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None,
            keyboardOptions = KeyboardOptions(keyboardType = keyboardType, autoCorrectEnabled = autoCorrect),
            singleLine = singleLine,
            minLines = minLines,
            maxLines = maxLines,
            colors = TextFieldDefaults.colors(
                focusedContainerColor = Color.Transparent,
                unfocusedContainerColor = Color.Transparent,
                errorContainerColor = Color.Transparent,
            ),
            modifier = Modifier.fillMaxWidth().focusRequester(focus),
        )
        // Each error becomes its own red line in list order; an empty list adds nothing.
        errors.forEach { Text(it, color = Brand.error, fontSize = 12.sp, modifier = Modifier.padding(start = 4.dp, top = 2.dp)) }
    }
}

/**
 * Whole-number field over [BrandTextField]: only digits are kept, and [onChange] gets the number
 * whenever the text parses; an emptied field keeps the last number until new digits come.
 */
@Composable
fun IntField(label: String, value: Int, errors: List<String>, onChange: (Int) -> Unit) {
    var text by remember(value) { mutableStateOf(value.toString()) }
    BrandTextField(label, text, { typed ->
        text = typed.filter(Char::isDigit)
        text.toIntOrNull()?.let(onChange)
    }, errors, keyboardType = KeyboardType.Number)
}

/** Bottom navigation-bar inset. */
@Composable
fun bottomInset(): Dp = asPaddingDp(WindowInsets.navigationBars)

/**
 * Reads the bottom inset in pixels and converts it with the current density, so 63px at density
 * 2.625 gives 24dp; the result is 0dp when there is no bottom inset.
 */
@Composable
private fun asPaddingDp(insets: WindowInsets): Dp {
    val density = LocalDensity.current
    return with(density) { insets.getBottom(density).toDp() }
}

/**
 * Click handler of a header action: runs [onClick] only while the action is visible and enabled,
 * and returns its result.
 */
internal fun headerAction(
    controller: HeaderController,
    value: Any?,
    label: String,
    enabled: Boolean,
    visible: Boolean,
    onClick: () -> Any?,
    content: Function3<*, *, *, *>,
): Any? = if (visible && enabled) onClick() else null
