package io.github.ixveren.jiarenxia.core.model

import androidx.room.Entity
import androidx.room.PrimaryKey

/** A person of another family's share ([remotePersonId]) who is [localPersonId] here; the next import maps them again. */
@Entity(tableName = "person_aliases")
data class PersonAlias(
    @PrimaryKey val remotePersonId: String,
    val localPersonId: String,
)
