package com.altanex.comic.app

import android.app.Activity
import android.content.Intent
import com.altanex.backend.BackendStandIn
import com.altanex.backend.Placeholder
import com.altanex.comic.testing.AppSession
import com.altanex.comic.testing.DeviceMediaStore
import com.altanex.comic.testing.ScreenDriver
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.state.ToggleableState
import com.altanex.comic.data.ServerSession
import com.altanex.comic.ui.screens.currentIdentity
import com.altanex.comic.ui.screens.load
import com.altanex.comic.ui.screens.loadGroups
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Job 5.3: the reference-asset library opened from the create tab, through MainActivity. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AssetLibraryJobTest {
    private lateinit var backend: BackendStandIn

    @After
    fun stop() = backend.stop()

    /** Signs in, opens image-to-video creation on the model that takes library assets, and opens the library. */
    private fun openLibrary(): AppSession.Launched {
        backend = AppSession.startBackend()
        AppSession.acceptConsent()
        AppSession.signIn(backend)
        val launched = AppSession.launch()
        val screen = launched.screen
        assertTrue(screen.shows("account-route-MAIN"))
        screen.tap("main-tab-library")
        screen.waitFor(1500)
        screen.tap("main-tab-create")
        assertTrue(screen.shows("creation-entry-sheet"))
        assertTrue(screen.waitUntil { !screen.hasText("正在确认") })
        screen.waitFor(800)
        screen.tap("creation-entry-IMAGE_VIDEO")
        assertTrue(screen.shows("creation-model"))
        screen.tap("creation-model")
        assertTrue(screen.shows("creation-model-SEEDANCE-seedance-2-0"))
        screen.tap("creation-model-SEEDANCE-seedance-2-0")
        screen.waitFor(500)
        screen.tap("creation-add-reference")
        assertTrue(screen.shows("火山方舟素材库"))
        return launched
    }

    /** Answers the library's file request with [picture], as the system picker would. */
    private fun AppSession.Launched.pick(picture: android.net.Uri) {
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(picture))
        screen.frame()
    }

    @Test
    fun createAGroupUploadAPictureAndPickItAsAReference() {
        val picture = DeviceMediaStore.install().addImage("portrait.png", Placeholder.png(64, 64, 0x3366CC))
        val launched = openLibrary()
        val screen = launched.screen
        // My assets: none yet. Adding one needs a group, a name and a file.
        assertTrue(screen.shows("暂无素材"))
        screen.tap("我的")
        assertTrue(screen.shows("暂无素材"))
        screen.tap("素材入库")
        assertTrue(screen.shows("素材组名称"))
        screen.type("素材组名称", "角色参考")
        screen.tap("创建素材组")
        assertTrue(screen.waitUntil { !screen.hasText("处理中") && screen.hasText("角色参考") })
        screen.type("素材名称", "主角正脸")
        screen.tap("选择图片")
        launched.pick(picture)
        assertTrue(screen.shows("已选择设备文件"))
        screen.tap("添加素材")
        assertTrue(screen.shows("已提交入库，处理完成后可选择"))
        // The uploaded picture is the account's media, and the new asset is listed ready to choose.
        assertTrue(synchronized(backend.store) { backend.store.media.values.any { it.purpose == "ATTACHMENT" } })
        assertTrue(screen.shows("可使用"))
        screen.tap("选择")
        assertTrue(screen.shows("完成 1"))
        screen.tap("完成 1")
        // Back on the create screen the asset is the creation's first picture reference.
        assertTrue(screen.waitUntil { !screen.hasText("火山方舟素材库") })
        assertTrue(screen.shows("图片1"))
        assertFalse(screen.hasText("添加图片"))
        // Removing the tile (once the closed dialog's layer has gone) drops the reference again.
        screen.waitFor(500)
        screen.tap("移除图片1")
        assertTrue(screen.shows("添加图片"))
        assertFalse(screen.hasText("图片1"))
        // Picked again, the asset goes out with the generation request.
        screen.tap("creation-add-reference")
        assertTrue(screen.shows("暂无素材"))
        screen.tap("我的")
        assertTrue(screen.shows("可使用"))
        screen.tap("选择")
        screen.tap("完成 1")
        assertTrue(screen.waitUntil { !screen.hasText("火山方舟素材库") })
        screen.waitFor(500)
        screen.type("creation-prompt", "主角回头微笑")
        screen.tap("creation-generate")
        assertTrue(screen.shows("提交生成"))
        screen.tap("提交生成")
        // The server's quote differs from the estimate: confirm it (the dialog's one checkbox) and submit.
        assertTrue(screen.shows("本次所需算力已与结算报价一致"))
        val box = screen.nodes().last { it.config.getOrNull(SemanticsProperties.ToggleableState) == ToggleableState.Off }
        box.config[SemanticsActions.OnClick].action?.invoke()
        screen.frame()
        screen.tap("提交生成")
        assertTrue(screen.waitUntil { synchronized(backend.store) { backend.store.tasks.isNotEmpty() } })
        val sent = JSONObject(synchronized(backend.store) { backend.store.tasks.values.single().request.toString() })
        val references = sent.getJSONArray("assetReferences")
        assertEquals(1, references.length())
        assertEquals("reference_image", references.getJSONObject(0).getString("role"))
    }

    @Test
    fun identityVerificationMakesAGroupThatCanBeDeleted() {
        val launched = openLibrary()
        val screen = launched.screen
        screen.tap("我的")
        assertTrue(screen.shows("暂无素材"))
        screen.tap("素材入库")
        assertTrue(screen.shows("开始真人认证"))
        screen.tap("开始真人认证")
        // The official page opens in the browser; the result comes from the server afterwards.
        assertTrue(screen.shows("请在官方页面完成本人授权"))
        val page = generateSequence { shadowOf(AppSession.app).nextStartedActivity }.first { it.action == Intent.ACTION_VIEW }
        assertEquals("https", page.data?.scheme)
        screen.tap("完成核验")
        assertTrue(screen.shows("本人授权已通过"))
        assertTrue(screen.waitUntil { "本人素材" in screen.texts() && !screen.hasText("处理中") })
        screen.tap("删除")
        assertTrue(screen.shows("删除素材组"))
        screen.tap("删除素材组")
        assertTrue(screen.waitUntil { "本人素材" !in screen.texts() })
    }

    @Test
    fun groupChoiceFallsBackToAReadyGroupAndRepliesForAnotherAccountAreDropped() = runBlocking {
        backend = AppSession.startBackend()
        AppSession.acceptConsent()
        AppSession.signIn(backend)
        val server = ServerSession.get(AppSession.app)
        val identity = currentIdentity(server)
        fun newGroup(name: String) = runBlocking {
            JSONObject(server.request("/api/client/ark-assets/groups", "POST", JSONObject().put("name", name))).getString("id")
        }
        val first = newGroup("甲")
        val second = newGroup("乙")
        val groups = mutableStateOf(emptyList<JSONObject>())
        val page = mutableIntStateOf(1)
        val total = mutableIntStateOf(0)
        val chosen = mutableStateOf(first)
        loadGroups(server, page, identity, false, groups, total, chosen)
        assertEquals(first, chosen.value)
        // Once the chosen group is gone, the first ready one left is chosen.
        server.request("/api/client/ark-assets/groups/$first", "DELETE")
        loadGroups(server, page, identity, false, groups, total, chosen)
        assertEquals(listOf(second), groups.value.map { it.getString("id") })
        assertEquals(second, chosen.value)
        // A catalog read under another identity throws before any holder is written.
        val rows = mutableStateOf(listOf(JSONObject().put("id", "kept")))
        val failure = runCatching {
            load(false, server, "PRIVATE", "$identity|other", page, mutableStateOf(JSONObject()), mutableStateOf(false), rows, total, mutableStateOf(false))
        }
        assertEquals("登录账号已改变，请重新打开素材库", failure.exceptionOrNull()?.message)
        assertEquals("kept", rows.value.single().getString("id"))
    }
}
