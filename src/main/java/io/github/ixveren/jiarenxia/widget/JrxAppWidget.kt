/*
 * Renders the app's home-screen widget with Glance, turning a WidgetState into a dated header,
 * optional focus cards and a grouped timeline of upcoming items. JrxWidgetContent is the entry
 * point: it builds the WidgetColors once and passes them to every child composable. It then shows
 * ReadyContent for a Ready state and Placeholder for any other state. Items are grouped by days
 * until due, and each group gets a header label and a trailing per-row label computed from the
 * same daysUntil value. Every tap starts MainActivity with an intent extra that chooses the
 * reminder tab, a person or a task.
 */
package io.github.ixveren.jiarenxia.widget

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceModifier
import androidx.glance.action.clickable
import androidx.glance.appwidget.action.actionStartActivity
import androidx.glance.appwidget.appWidgetBackground
import androidx.glance.appwidget.cornerRadius
import androidx.glance.appwidget.lazy.LazyColumn
import androidx.glance.appwidget.lazy.items
import androidx.glance.background
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Column
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height
import androidx.glance.layout.padding
import androidx.glance.layout.width
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider
import io.github.ixveren.jiarenxia.MainActivity
import io.github.ixveren.jiarenxia.R
import io.github.ixveren.jiarenxia.data.settings.WidgetThemeMode
import io.github.ixveren.jiarenxia.domain.LifeDays
import io.github.ixveren.jiarenxia.domain.anniversary.CoupleCounter
import io.github.ixveren.jiarenxia.navigation.AppNavViewModel
import io.github.ixveren.jiarenxia.ui.theme.JrxStyle
import java.time.LocalDate

/**
 * Index 0 is Sunday, because todayLabel maps DayOfWeek values 1..7 through % 7.
 */
private val WEEK_CN = arrayOf("日", "一", "二", "三", "四", "五", "六")

/**
 * DayOfWeek.value runs from Monday = 1 to Sunday = 7, so % 7 turns Sunday into 0 and leaves
 * Wednesday (3) as index 3.
 */
private fun todayLabel(today: LocalDate): String =
    "${today.monthValue}月${today.dayOfMonth}日 周${WEEK_CN[today.dayOfWeek.value % 7]}"

/**
 * All negative values share one fixed label. Beyond two days the label falls back to today plus
 * daysUntil in month-day form, so 5 days ahead shows the date five days on, and plusDays carries
 * the date across month and year ends.
 */
fun groupLabel(daysUntil: Int, today: LocalDate): String = when {
    daysUntil < 0 -> "逾期"
    daysUntil == 0 -> "今天"
    daysUntil == 1 -> "明天"
    daysUntil == 2 -> "后天"
    else -> dateLabel(today.plusDays(daysUntil.toLong()))
}

/**
 * This differs from groupLabel on purpose or not: 1 and 2 give the date rather than a word, 3..14
 * give a relative count, and 15 or more give the date. A negative value prints its magnitude, so
 * -3 yields the three-days-overdue text.
 */
fun trailingLabel(daysUntil: Int, today: LocalDate): String = when {
    daysUntil < 0 -> "逾期${-daysUntil}天"
    daysUntil == 0 -> "今天"
    daysUntil in 3..14 -> "${daysUntil}天后"
    else -> dateLabel(today.plusDays(daysUntil.toLong()))
}

/**
 * Shows month and day only, with no year and no zero padding.
 */
private fun dateLabel(date: LocalDate): String = "${date.monthValue}月${date.dayOfMonth}日"

/**
 * Maps each item kind to a one-character badge and a container/content color pair. The when has no
 * else branch, so a new WidgetItemKind must get a branch here before the code compiles.
 */
private fun kindStyle(kind: WidgetItemKind, colors: WidgetColors): KindStyle = when (kind) {
    WidgetItemKind.BIRTHDAY -> KindStyle("生", colors.primaryContainer, colors.onPrimaryContainer)
    WidgetItemKind.ANNIVERSARY -> KindStyle("念", colors.tertiaryContainer, colors.onTertiaryContainer)
    WidgetItemKind.MEMORIAL -> KindStyle("忌", colors.memorialContainer, colors.onMemorialContainer)
    WidgetItemKind.CONTACT -> KindStyle("联", colors.contactContainer, colors.onContactContainer)
    WidgetItemKind.TASK -> KindStyle("事", colors.secondaryContainer, colors.onSecondaryContainer)
}

/**
 * Every negative daysUntil is collapsed to the key -1, so all overdue items land in one group.
 * groupBy keeps keys in first-seen order and rows in input order, so groups are not sorted here.
 * For example, inputs at -5, -1, 0, 0 and 3 give three groups: overdue (2 rows), today (2 rows)
 * and the day-3 date (1 row).
 */
private fun timelineGroups(items: List<WidgetItem>, today: LocalDate): List<TimelineGroup> =
    items.groupBy { if (it.daysUntil < 0) -1 else it.daysUntil }
        .map { (days, rows) -> TimelineGroup(groupLabel(days, today), rows) }

/**
 * Gives LazyColumn a Long id from a String key, so an equal key always maps to the same id across
 * recompositions.
 */
internal fun stableItemId(key: String): Long =
    key.hashCode().toLong()

/**
 * FLAG_ACTIVITY_NEW_TASK is needed because a widget starts the activity from a non-Activity
 * context. The extra asks MainActivity to open the reminder tab.
 */
private fun tabIntent(context: Context): Intent =
    Intent(context, MainActivity::class.java)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        .putExtra(AppNavViewModel.EXTRA_OPEN_TAB, AppNavViewModel.TAB_REMINDER)

/**
 * Chooses one destination by priority: a person id wins over a task id. When neither is set, the
 * intent falls back to the reminder tab, so only one navigation extra is ever attached.
 */
private fun itemIntent(context: Context, item: WidgetItem): Intent {
    val base = Intent(context, MainActivity::class.java)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    return when {
        item.personId != null -> base.putExtra(AppNavViewModel.EXTRA_PERSON_ID, item.personId)
        item.taskId != null -> base.putExtra(AppNavViewModel.EXTRA_TASK_ID, item.taskId)
        else -> base.putExtra(AppNavViewModel.EXTRA_OPEN_TAB, AppNavViewModel.TAB_REMINDER)
    }
}

/**
 * Opens the person screen for a focus card; it is used for both the life line and the couple
 * partner.
 */
private fun personIntent(context: Context, personId: String): Intent =
    Intent(context, MainActivity::class.java)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        .putExtra(AppNavViewModel.EXTRA_PERSON_ID, personId)

/**
 * today and the theme arguments have defaults so callers can pin them. When staticTimelineForTest
 * is true, a plain Column replaces LazyColumn so every row is composed at once.
 */
@Composable
fun JrxWidgetContent(
    context: Context,
    state: WidgetState,
    today: LocalDate = LocalDate.now(),
    themeMode: WidgetThemeMode? = WidgetThemeMode.SYSTEM,
    themeStyle: JrxStyle? = JrxStyle.JIASHU,
    staticTimelineForTest: Boolean = false,
) {
    // Built once here and passed down, so every child uses the same mode and style.
    val colors = WidgetColors(themeMode, themeStyle)
    Column(
        modifier = GlanceModifier
            .fillMaxSize()
            .appWidgetBackground()
            .background(colors.surface)
            .cornerRadius(16.dp)
            .padding(horizontal = 12.dp, vertical = 10.dp),
    ) {
        // The header is drawn for every state, including the placeholders.
        Header(context, today, colors)
        when (state) {
            is WidgetState.Ready -> ReadyContent(
                context,
                state.items,
                state.couple,
                state.life,
                today,
                colors,
                staticTimelineForTest = staticTimelineForTest,
            )
            else -> Placeholder(context, state, colors)
        }
    }
}

/**
 * The whole header row is one tap target that opens the reminder tab.
 */
@Composable
private fun Header(context: Context, today: LocalDate, colors: WidgetColors) {
    Row(
        modifier = GlanceModifier
            .fillMaxWidth()
            .clickable(actionStartActivity(tabIntent(context)))
            .padding(bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = todayLabel(today),
            maxLines = 1,
            style = TextStyle(
                color = colors.text,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
            ),
        )
        // The weighted spacer pushes the widget name to the right edge.
        Spacer(modifier = GlanceModifier.defaultWeight())
        Text(
            text = context.getString(R.string.widget_affairs_name),
            maxLines = 1,
            style = TextStyle(
                color = colors.secondary,
                fontSize = 11.sp,
            ),
        )
    }
}

/**
 * Stacks the life card, then the couple card, then the timeline. The timeline fills whatever
 * height the cards leave.
 */
@Composable
private fun ReadyContent(
    context: Context,
    items: List<WidgetItem>,
    couple: CoupleCounter.CoupleLine?,
    life: LifeDays.LifeLine?,
    today: LocalDate,
    colors: WidgetColors,
    staticTimelineForTest: Boolean,
) {
    Column(modifier = GlanceModifier.fillMaxSize()) {
        // Each card and its 6dp gap appear only when that line is non-null.
        if (life != null) {
            FocusCard(
                personIntent(context, life.personId), "我", life.title, life.note,
                colors.secondaryContainer, colors.onSecondaryContainer,
                colors.secondary, colors,
            )
            Spacer(modifier = GlanceModifier.height(6.dp))
        }
        if (couple != null) {
            FocusCard(
                personIntent(context, couple.partnerId), "恋", couple.title, couple.note,
                colors.primaryContainer, colors.onPrimaryContainer,
                colors.onPrimaryContainerMuted, colors,
            )
            Spacer(modifier = GlanceModifier.height(6.dp))
        }
        // An empty item list still shows the Empty placeholder below any focus cards.
        if (items.isEmpty()) {
            Placeholder(context, WidgetState.Empty, colors)
        } else {
            val groups = timelineGroups(items, today)
            if (staticTimelineForTest) {
                Column(modifier = GlanceModifier.fillMaxSize()) {
                    groups.forEach { group ->
                        GroupHeader(group.label, colors)
                        group.items.forEach { item -> ItemRow(context, item, today, colors) }
                    }
                }
            } else {
                // Header ids use an "h:" prefix, so a group label never matches an item key as a
                // string before hashing.
                LazyColumn(modifier = GlanceModifier.fillMaxSize()) {
                    groups.forEach { group ->
                        item(itemId = stableItemId("h:${group.label}")) {
                            GroupHeader(group.label, colors)
                        }
                        items(
                            items = group.items,
                            itemId = { item -> stableItemId(item.key) },
                        ) { item ->
                            ItemRow(context, item, today, colors)
                        }
                    }
                }
            }
        }
    }
}

/**
 * The badge sits on the shared focusBadge color. Title and note use the card's own content colors,
 * and the note row is omitted when note is null.
 */
@Composable
private fun FocusCard(
    intent: Intent,
    badge: String,
    title: String,
    note: String?,
    container: ColorProvider,
    content: ColorProvider,
    contentMuted: ColorProvider,
    colors: WidgetColors,
) {
    Row(
        modifier = GlanceModifier
            .fillMaxWidth()
            .clickable(actionStartActivity(intent))
            .background(container)
            .cornerRadius(16.dp)
            .padding(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = GlanceModifier
                .width(18.dp)
                .height(18.dp)
                .background(colors.focusBadge)
                .cornerRadius(5.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = badge,
                maxLines = 1,
                style = TextStyle(
                    color = content,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                ),
            )
        }
        Spacer(modifier = GlanceModifier.width(8.dp))
        Column(modifier = GlanceModifier.defaultWeight()) {
            Text(
                text = title,
                maxLines = 1,
                style = TextStyle(
                    color = content,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                ),
            )
            if (note != null) {
                Text(
                    text = note,
                    maxLines = 1,
                    style = TextStyle(
                        color = contentMuted,
                        fontSize = 11.sp,
                    ),
                )
            }
        }
    }
}

@Composable
private fun GroupHeader(label: String, colors: WidgetColors) {
    Row(
        modifier = GlanceModifier
            .fillMaxWidth()
            .padding(top = 4.dp, bottom = 1.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = label,
            maxLines = 1,
            style = TextStyle(
                color = if (label == "逾期") colors.error else colors.secondary,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
            ),
        )
        Spacer(modifier = GlanceModifier.width(8.dp))
        // A 1dp weighted box draws a hairline across the rest of the row after the label.
        Box(
            modifier = GlanceModifier
                .defaultWeight()
                .height(1.dp)
                .background(colors.hairline),
        ) {}
    }
}

/**
 * Each row is a single tap target whose intent comes from itemIntent. The badge and its colors
 * come from kindStyle, and the right side comes from ItemTrailing.
 */
@Composable
internal fun ItemRow(
    context: Context,
    item: WidgetItem,
    today: LocalDate,
    colors: WidgetColors,
) {
    val style = kindStyle(item.kind, colors)
    Row(
        modifier = GlanceModifier
            .fillMaxWidth()
            .clickable(actionStartActivity(itemIntent(context, item)))
            .padding(vertical = 5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = GlanceModifier
                .width(18.dp)
                .height(18.dp)
                .background(style.container)
                .cornerRadius(5.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = style.badge,
                maxLines = 1,
                style = TextStyle(
                    color = style.content,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                ),
            )
        }
        Spacer(modifier = GlanceModifier.width(8.dp))
        Column(modifier = GlanceModifier.defaultWeight()) {
            Text(
                text = item.title,
                maxLines = 1,
                style = TextStyle(
                    color = colors.text,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium,
                ),
            )
            // Copying note to a local keeps the null check and the later use on the same value.
            val note = item.note
            if (note != null) {
                Text(
                    text = note,
                    maxLines = 1,
                    style = TextStyle(
                        color = colors.secondary,
                        fontSize = 11.sp,
                    ),
                )
            }
        }
        Spacer(modifier = GlanceModifier.width(6.dp))
        ItemTrailing(item.daysUntil, today, colors)
    }
}

/**
 * Zero days draws a filled "today" pill, so trailingLabel's zero branch is not reached from here.
 * Negative values use the error color and every other value uses the secondary color.
 */
@Composable
private fun ItemTrailing(daysUntil: Int, today: LocalDate, colors: WidgetColors) {
    if (daysUntil == 0) {
        Box(
            modifier = GlanceModifier
                .background(colors.primary)
                .cornerRadius(50.dp)
                .padding(horizontal = 7.dp, vertical = 3.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = "今天",
                maxLines = 1,
                style = TextStyle(
                    color = colors.onPrimary,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                ),
            )
        }
    } else {
        Text(
            text = trailingLabel(daysUntil, today),
            maxLines = 1,
            style = TextStyle(
                color = if (daysUntil < 0) colors.error else colors.secondary,
                fontSize = 11.sp,
            ),
        )
    }
}

/**
 * Locked shows one line and Empty shows two. Every other state, including a Ready passed in by
 * mistake, shows the error text with an open-app hint.
 */
@Composable
private fun Placeholder(context: Context, state: WidgetState, colors: WidgetColors) {
    val (main, sub) = when (state) {
        WidgetState.Locked -> R.string.widget_locked to null
        WidgetState.Empty -> R.string.widget_empty to R.string.widget_empty_sub
        else -> R.string.widget_error to R.string.widget_open_app
    }
    // Tapping anywhere on the placeholder opens the reminder tab.
    Box(
        modifier = GlanceModifier
            .fillMaxSize()
            .clickable(actionStartActivity(tabIntent(context))),
        contentAlignment = Alignment.Center,
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                text = context.getString(main),
                style = TextStyle(
                    color = colors.secondary,
                    fontSize = 13.sp,
                ),
            )
            if (sub != null) {
                Spacer(modifier = GlanceModifier.height(4.dp))
                Text(
                    text = context.getString(sub),
                    style = TextStyle(
                        color = colors.secondary,
                        fontSize = 11.sp,
                    ),
                )
            }
        }
    }
}
