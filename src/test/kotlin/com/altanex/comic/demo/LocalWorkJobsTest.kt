/*
 * Jobs 6.7 and 6.5 for the local workspace through MainActivity in the offline demo (developer
 * opt-in, no backend address, signed in through VirtualSession): a library work's management page
 * renames and deletes it; its parameters page copies the spec, saves it as a template and recreates from it;
 * the profile's favourites tile lists the favourite works and opens one; a work selected in the
 * library's management mode is favourited there; the profile's 喜欢 feed lists the liked works.
 */
package com.altanex.comic.demo

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.altanex.backend.Placeholder
import com.altanex.comic.DeveloperAccess
import com.altanex.comic.model.CreationMode
import com.altanex.comic.model.GenerationSpec
import com.altanex.comic.model.LocalWorkspace
import com.altanex.comic.model.VirtualSession
import com.altanex.comic.testing.AppSession
import com.altanex.comic.testing.DeviceMediaStore
import com.altanex.comic.testing.ScreenDriver
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Each test runs in the same fixed 411×891 dp mdpi window, so where tiles land, such as the last
 * one on screen, does not vary between runs.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-mdpi")
class LocalWorkJobsTest {
    private lateinit var screen: ScreenDriver
    /**
     * Getters, so the workspace and the demo session are looked up through get on every read
     * rather than held.
     */
    private val workspace get() = LocalWorkspace.get(AppSession.app)
    private val virtual get() = VirtualSession.get(AppSession.app)

    /**
     * Resets and signs into the demo without launching, so each test can seed the workspace before
     * calling launch().
     */
    @Before
    fun signedInOffline() {
        AppSession.resetDemo()
        AppSession.signInDemo()
    }

    @After
    fun optOut() = DeveloperAccess.configureLaunch(false)

    private fun launch() {
        screen = AppSession.launchAsDeveloper().screen
    }

    /** Opens the management page of work [id] by a long press on its library tile. */
    private fun manage(id: Int) {
        // A tap on a library tile opens its detail page; a long press is what opens 作品管理. Each
        // step asserts, so a failure names the missing tile or page.
        screen.tap("main-tab-library")
        assertTrue(screen.shows("library-asset-$id"))
        screen.longPress("library-asset-$id")
        assertTrue(screen.shows("作品管理"))
    }

    @Test
    fun workManageRenamesAndDeletesTheWork() {
        val id = workspace.addMedia("file:///sdcard/Pictures/harbour.png", video = false, title = "港口黄昏").id
        launch()
        manage(id)
        assertTrue(screen.shows("未发布"))
        // The new title reaches the record only on 保存. waitUntil polls the workspace, and 已保存 then
        // confirms it on screen.
        screen.type("work-manage-title", "港口夜色")
        screen.tap("保存")
        assertTrue(screen.waitUntil { workspace.assets.first { it.id == id }.title == "港口夜色" })
        assertTrue(screen.shows("已保存"))

        // Deleting (at the foot of the page) asks first; confirming removes the work and leaves the page.
        screen.scrollDown()
        assertTrue(screen.shows("删除作品"))
        screen.tap("删除作品")
        assertTrue(screen.waitUntil { "删除" in screen.texts() })
        screen.tap("删除")
        // A deleted work may stay in assets flagged deleted, so none{} accepts either removal or
        // the flag.
        assertTrue(screen.waitUntil { workspace.assets.none { it.id == id && !it.deleted } })
        assertTrue(screen.waitUntil { !screen.hasText("作品管理") })
    }

    @Test
    fun eachWorksManagementPageStartsFromItsOwnTitle() {
        val renamed = workspace.addMedia("file:///sdcard/Pictures/a.png", video = false, title = "港口黄昏").id
        val other = workspace.addMedia("file:///sdcard/Pictures/b.png", video = false, title = "月面列车").id
        launch()
        manage(renamed)
        screen.type("work-manage-title", "竹林夜行")
        screen.tap("保存")
        assertTrue(screen.waitUntil { workspace.assets.first { it.id == renamed }.title == "竹林夜行" })
        screen.back()
        // The other work's page shows its own title, so saving it keeps that title.
        manage(other)
        // Nothing is typed here: if the field still held 竹林夜行 from the previous page, saving would
        // write it over 月面列车. There is no change to wait for, so a fixed wait is used.
        screen.tap("保存")
        screen.waitFor(500)
        assertEquals("月面列车", workspace.assets.first { it.id == other }.title)
    }

    @Test
    fun recreateAndTemplateOpenCreationWithTheirOwnPromptOverATypedDraft() {
        // The gallery picture and read permissions serve the template step at the end of this
        // test.
        val picture = DeviceMediaStore.install().addImage("face.png", Placeholder.png(640, 800, 0xCC8844))
        shadowOf(AppSession.app).grantPermissions(android.Manifest.permission.READ_MEDIA_IMAGES, android.Manifest.permission.READ_MEDIA_VIDEO)
        val spec = GenerationSpec(mode = CreationMode.TEXT_IMAGE, prompt = "雨夜中的机械少女")
        val id = workspace.addMedia("file:///sdcard/Pictures/rain.png", video = false, title = "雨夜").id
        // Marking the work generated, with the spec's prompt and JSON parameters, gives the 生成参数
        // page a spec to show and recreate from.
        workspace.update(id) { it.copy(generated = true, prompt = spec.prompt, parameters = spec.json().toString()) }
        launch()
        screen.openCreationModeSheet()
        screen.tap("creation-entry-TEXT_IMAGE")
        assertTrue(screen.shows("creation-prompt"))
        // A different prompt is typed and creation is left, so the recreate must show the work's
        // own prompt over that draft.
        screen.type("creation-prompt", "竹林深处的青瓦茶馆")
        screen.tap("creation-leave")
        manage(id)
        screen.tap("生成参数")
        assertTrue(screen.shows("使用同款参数再次创作"))
        screen.tap("使用同款参数再次创作")
        assertTrue(screen.shows("雨夜中的机械少女"))

        // Back on the home tab, a template's 做同款 opens creation with the template's own prompt.
        screen.tap("creation-leave")
        screen.back()
        screen.back()
        screen.tap("main-tab-home")
        assertTrue(screen.shows("home-templates"))
        screen.tap("home-templates")
        assertTrue(screen.shows("template-category-萌宠"))
        screen.tap("template-category-萌宠")
        assertTrue(screen.shows("template-use-萌宠变身"))
        screen.tap("template-use-萌宠变身")
        // Using the template first asks for a reference picture, chosen in the gallery, before
        // template-use appears.
        assertTrue(screen.shows("template-upload-import"))
        screen.tap("template-upload-import")
        assertTrue(screen.shows("gallery-media-$picture"))
        screen.tap("gallery-media-$picture")
        screen.tap("gallery-confirm")
        assertTrue(screen.shows("template-use"))
        screen.tap("template-use")
        assertTrue(screen.shows("一只橘猫跃起后变身为披风英雄"))
    }

    @Test
    fun workParametersCopySaveAsTemplateAndRecreate() {
        // Ratio and style are given so each can be traced: style on the page, ratio through the
        // clipboard.
        val spec = GenerationSpec(mode = CreationMode.TEXT_IMAGE, prompt = "雨夜中的机械少女", ratio = "3:4", style = "赛博朋克")
        val id = workspace.addMedia("file:///sdcard/Pictures/rain.png", video = false, title = "雨夜").id
        workspace.update(id) { it.copy(generated = true, prompt = spec.prompt, parameters = spec.json().toString()) }
        launch()
        manage(id)
        screen.tap("生成参数")
        assertTrue(screen.shows("原始提示词"))
        assertTrue(screen.shows("赛博朋克"))

        screen.tap("复制全部参数")
        assertTrue(screen.shows("已复制"))
        val clipboard = AppSession.app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The clipboard holds the whole spec as JSON text, which GenerationSpec.read parses back.
        assertEquals("3:4", GenerationSpec.read(org.json.JSONObject(clipboard.primaryClip!!.getItemAt(0).text.toString())).ratio)

        screen.tap("保存为模板")
        // The save is seen only in VirtualSession settings, with no check on screen.
        assertTrue(screen.waitUntil { virtual.settings.keys.any { it.startsWith("template:") } })

        screen.tap("使用同款参数再次创作")
        assertTrue(screen.shows("creation-prompt"))
        assertTrue(screen.shows("雨夜中的机械少女"))
    }

    @Test
    fun selectedLocalWorkIsFavouritedFromTheLibraryAndTheButtonsFreed() {
        val id = workspace.addMedia("file:///sdcard/Pictures/c.png", video = false, title = "灯塔").id
        launch()
        screen.tap("main-tab-library")
        assertTrue(screen.shows("library-asset-$id"))
        // library-manage enters selection mode, where a tile tap selects the work instead of
        // opening it.
        screen.tap("library-manage")
        screen.tap("library-asset-$id")
        screen.tap("library-favorite-selected")
        assertTrue(screen.shows("收藏成功"))
        assertTrue(workspace.assets.first { it.id == id }.favorite)
        // The tile is tapped again, and library-export-selected, found by its test tag, must end
        // up without the Disabled semantics property.
        screen.tap("library-asset-$id")
        assertTrue(screen.waitUntil { screen.nodes().any { it.config.getOrNull(SemanticsProperties.TestTag) == "library-export-selected" && SemanticsProperties.Disabled !in it.config } })
    }

    @Test
    fun favouritesListsFavouriteWorksAndOpensOne() {
        val liked = workspace.addMedia("file:///sdcard/Pictures/a.png", video = false, title = "收藏的花园").id
        workspace.addMedia("file:///sdcard/Pictures/b.png", video = false, title = "未收藏的街道")
        // Only liked is favourited, so the second work's title must be absent from the favourites
        // list.
        workspace.favorite(setOf(liked), true)
        launch()
        screen.tap("main-tab-profile")
        assertTrue(screen.shows("我的收藏"))
        screen.tap("我的收藏")
        assertTrue(screen.shows("收藏的花园"))
        assertFalse(screen.hasText("未收藏的街道"))
        screen.tap("收藏的花园")
        // Tapping a listed work opens its detail page, tagged by its id.
        assertTrue(screen.shows("work-detail-$liked"))
    }

    @Test
    fun likedFeedShowsTheWorkLikedOnTheHomeFeedWithoutThePublishTile() {
        launch()
        assertTrue(screen.shows("点赞"))
        // The home feed's last tile is demo work 4, 穿越时空的爱恋 by 关关.
        screen.accessibilityClick("点赞")
        // likedWorks holds demo work ids; exactly setOf(4) shows the one like landed on that work
        // and on nothing else.
        assertTrue(screen.waitUntil { workspace.likedWorks == setOf(4) })
        screen.tap("main-tab-profile")
        assertTrue(screen.shows("profile-publish-tile"))
        screen.tap("profile-feed-Liked")
        // profile-publish-tile shows on the profile's default feed, so its disappearance shows the
        // 喜欢 feed is in place.
        assertTrue(screen.waitUntil { !screen.hasTag("profile-publish-tile") })
        assertTrue(screen.hasText("穿越时空的爱恋"))
        // Other demo works stay off the liked feed.
        assertFalse(screen.hasText("二次元的一天") || screen.hasText("初恋这件事"))
    }

    @Test
    fun favouritesMarkTakesAWorkOffTheList() {
        val liked = workspace.addMedia("file:///sdcard/Pictures/a.png", video = false, title = "收藏的花园").id
        workspace.favorite(setOf(liked), true)
        launch()
        screen.tap("main-tab-profile")
        screen.tap("我的收藏")
        assertTrue(screen.shows("收藏的花园"))
        // The new work is the last tile, so its mark is the last one on screen.
        screen.tap("♥")
        // Clearing the mark drops the work from the list and from favourites; single also checks
        // the record is still there, exactly once.
        assertTrue(screen.waitUntil { !screen.hasText("收藏的花园") })
        assertFalse(workspace.assets.single { it.id == liked }.favorite)
    }
}
