package io.github.ixveren.jiarenxia.ui.person

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import io.github.ixveren.jiarenxia.core.model.FamilyTask
import io.github.ixveren.jiarenxia.core.model.Pregnancy
import io.github.ixveren.jiarenxia.data.ChecklistProgress
import io.github.ixveren.jiarenxia.ui.designsystem.JrxCard
import java.time.LocalDate
import java.time.format.DateTimeFormatter

fun mdDate(d: LocalDate): String = d.format(MD_DATE)

fun cnFullDate(d: LocalDate): String = d.format(CN_FULL_DATE)

/** 孕期状态卡。"编辑" / "结束" 通过 [onEditDates] / [onEnd] 回调给宿主。 */
@Composable
fun PregnancyCard(
  pregnancy: Pregnancy,
  nextCheckup: FamilyTask?,
  today: LocalDate,
  onEditDates: () -> Unit,
  onEnd: () -> Unit,
  onDelete: () -> Unit,
  onOpenTask: (taskId: String) -> Unit,
  onAddCheckup: () -> Unit,
  /** 待产包完成进度。 */
  birthBag: io.github.ixveren.jiarenxia.data.ChecklistProgress? = null,
  /** 打开待产包。 */
  onOpenBirthBag: () -> Unit = {},
  /** 标记分娩。 */
  onBirth: () -> Unit = {},
  /** 询问入口。 */
  onAsk: () -> Unit = {}
) {
  JrxCard(modifier = Modifier.fillMaxWidth()) {
    // Arguments are positional and most callbacks share the type () -> Unit, so a reordered list
    // still compiles but wires buttons to the wrong actions.
    PregnancyCardContent(pregnancy, today, nextCheckup, onOpenTask, birthBag, onOpenBirthBag, onAddCheckup, onBirth, onAsk, onEditDates, onEnd, onDelete)
  }
}

/**
 * Single M and d are not zero-padded, so 5 March formats as "3月5日", not "03月05日".
 */
private val MD_DATE = DateTimeFormatter.ofPattern("M月d日")
/**
 * Same unpadded month and day with the year in front: 5 March 2024 formats as "2024年3月5日".
 */
private val CN_FULL_DATE = DateTimeFormatter.ofPattern("yyyy年M月d日")
