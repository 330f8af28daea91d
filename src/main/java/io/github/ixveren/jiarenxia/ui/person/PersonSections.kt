package io.github.ixveren.jiarenxia.ui.person

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import io.github.ixveren.jiarenxia.core.model.FactCategory
import io.github.ixveren.jiarenxia.core.model.PersonFact

/** The title line at the top of a section card on the person page. */
@Composable
fun SectionTitle(text: String) {
    Text(text, style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(bottom = 8.dp))
}

/** What the 「关于TA」 dialog opens on: a category to add to, or an existing [fact] to edit. */
data class FactDialogTarget(val category: FactCategory, val fact: PersonFact? = null)

enum class FactEditorMode { ADD, EDIT }
