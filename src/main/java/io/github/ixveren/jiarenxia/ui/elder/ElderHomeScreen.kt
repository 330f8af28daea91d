/*
 * Renders the elder-mode home page from an ElderUiState. ElderHomeScreen collects the view model's
 * ui flow, turns a person id into a dial intent through the state's default-number map, and passes
 * everything to ElderHomeContent. ElderHomeContent lays out one LazyColumn: header, optional
 * medication block, upcoming-days card, member list and exit control. It takes `now` as a
 * parameter, so the dose highlight and the today-birthday check both come from one timestamp per
 * composition. ElderExitHold keeps its own hold state and calls onExit only after an unbroken
 * hold. ElderHairline is also used by the person detail screen.
 */
package io.github.ixveren.jiarenxia.ui.elder

import android.content.Intent
import android.net.Uri
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animate
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Call
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import io.github.ixveren.jiarenxia.domain.elder.ElderHome
import io.github.ixveren.jiarenxia.domain.med.MedOnTime
import io.github.ixveren.jiarenxia.ui.designsystem.JrxCard
import io.github.ixveren.jiarenxia.ui.designsystem.PageHeader
import io.github.ixveren.jiarenxia.ui.designsystem.PersonAvatar
import io.github.ixveren.jiarenxia.ui.designsystem.SectionHeader
import io.github.ixveren.jiarenxia.ui.theme.JrxStyle
import io.github.ixveren.jiarenxia.ui.theme.LocalJrxStyle
import java.time.LocalDate
import java.time.LocalDateTime

/**
 * 长辈模式首页：大字号、大留白、大触控。列出所有家人（含未设定身份的成员），
 * 有默认号时可「给 X 打电话」——拨号只打开系统拨号界面（ACTION_DIAL），不直接呼出。
 *
 * 版面自上而下：
 * - 头部「我的家人」与说明行（说明行为空时不显示）；
 * - 「今天要吃的药」：无药时整块不渲染；从现在时刻数起的下一剂高亮，其前的剂次变灰；
 * - 「最近的日子」：无条目时显示「最近 30 天没有要记的日子」；当天生日且有默认号的行带打电话按钮；
 * - 「家人」列表；
 * - 底部「退出长辈模式」：长按 3 秒退出，中途抬手取消。
 */
@Composable
fun ElderHomeScreen(
  onOpenPerson: (personId: String) -> Unit,
  viewModel: ElderViewModel = hiltViewModel(),
) {
  // collectAsStateWithLifecycle only collects while the lifecycle is at least STARTED, so state is
  // refreshed once the screen becomes visible again.
  val state by viewModel.ui.collectAsStateWithLifecycle()
  val context = LocalContext.current
  // onExit is bound as a method reference to the view model, so ElderHomeContent itself never
  // touches a view model.
  ElderHomeContent(
    state = state,
    onOpenPerson = onOpenPerson,
    onCall = { personId: String ->
      state.defaultNumbers[personId]?.let {
        // The number is looked up at click time from the current state, and a person without an
        // entry produces no intent at all. ACTION_DIAL only fills in the system dialer, so no call
        // is placed without the user confirming.
        context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$it")))
      }
    },
    onExit = viewModel::exitElderMode,
  )
}

/**
 * Stateless body of the home page: all data comes from state and all actions go out through the
 * callbacks. now defaults to the wall clock, but a caller may pass a fixed value. Sizes switch on
 * whether the active style is JIASHU.
 */
@Composable
internal fun ElderHomeContent(
  state: ElderUiState,
  onOpenPerson: (personId: String) -> Unit,
  onCall: (personId: String) -> Unit,
  onExit: () -> Unit,
  modifier: Modifier = Modifier,
  now: LocalDateTime = LocalDateTime.now(),
) {
  // JIASHU selects the flat, card-less look with wider margins: 24 dp sides instead of 16, and 0
  // dp vertical card padding instead of 6.
  val jiashu = LocalJrxStyle.current == JrxStyle.JIASHU
  val sidePadding = if (jiashu) 24.dp else 16.dp
  // today and nowMinute both derive from the same now, so the birthday check and the dose
  // highlight agree; for example 14:05 gives nowMinute 845. Nothing here schedules recomposition
  // as the clock moves, so both values refresh only when this composable recomposes.
  val today = now.toLocalDate()
  // 当天零点起的分钟数，用于药块的高亮与变灰。
  val nowMinute = now.hour * 60 + now.minute
  Surface(modifier = modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
    // Every section is a separate item of one LazyColumn. navigationBarsPadding keeps the last
    // item clear of the system navigation bar, and the 32 dp bottom content padding adds room
    // after it.
    LazyColumn(
      modifier = Modifier.fillMaxSize().navigationBarsPadding(),
      contentPadding = PaddingValues(bottom = 32.dp),
    ) {
      item {
        PageHeader(
          padding =
            if (jiashu)
              PaddingValues(horizontal = 24.dp, vertical = 16.dp)
            else PaddingValues(horizontal = 20.dp, vertical = 16.dp),
        ) {
          Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(
              text = "我的家人",
              style = MaterialTheme.typography.headlineMedium,
              fontWeight = FontWeight.Bold,
            )
            // 标题下的说明行，空串时不显示。
            if (state.headerLine.isNotEmpty()) {
              Text(
                text = state.headerLine,
                style = MaterialTheme.typography.bodyLarge,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(top = 4.dp),
              )
            }
          }
        }
      }
      // 没有药时整块不渲染，不留空态占位。
      if (state.medPlan.isNotEmpty()) {
        item {
          SectionHeader(
            title = "今天要吃的药",
            modifier = Modifier.padding(horizontal = sidePadding),
          )
        }
        item {
          // highlightIndex receives only the minute-of-day values, in plan order. Its result is
          // read as a position in state.medPlan, and -1 is treated below as there being no next
          // dose.
          val nowIndex = MedOnTime.highlightIndex(state.medPlan.map { it.minute }, nowMinute)
          ElderCard(
            jiashu = jiashu,
            modifier = Modifier.padding(horizontal = sidePadding, vertical = if (jiashu) 0.dp else 6.dp),
          ) {
            // Example: with three doses and nowIndex 1, row 0 is dimmed, row 1 is highlighted and
            // row 2 is plain; with nowIndex -1 all three are dimmed and none is highlighted. A
            // hairline precedes every row except the first.
            state.medPlan.forEachIndexed { i, row ->
              if (i > 0) ElderHairline()
              // 下一剂高亮；其前的剂次变灰，没有下一剂时全部变灰。
              ElderMedLine(
                row = row,
                highlighted = i == nowIndex,
                dimmed = nowIndex == -1 || i < nowIndex,
              )
            }
          }
        }
      }
      item {
        SectionHeader(
          title = "最近的日子",
          modifier = Modifier.padding(horizontal = sidePadding),
        )
      }
      item {
        // Unlike the medication block, this card is always rendered and shows a fixed placeholder
        // when state.upcoming is empty.
        ElderCard(jiashu = jiashu, modifier = Modifier.padding(horizontal = sidePadding, vertical = if (jiashu) 0.dp else 6.dp)) {
          val rows = state.upcoming
          if (rows.isEmpty()) {
            Text(
              "最近 30 天没有要记的日子",
              style = MaterialTheme.typography.bodyLarge,
              color = MaterialTheme.colorScheme.onSurfaceVariant,
              modifier = Modifier.padding(vertical = 8.dp),
            )
          } else {
            // Example: a BIRTHDAY row dated today for a person with a default number shows the
            // button; the same row dated tomorrow, or a row of any other kind, does not. A null
            // personId turns onCall into a no-op, and showCall is already false in that case.
            rows.forEachIndexed { i, row ->
              if (i > 0) ElderHairline()
              // 当天生日且有默认号时，本行带打电话按钮。
              ElderUpcomingLine(
                row = row,
                showCall =
                  row.kind == ElderHome.UpcomingKind.BIRTHDAY &&
                    row.date == today &&
                    row.personId != null &&
                    state.defaultNumbers[row.personId] != null,
                onCall = { row.personId?.let { onCall(it) } },
              )
            }
          }
        }
      }
      item {
        SectionHeader(
          title = "家人",
          modifier = Modifier.padding(horizontal = sidePadding),
        )
      }
      // Items are keyed by personId, so ids in state.members must be unique; LazyColumn rejects
      // duplicate keys. Keys also keep item identity stable when members reorder.
      itemsIndexed(
        items = state.members,
        key = { _, member -> member.personId },
      ) { index, member ->
        ElderCard(jiashu = jiashu, modifier = Modifier.padding(horizontal = sidePadding, vertical = if (jiashu) 0.dp else 6.dp)) {
          // hasPhone only checks that the id is a key of defaultNumbers, while the onCall from
          // ElderHomeScreen dials the value mapped to it. clickable is always true on this screen.
          ElderMemberRow(
            member = member,
            hasPhone = member.personId in state.defaultNumbers,
            clickable = true,
            onOpen = { onOpenPerson(member.personId) },
            onCall = { onCall(member.personId) },
          )
          // The hairline is drawn at the bottom of every member item except the last, so the list
          // does not end with a divider.
          if (index < state.members.lastIndex) ElderHairline()
        }
      }
      item {
        // As the last item, the exit control is reached only by scrolling to the end of the list.
        ElderExitHold(onExit = onExit, modifier = Modifier.padding(horizontal = sidePadding))
      }
    }
  }
}

// 家书风格直接平铺内容，其他风格用 JrxCard 包一层。
@Composable
internal fun ElderCard(
  jiashu: Boolean,
  modifier: Modifier = Modifier,
  content: @Composable ColumnScope.() -> Unit,
) {
  // Both branches put the caller's modifier on the outermost element and stack content
  // top-to-start, so callers get the same ColumnScope layout in either style.
  if (jiashu) {
    Column(
      modifier = modifier,
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.Start,
    ) {
      content()
    }
  } else {
    JrxCard(modifier = modifier) {
      Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
      ) {
        content()
      }
    }
  }
}

// 卡内行间的分隔细线。
@Composable
internal fun ElderHairline() {
  // outlineVariant makes the line follow the active color scheme in both card and flat styles.
  HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
}

// 药块里的一行：时刻 + 说明。highlighted 为下一剂，dimmed 为已过的剂次。
@Composable
private fun ElderMedLine(
  row: ElderMedPlan,
  highlighted: Boolean,
  dimmed: Boolean,
) {
  // highlighted takes precedence over dimmed; the caller's index rules never set both, so each row
  // gets exactly one of onPrimaryContainer, onSurfaceVariant or onSurface.
  val textColor = if (highlighted) MaterialTheme.colorScheme.onPrimaryContainer else if (dimmed) MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.onSurface
  Row(
    modifier =
      Modifier
        .fillMaxWidth()
        .then(
          if (highlighted) {
            // 高亮行带圆角底色。
            Modifier
              .padding(vertical = 4.dp)
              .clip(RoundedCornerShape(12.dp))
              .background(MaterialTheme.colorScheme.primaryContainer)
              .padding(horizontal = 12.dp, vertical = 10.dp)
          } else {
            // The highlighted branch adds 4 dp outside and 10 dp inside the rounded background, so
            // that row is 8 dp taller than a plain row with 10 dp padding, and its text is inset
            // 12 dp.
            Modifier.padding(vertical = 10.dp)
          },
        ),
    verticalAlignment = Alignment.CenterVertically,
    horizontalArrangement = Arrangement.Start,
  ) {
    // minute counts minutes since midnight: 450 prints as 07:30 and 1260 as 21:00. Nothing wraps
    // the value, so 1440 or more would print an hour above 23.
    Text(
      text = "%02d:%02d".format(row.minute / 60, row.minute % 60),
      style = MaterialTheme.typography.titleLarge,
      fontWeight = if (highlighted) FontWeight.Bold else FontWeight.Normal,
      color = textColor,
    )
    Spacer(Modifier.width(16.dp))
    // The description takes the remaining width through weight, so long text wraps instead of
    // pushing the time out.
    Text(
      text = row.text,
      style = MaterialTheme.typography.bodyLarge,
      color = textColor,
      modifier = Modifier.weight(1f),
    )
  }
}

/**
 * One upcoming-day row: a fixed 96 dp column holds the day label over month and day, and the
 * title, optional subtitle and optional call button stack in the remaining width.
 */
@Composable
private fun ElderUpcomingLine(
  row: ElderHome.UpcomingRow,
  showCall: Boolean,
  onCall: () -> Unit,
) {
  Row(
    modifier = Modifier.fillMaxWidth().padding(vertical = 10.dp),
    verticalAlignment = Alignment.CenterVertically,
    horizontalArrangement = Arrangement.Start,
  ) {
    Column(modifier = Modifier.width(96.dp)) {
      // maxLines = 1 keeps a long label from wrapping inside the fixed 96 dp column.
      Text(
        text = row.dayLabel,
        style = MaterialTheme.typography.bodyLarge,
        fontWeight = FontWeight.Bold,
        color = MaterialTheme.colorScheme.primary,
        maxLines = 1,
      )
      // Month and day only, with no year and no zero padding; March 5 renders as 3月5日.
      Text(
        text = "${row.date.monthValue}月${row.date.dayOfMonth}日",
        style = MaterialTheme.typography.bodyMedium,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        maxLines = 1,
      )
    }
    Spacer(Modifier.width(12.dp))
    Column(modifier = Modifier.weight(1f)) {
      Text(
        text = row.title,
        style = MaterialTheme.typography.titleLarge,
      )
      row.subtitle?.let {
        Text(
          text = it,
          style = MaterialTheme.typography.bodyLarge,
          color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
      }
      if (showCall) {
        // The button sits below the text instead of at the row end, and uses the shared
        // callButtonContent.
        FilledTonalButton(
          onClick = onCall,
          modifier = Modifier.padding(top = 8.dp),
          content = callButtonContent,
        )
      }
    }
  }
}

// 家人列表的一行：头像、称呼（设定了身份时下方再显示姓名），有电话时右侧带拨号按钮。
@Composable
fun ElderMemberRow(
  member: ElderHome.MemberRow,
  hasPhone: Boolean,
  clickable: Boolean,
  onOpen: () -> Unit,
  onCall: () -> Unit,
) {
  // When clickable is false, no click modifier is added, so the row gets neither a handler nor a
  // ripple. Padding comes after clickable, so the 10 dp vertical padding lies inside the touch
  // area.
  Row(
    modifier =
      Modifier
        .fillMaxWidth()
        .then(if (clickable) Modifier.clickable(onClick = onOpen) else Modifier)
        .padding(vertical = 10.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // The 56 dp avatar matches the 56 dp call button at the other end of the row.
    PersonAvatar(member.avatarPath, member.label, 56.dp)
    Spacer(Modifier.width(12.dp))
    Column(modifier = Modifier.weight(1f)) {
      Text(
        text = member.label,
        style = MaterialTheme.typography.titleLarge,
      )
      // label is always shown; name is added only when hasTitle is set, so a member without a set
      // title shows one line.
      if (member.hasTitle) {
        Text(
          text = member.name,
          style = MaterialTheme.typography.bodyLarge,
          color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
      }
    }
    // The call button is its own click target inside the clickable row, so tapping it runs onCall
    // and does not open the person.
    if (hasPhone) {
      FilledIconButton(
        onClick = onCall,
        modifier = Modifier.size(56.dp),
      ) {
        // The content description includes the person's label, so screen readers announce who will
        // be called.
        Icon(Icons.Rounded.Call, contentDescription = "给${member.label}打电话")
      }
    }
  }
}

// 长按 3 秒退出长辈模式：按住时进度条走满后调用 onExit，中途抬手则归零。
@Composable
private fun ElderExitHold(
  onExit: () -> Unit,
  modifier: Modifier = Modifier,
) {
  // holding is set by the pointer handler and progress by the animation; only holding is used as
  // the effect key.
  var holding by remember { mutableStateOf(false) }
  var progress by remember { mutableFloatStateOf(0f) }
  // Each change of holding restarts this effect and cancels the one running. Lifting early cancels
  // animate, so onExit is skipped and the new run resets progress to 0. For example, lifting after
  // 1.5 s leaves the bar near 0.5 only until that reset.
  LaunchedEffect(holding) {
    if (holding) {
      animate(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = tween(durationMillis = ELDER_EXIT_HOLD_MS, easing = LinearEasing),
      ) { value, _ -> progress = value }
      // Reached only when animate ran the full 3000 ms without being cancelled. holding is not
      // cleared here, so the bar stays full until the finger lifts.
      onExit()
    } else {
      progress = 0f
    }
  }
  Box(
    modifier =
      modifier
        .fillMaxWidth()
        .padding(top = 28.dp, bottom = 8.dp)
        .clip(RoundedCornerShape(20.dp))
        .border(1.dp, MaterialTheme.colorScheme.outline, RoundedCornerShape(20.dp))
        .pointerInput(Unit) {
          // 按下即开始计时，抬手或手势被取消即停止。
          detectTapGestures(
            onPress = {
              holding = true
              tryAwaitRelease()
              holding = false
            },
          )
        }
        .padding(horizontal = 24.dp, vertical = 14.dp),
    contentAlignment = Alignment.Center,
  ) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
      Text(
        text = "退出长辈模式（长按 3 秒）",
        style = MaterialTheme.typography.bodyLarge,
      )
      // The lambda form of progress is read at draw time, so animation frames redraw the bar
      // without recomposing this column.
      LinearProgressIndicator(
        progress = { progress },
        modifier = Modifier.fillMaxWidth(0.55f).padding(top = 10.dp),
      )
    }
  }
}

/**
 * Hold length in milliseconds, used by the tween. The button text states 3 seconds on its own, so
 * both must change together.
 */
private const val ELDER_EXIT_HOLD_MS = 3_000

/**
 * Shared content for the upcoming-row call button. The icon has no content description because the
 * visible 打电话 text labels the button.
 */
private val callButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Rounded.Call, contentDescription = null)
    Spacer(Modifier.width(6.dp))
    Text("打电话")
}
