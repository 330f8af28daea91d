package io.github.ixveren.jiarenxia.ui.tap

import androidx.lifecycle.ViewModel
import io.github.ixveren.jiarenxia.core.kinship.KinshipEngine
import io.github.ixveren.jiarenxia.data.backup.BackupManager
import io.github.ixveren.jiarenxia.data.backup.RestorePlan
import io.github.ixveren.jiarenxia.data.db.AppDatabase
import io.github.ixveren.jiarenxia.data.settings.SettingsRepository
import io.github.ixveren.jiarenxia.domain.FamilyOverview
import io.github.ixveren.jiarenxia.domain.ObserveFamilyOverview
import io.github.ixveren.jiarenxia.domain.lunar.LunarCalendar
import io.github.ixveren.jiarenxia.domain.merge.FamilyMerge
import io.github.ixveren.jiarenxia.domain.merge.SpouseMerge
import io.github.ixveren.jiarenxia.domain.merge.SpousePairing
import io.github.ixveren.jiarenxia.domain.merge.SpousePairingStore
import io.github.ixveren.jiarenxia.nfc.TapProtocol
import io.github.ixveren.jiarenxia.nfc.TapSession
import java.security.SecureRandom
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class TapViewModel : ViewModel() {

    companion object {
        const val SHOW_DELAY_MS = 1500L
    }

    private var nfcChecked = false
    private var nfcEnabled = false
    private var nfcSupported = false
    private var nfcHce = false

    /**
     * These are read from AppGraph while the view model is being built, so AppGraph must be
     * initialised before any TapViewModel is created.
     */
    internal val db: AppDatabase = AppGraph.db
    internal val lunar: LunarCalendar = AppGraph.lunar
    private val settings: SettingsRepository = AppGraph.settings
    internal val engine: KinshipEngine = AppGraph.engine
    private val backup: BackupManager = AppGraph.backup
    internal val observeOverview: ObserveFamilyOverview = AppGraph.observeOverview
    internal val pairingStore: SpousePairingStore = AppGraph.pairingStore

    /** 本轮双方协商出的配对 pairingId。 */
    @Volatile private var negotiatedPairingId: String? = null

    /**
     * The payload factory below keeps this instance. Assigning a new value to pairing later does
     * not change the instance the factory uses.
     */
    internal var pairing = SpousePairing(db.spouseDao())
    /**
     * The shared secret and retired keys are passed as bound references, so the factory reads them
     * each time it calls them rather than once here.
     */
    private val payloadFactory = TapPayloadFactory(
        localSide = AppGraph.localMergeSide, pairing = pairing,
        canonical = AppGraph.canonical, signer = AppGraph.signer,
        identity = AppGraph.identity,
        sharedSecret = AppGraph.settings.spouseSecret::first,
        retiredKeys = AppGraph.secretStore.retiredKeys::first,
    )
    private val session: TapSession = AppGraph.tapSession

    /**
     * Lazy, so the delegate receives this view model on first use rather than during construction.
     */
    private val card by lazy { TapCardDelegate(this) }

    /**
     * Property initialisers run in declaration order, so this reads the NFC flags above while they
     * are still false. The first UI state therefore always starts with NFC not granted and not on.
     */
    internal val _ui = MutableStateFlow(TapUiState(nfcGranted = nfcChecked, nfcOn = nfcEnabled))
    val ui: StateFlow<TapUiState> = _ui

    private val entryKind: Byte = TapProtocol.ENTRY_KIND_UNSPECIFIED
    private var myDates: List<TapProtocol.DateWire>? = null
    private var myWords: String? = null
    private var myId: String? = null
    private var mySpouseId: String? = null
    internal var latestOverview: FamilyOverview? = null
    /**
     * Atomic, so checking and setting the flag can happen as one step across threads.
     */
    internal val readerBusy = AtomicBoolean(false)
    private val payloadBusy = AtomicBoolean(false)

    /** 本次会话的随机 nonce。 */
    private val sessionNonce: ByteArray = ByteArray(16).also { SecureRandom().nextBytes(it) }

    /** 防二次 commit。 */
    @Volatile internal var committed = false
    @Volatile private var candidatesDecided = false
    /** 确认路径暂存的 payload sha。 */
    @Volatile private var pendingPayloadSha: String? = null
    @Volatile private var pendingCommitPlan: SpouseMerge.MergePlan? = null
    @Volatile private var pendingRemote: SpouseMerge.Snapshot? = null
    @Volatile private var pendingPeerSelf: String? = null
    @Volatile private var pendingPeerSelfId: String? = null
    @Volatile private var pendingLabels: List<TapUiState.FamilyLabel>? = null
    private val approvedIds = HashSet<String>()

    @Volatile internal var ownPayload: ByteArray? = null
    @Volatile internal var stashPayload: ByteArray? = null
    @Volatile private var stashStartAt: Long? = null
    @Volatile private var peerStartAt: Long? = null
    @Volatile private var peerDoneArrived = false
    @Volatile private var peerStatusSeen: Byte = 0
    @Volatile internal var wireCode: Byte = 0
    @Volatile internal var wireStatus: Byte = 0

    private var relLocalSide: FamilyMerge.Side? = null
    internal var relRemoteAnchor: FamilyMerge.RemoteAnchor? = null
    private var relRemotePlan: RestorePlan? = null
    private var relRemoteSelfId: String? = null
    @Volatile internal var relScope: Set<String>? = null
    internal var relKnownMap: Map<String, String>? = null
    internal var relPeerAnchor: Map<String, String>? = null
    /**
     * Linked collections keep insertion order when iterated.
     */
    internal val relManual = LinkedHashMap<String, String>()
    internal val relApproved = LinkedHashSet<String>()
    internal val relTakeRemote = LinkedHashSet<FamilyMerge.ConflictKey>()
}
