package io.github.ixveren.jiarenxia.nfc

import android.nfc.cardemulation.HostApduService
import android.os.Bundle
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject

/** HCE 卡端：AID [TapProtocol.AID] 的每条 APDU 交给 [TapSession] 当前的卡；没有卡时答“未找到”。 */
// Long form: no Hilt Gradle plugin to rewrite the superclass.
@AndroidEntryPoint(HostApduService::class)
class TapApduService : Hilt_TapApduService() {
    @Inject lateinit var session: TapSession

    override fun processCommandApdu(commandApdu: ByteArray, extras: Bundle?): ByteArray =
        session.card?.handle(commandApdu) ?: TapProtocol.SW_NOT_FOUND

    override fun onDeactivated(reason: Int) {
        session.card?.onDeactivated()
    }
}
