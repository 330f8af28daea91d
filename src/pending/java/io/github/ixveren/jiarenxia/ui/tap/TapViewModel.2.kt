package io.github.ixveren.jiarenxia.ui.tap

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import io.github.ixveren.jiarenxia.core.kinship.KinshipEngine
import io.github.ixveren.jiarenxia.core.model.CalendarType
import io.github.ixveren.jiarenxia.core.model.Gender
import io.github.ixveren.jiarenxia.core.model.ImportantDateType
import io.github.ixveren.jiarenxia.core.model.RelationshipType
import io.github.ixveren.jiarenxia.data.backup.BackupManager
import io.github.ixveren.jiarenxia.data.db.AppDatabase
import io.github.ixveren.jiarenxia.data.settings.SettingsRepository
import io.github.ixveren.jiarenxia.domain.ObserveFamilyOverview
import io.github.ixveren.jiarenxia.domain.ceremony.WeddingWords
import io.github.ixveren.jiarenxia.domain.lunar.LunarCalendar
import io.github.ixveren.jiarenxia.domain.merge.FamilyMerge
import io.github.ixveren.jiarenxia.domain.merge.SpousePairing
import io.github.ixveren.jiarenxia.domain.merge.SpousePairingStore
import io.github.ixveren.jiarenxia.nfc.TapProtocol
import io.github.ixveren.jiarenxia.nfc.TapSession
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import java.security.SecureRandom
import java.util.concurrent.atomic.AtomicBoolean
import javax.inject.Inject

class TapViewModel @Inject constructor(
    private val backup: BackupManager,
    private val observeOverview: ObserveFamilyOverview,
    private val session: TapSession,
    private val engine: KinshipEngine,
    private val lunar: LunarCalendar,
    private val settings: SettingsRepository,
    private val pairingStore: SpousePairingStore,
    private val payloadFactory: TapPayloadFactory,
    private val db: AppDatabase,
    savedStateHandle: SavedStateHandle,
) : ViewModel() {

    private var myId: String? = null
    private var mySpouseId: String? = null
    @Volatile private var ownPayload: ByteArray? = null
    private var pairing: SpousePairing? = null
    @Volatile private var peerDoneArrived: Boolean = false
    @Volatile private var peerStartAt: Long? = null
    @Volatile private var peerStatusSeen: Byte = 0
    @Volatile private var wireCode: Byte = 0
    @Volatile private var wireStatus: Byte = 0

    // 入口参数 "kind" 会被读取，但入口类型始终为 0
    private val entryKind: Byte = savedStateHandle.get<Int>("kind").let { 0 }

    private val _ui = MutableStateFlow(TapUiState())
    val ui: StateFlow<TapUiState> = _ui

    private var myDates: List<TapProtocol.DateWire> = emptyList()
    private var myWords: String = WeddingWords.join(WeddingWords.DEFAULT)

    private val readerBusy = AtomicBoolean(false)
    private val payloadBusy = AtomicBoolean(false)
    /**
     * Drawn once per ViewModel, so each screen instance has its own 16-byte nonce.
     */
    private val sessionNonce = ByteArray(16).also { SecureRandom().nextBytes(it) }

    @Volatile private var pendingPeerSelf: String = ""
    @Volatile private var pendingLabels: List<TapUiState.FamilyLabel> = emptyList()
    private val approvedIds = HashSet<String>()
    @Volatile private var pendingPeerSelfId: String = ""

    private var relRemoteSelfId: String = ""
    private var relKnownMap: Map<String, String> = emptyMap()
    private var relPeerAnchor: Map<String, String> = emptyMap()
    private val relManual = LinkedHashMap<String, String>()
    private val relApproved = LinkedHashSet<String>()
    private val relTakeRemote = LinkedHashSet<FamilyMerge.ConflictKey>()

    private var nfcHce = true

    init {
        chooseKind(entryKind)
        // Keeps the overview flow collected for the ViewModel's lifetime and discards every value;
        // the first() call below runs its own separate collection.
        viewModelScope.launch { observeOverview().collect {} }
        viewModelScope.launch {
            val overview = observeOverview().first()
            val self = overview?.self?.person
            // Without a self person the stage becomes ERROR and nothing below runs, so myId stays
            // null and ownReady stays false.
            if (self == null) {
                _ui.update {
                    it.copy(
                        stage = TapUiState.Stage.ERROR,
                        hint = "请先创建“我”",
                    )
                }
                return@launch
            }
            myId = self.id
            pairing = pairingStore.current()
            val snap = backup.localMergeSnapshot()
            // Only the first SPOUSE relationship counts, with self on either end of it.
            val rel = snap.relationships.firstOrNull {
                it.type == RelationshipType.SPOUSE && (it.sourcePersonId == self.id || it.targetPersonId == self.id)
            }
            val spouse = rel?.let {
                val otherId = if (it.sourcePersonId == self.id) it.targetPersonId else it.sourcePersonId
                snap.persons.firstOrNull { p -> p.id == otherId }
            }
            mySpouseId = spouse?.id
            myDates = snap.dates
                .filter { d -> d.type.isCoupleShared && (d.personId == self.id || d.personId == mySpouseId) }
                .map { d ->
                    TapProtocol.DateWire(
                        typeCode = when (d.type) {
                            // Wire type codes: license anniversary 1, dating anniversary 2, any
                            // other couple-shared type 0.
                            ImportantDateType.LICENSE_ANNIVERSARY -> 1
                            ImportantDateType.DATING_ANNIVERSARY -> 2
                            else -> 0
                        },
                        year = d.year ?: 0,
                        month = d.month,
                        day = d.day,
                        isLunar = d.calendarType == CalendarType.LUNAR,
                        isLeapMonth = d.isLeapMonth,
                    )
                }
            myWords = settings.weddingWords.first()
            // The pairing's last reader role beats the stored preferred role; both may be null.
            val remembered = pairing?.lastRoleReader ?: pairingStore.preferredRole()
            _ui.update {
                it.copy(
                    selfMale = self.gender == Gender.MALE,
                    isReader = if (it.roleChosen) it.isReader else remembered ?: true,
                    roleChosen = it.roleChosen || remembered != null,
                    ownReady = true,
                    paired = pairing != null,
                    name = self.name,
                    familySize = overview.byId.size,
                    peerName = spouse?.name,
                    groomSide = self.gender == Gender.MALE,
                )
            }
            // 本机资料就绪后再刷新阶段，避免按默认状态误判
            refreshStage()
        }
    }

    // NFC 卡片通道：各回调转到 viewModelScope 中处理
    private val card by lazy {
        // enabled always returns true, so the card never refuses a session on its own.
        TapProtocol.TapCard(
            enabled = { true },
            now = { System.currentTimeMillis() },
            hello = { ownHello() },
            payload = { ownPayload ?: ByteArray(0) },
            status = { wireStatus },
            onHello = { h ->
                viewModelScope.launch { onHelloReceived(h) }
            },
            onPayload = { bytes ->
                viewModelScope.launch { onPayloadReceived(bytes) }
            },
            onPayloadSent = {
                viewModelScope.launch { onPayloadSent() }
            },
            onCode = { code ->
                viewModelScope.launch { onCodeReceived(code) }
            },
            onStatus = { status, _ ->
                peerStatusSeen = status
                viewModelScope.launch { onStatusReceived(status) }
            },
            onDone = { startAt ->
                peerStartAt = startAt
                peerDoneArrived = true
                viewModelScope.launch { onDoneReceived(startAt) }
            },
            onReset = {
                viewModelScope.launch { onSessionReset() }
            },
        ).also { it.codeProvider = { wireCode } }
    }
}
