/*
 * Draws the form that ties "我" to a family member through a chosen role. It holds no state: every
 * value comes from the caller and every edit goes back through a callback, so the caller owns the
 * name, the anchor and the role. Picking the anchor is left to onPickAnchor; this form only shows
 * its label, or a placeholder while none is chosen.
 */
package io.github.ixveren.jiarenxia.ui.share

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import io.github.ixveren.jiarenxia.core.model.RelationRole
import io.github.ixveren.jiarenxia.domain.RelativePlan

/**
 * How "我" joins a family that shares no one with mine: "[anchor] 是我的 [role]".
 * The name field shows only when [showName] ("我" is not recorded yet); [error] shows below in red.
 */
@Composable
fun NewSelfForm(
    name: String,
    onName: (String) -> Unit,
    anchorLabel: String?,
    onPickAnchor: () -> Unit,
    role: RelationRole?,
    onRole: (RelationRole) -> Unit,
    error: String?,
    showName: Boolean,
) {
    Column {
        if (showName) {
            OutlinedTextField(value = name, onValueChange = onName, label = { Text("我的姓名") }, singleLine = true)
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onPickAnchor) { Text(anchorLabel ?: "选资料里的家人") }
            Text("是我的")
        }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // One chip is drawn for each RelationRole entry, in declaration order. A chip is
            // selected only when it equals `role`, so a null role shows none selected. Tapping a
            // chip reports it even when it is already selected.
            RelationRole.entries.forEach { r ->
                FilterChip(selected = r == role, onClick = { onRole(r) }, label = { Text(RelativePlan.roleLabel(r, null)) })
            }
        }
        if (error != null) {
            Text(error, Modifier.padding(top = 4.dp), color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall)
        }
    }
}
