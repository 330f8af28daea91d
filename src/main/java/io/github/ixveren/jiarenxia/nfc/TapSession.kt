/*
 * Holds the one card the tap screen has activated, which the APDU service answers with; deactivate
 * clears it.
 */
package io.github.ixveren.jiarenxia.nfc

import javax.inject.Inject
import javax.inject.Singleton

/** 卡端会话：碰一碰页面激活的 [TapProtocol.TapCard]，由 [TapApduService] 把 APDU 交给它。 */
@Singleton
class TapSession @Inject constructor() {
    @Volatile var card: TapProtocol.TapCard? = null
        private set

    fun activate(card: TapProtocol.TapCard) { this.card = card }

    fun deactivate() { card = null }
}
