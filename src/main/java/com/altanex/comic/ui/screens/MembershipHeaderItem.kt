/*
 * Builds the top item of a membership list: a Column that always shows the top bar and, only for a
 * pro user, an identity card filled from the session, current tier, credits and an expiry text.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.altanex.comic.data.ServerSession
import com.altanex.comic.model.VirtualSession

internal class MembershipHeaderItem(
  internal val onBack: () -> Unit,
  internal val isPro: Boolean,
  internal val session: VirtualSession,
  internal val current: String,
  internal val credits: Int,
  internal val server: ServerSession,
) : @Composable (LazyItemScope) -> Unit {
  @Composable
  override fun invoke(itemScope: LazyItemScope) {
    Column(Modifier, Arrangement.Top, horizontalAlignment = Alignment.Start) {
      // 顶栏始终展示
      MembershipTopBar(onBack = onBack)
      // 个人信息卡
      if (isPro) {
        // isGuest is passed as false on this branch. The expiry text reads the server profile only
        // when the server is enabled; otherwise membershipExpiryText receives null.
        MembershipIdentityCard(
          name = session.nickname,
          avatar = session.avatar,
          verified = false,
          isPro = isPro,
          tier = current,
          credits = credits.toLong(),
          expiry = membershipExpiryText(profile = if (server.enabled) server.profile else null),
        )
      }
    }
  }
}
