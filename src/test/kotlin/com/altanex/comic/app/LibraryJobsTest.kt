package com.altanex.comic.app

import com.altanex.backend.BackendStandIn
import com.altanex.backend.Media
import com.altanex.backend.Placeholder
import com.altanex.backend.Task
import com.altanex.backend.obj
import com.altanex.comic.testing.AppSession
import com.altanex.comic.testing.DeviceMediaStore
import com.altanex.comic.testing.ScreenDriver
import com.altanex.comic.ui.components.saveAssetToGallery
import android.net.Uri
import android.provider.MediaStore
import kotlinx.coroutines.runBlocking
import java.io.File
import com.altanex.comic.ui.screens.CreationLibraryItem
import com.altanex.comic.ui.screens.formatBytes
import com.altanex.comic.ui.screens.libraryItems
import com.altanex.comic.model.LocalAsset
import com.altanex.comic.model.LocalWorkspace
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Jobs 6.1 to 6.9: the library tab and what it opens, driven through MainActivity. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LibraryJobsTest {
    /**
     * Set only by signedIn, so a test that never signs in leaves it unset.
     */
    private lateinit var backend: BackendStandIn
    private lateinit var profileId: String

    @After
    fun stop() {
        // exportCopiesVideosAndUnmarkedPicturesAsTheyAre and libraryRules never call signedIn, so
        // stop checks the lateinit before stopping the backend; otherwise reading it would throw.
        if (::backend.isInitialized) backend.stop()
    }

    /**
     * Starts the backend, accepts consent and signs in before launching the app. The account id
     * that signIn returns becomes profileId, which every later seed and store query uses.
     */
    private fun signedIn(): ScreenDriver {
        backend = AppSession.startBackend()
        AppSession.acceptConsent()
        profileId = AppSession.signIn(backend).getString("id")
        return AppSession.launch().screen
    }

    /** A finished generation with one approved image result; returns the result's media id. */
    private fun seedResult(prompt: String, deleted: Boolean = false): String = synchronized(backend.store) {
        val s = backend.store
        // The task is owned by profileId, and its state is set to SUCCEEDED below. libraryRules
        // shows that a finished task appears only through its result media, so the library lists
        // the media id rather than a task tile.
        val task = Task(s.id(), profileId, "SEEDREAM", obj("mode" to "TEXT_IMAGE", "prompt" to prompt, "ratio" to "1:1", "count" to 1), false, 1, "1:1", 6, s.now())
        // The media names the task as its last argument, and the task lists the media in results
        // below, so the two point at each other.
        val media = Media(s.id(), profileId, "RESULT", "image/png", Placeholder.png(64, 64, 0x3366CC), 64, 64, s.now(), task.id)
        media.state = "APPROVED"
        // deleted puts the media straight into the trash, with deletedAt stamped by the store
        // clock.
        if (deleted) media.deletedAt = s.now()
        task.state = "SUCCEEDED"
        task.results += media.id
        // Writing the store maps directly makes the work visible to the app without a generation
        // run.
        s.tasks[task.id] = task
        s.media[media.id] = media
        media.id
    }

    /**
     * getValue throws on an unknown id, so a test fails here instead of reading null.
     */
    private fun media(id: String): Media = synchronized(backend.store) { backend.store.media.getValue(id) }

    private fun ScreenDriver.openLibrary() {
        tap("main-tab-library")
        // until polls the screen, and the assert fails the test if the library page never shows.
        assertTrue(until { hasTag("library-page") })
    }

    @Test
    fun libraryShowsTasksAndCloudMediaAndSelectsInManageMode() {
        val screen = signedIn()
        val mediaId = seedResult("海边的灯塔")
        // A second task with no state set and no results. The library shows it as its own tile,
        // with the queued text checked below.
        val queued = synchronized(backend.store) {
            val s = backend.store
            Task(s.id(), profileId, "SEEDREAM", obj("mode" to "TEXT_IMAGE", "prompt" to "排队中"), false, 1, "1:1", 6, s.now()).also { s.tasks[it.id] = it }
        }
        screen.openLibrary()
        assertTrue(screen.until { screen.hasTag("library-cloud-$mediaId") && screen.hasTag("library-task-${queued.id}") })
        assertTrue(screen.hasText("正在排队…"))

        // In manage mode a tile tap selects instead of opening the detail, and the selected count
        // shows it.
        screen.tap("library-manage")
        screen.tap("library-cloud-$mediaId")
        assertTrue(screen.until { screen.hasText("已选 1 项") })
    }

    @Test
    fun cloudMediaDetailFavoritesAndMovesToTrash() {
        val screen = signedIn()
        val mediaId = seedResult("雪山日出")
        screen.openLibrary()
        assertTrue(screen.until { screen.hasTag("library-cloud-$mediaId") })
        screen.tap("library-cloud-$mediaId")
        assertTrue(screen.until { screen.hasTag("cloud-media-detail-page") })
        assertTrue(screen.until { screen.hasText("雪山日出") })

        // The favourite goes through the app to the backend, so the test waits on the store's flag
        // rather than on the screen.
        screen.tap("cloud-media-detail-favorite")
        assertTrue(screen.until { media(mediaId).favorite })
        // A favourite can't be recycled until it is unfavourited.
        screen.tap("cloud-media-detail-recycle")
        assertTrue(screen.until { screen.hasText("该素材已收藏，请先取消收藏。") })
        screen.tap("取消")
        // Waits until the recycle question is gone, then pauses before tapping favourite again.
        assertTrue(screen.until { !screen.hasText("要将此作品移到回收站吗？") })
        screen.waitFor(500)
        screen.tap("cloud-media-detail-favorite")
        assertTrue(screen.until { !media(mediaId).favorite })
        screen.tap("cloud-media-detail-recycle")
        // With the favourite cleared, recycling is allowed. The confirm sets deletedAt on the
        // backend, and the app returns to the library page.
        screen.tap("确认回收")
        assertTrue(screen.until { media(mediaId).deletedAt != null })
        assertTrue(screen.until { screen.hasTag("library-page") })
    }

    @Test
    fun manageModeDeletesSelectedItemsButNeverAFavourite() {
        val screen = signedIn()
        // kept is seeded but never selected, and the last line checks that it is untouched.
        val kept = seedResult("留下的")
        val gone = seedResult("删掉的")
        val favourite = seedResult("收藏着的")
        val cancelled = synchronized(backend.store) {
            // media takes the same store lock again, which works because synchronized is reentrant
            // on the JVM.
            media(favourite).favorite = true
            val s = backend.store
            // A cancelled task stays listed as a task tile, so manage mode can select and delete
            // it.
            Task(s.id(), profileId, "SEEDREAM", obj("mode" to "TEXT_IMAGE", "prompt" to "取消的"), false, 1, "1:1", 6, s.now()).also { it.state = "CANCELLED"; s.tasks[it.id] = it }
        }
        screen.openLibrary()
        assertTrue(screen.until { screen.hasTag("library-cloud-$gone") && screen.hasTag("library-cloud-$favourite") && screen.hasTag("library-task-${cancelled.id}") })
        screen.tap("library-manage")
        screen.tap("library-cloud-$gone")
        screen.tap("library-cloud-$favourite")
        screen.tap("library-task-${cancelled.id}")
        screen.tap("library-delete-selected")
        // Three items are selected: the gone media, the favourite and the cancelled task.
        assertTrue(screen.until { screen.hasText("删除所选的 3 项？") })
        screen.tap("删除")
        // cancelled is the same Task object that the store holds, so its deleted flag shows the
        // backend's change.
        assertTrue(screen.until { media(gone).deletedAt != null && cancelled.deleted })
        assertTrue(screen.until { !screen.hasTag("library-cloud-$gone") && !screen.hasTag("library-task-${cancelled.id}") })
        // The favourite stays, stays selected for a retry, and the reason is shown.
        assertTrue(screen.until { screen.hasText("2 项已处理，1 项未删除。素材已收藏，请先取消收藏后再回收") })
        // Of the 3 selected, 2 were deleted and the favourite was refused, so 3 − 2 leaves 1 still
        // selected.
        assertTrue(screen.hasText("已选 1 项"))
        assertEquals(null, media(favourite).deletedAt)
        assertEquals(null, media(kept).deletedAt)
    }

    @Test
    fun trashRestoresMediaAndShowsStorageUse() {
        val screen = signedIn()
        // Seeded already in the trash, so it only shows up under the trash view.
        val trashed = seedResult("回收的", deleted = true)
        screen.openLibrary()
        screen.tap("library-trash")
        assertTrue(screen.until { screen.hasText("云端回收站") && screen.hasText("云端素材容量") })
        assertTrue(screen.until { screen.hasText("已使用") })
        assertTrue(screen.until { screen.hasTag("restore-$trashed") })
        // The trash row shows deletedAt through AppSession.shownTime. checkNotNull holds because
        // the media was seeded deleted.
        assertTrue(screen.hasText("回收于 ${AppSession.shownTime(checkNotNull(media(trashed).deletedAt))}"))
        screen.tap("restore-$trashed")
        screen.tap("确认恢复")
        // Restoring clears deletedAt on the backend, and the screen then shows the restored
        // message.
        assertTrue(screen.until { media(trashed).deletedAt == null })
        assertTrue(screen.until { screen.hasText("素材已恢复") })
    }

    @Test
    fun publishACloudResultToTheCommunity() {
        val screen = signedIn()
        val mediaId = seedResult("星空下的鲸")
        screen.openLibrary()
        assertTrue(screen.until { screen.hasTag("library-cloud-$mediaId") })
        screen.tap("library-cloud-$mediaId")
        assertTrue(screen.until { screen.hasTag("cloud-media-detail-publish") })
        // Publishing saves the original locally first, then opens the publish form with it.
        screen.tap("cloud-media-detail-publish")
        assertTrue(screen.until { screen.hasTag("publish-screen") && screen.hasText("公开发布") })
        // The AI declaration is ticked before the publish button is pressed. The test then waits
        // for a post by this account that is not deleted.
        screen.tap("publish-ai-declared")
        screen.tap("公开发布")
        assertTrue(screen.until { synchronized(backend.store) { backend.store.posts.values.any { it.authorId == profileId && !it.deleted } } })
        assertTrue(screen.until { screen.hasTag("library-page") })
    }

    @Test
    fun exportToTheGalleryMarksAnUnpaidAccountsImage() {
        // Installed before sign-in and launch; the test later reads the saved file back from its
        // items.
        val store = DeviceMediaStore.install()
        val screen = signedIn()
        val mediaId = seedResult("导出的画")
        screen.openLibrary()
        assertTrue(screen.until { screen.hasTag("library-cloud-$mediaId") })
        screen.tap("library-manage")
        screen.tap("library-cloud-$mediaId")
        screen.tap("library-export-selected")
        assertTrue(screen.until { screen.hasTag("export-success-card") })
        // single fails unless exactly one item was saved for the one selected media.
        val saved = store.items.values.single()
        // Without an active membership the picture is re-encoded with the platform mark.
        assertEquals("image/jpeg", saved.mimeType)
        // Pictures go under Pictures/AltaNex, and once written they are no longer pending.
        assertEquals("Pictures/AltaNex", saved.values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))
        assertEquals(false, saved.pending)
        // The first two bytes are FF D8, the JPEG start-of-image marker, which matches the
        // image/jpeg type.
        assertTrue(saved.bytes.size > 2 && saved.bytes[0] == 0xFF.toByte() && saved.bytes[1] == 0xD8.toByte())
    }

    @Test
    fun savingTheOriginalFromTheDetailKeepsALocalCopyAndExportsIt() {
        val store = DeviceMediaStore.install()
        val screen = signedIn()
        val mediaId = seedResult("保存原图")
        screen.openLibrary()
        assertTrue(screen.until { screen.hasTag("library-cloud-$mediaId") })
        screen.tap("library-cloud-$mediaId")
        assertTrue(screen.until { screen.hasTag("cloud-media-detail-save") })
        screen.tap("cloud-media-detail-save")
        assertTrue(screen.until { screen.hasTag("export-success-card") })
        assertEquals(1, store.items.size)
        // The local copy is tied to this server, account and media id, so a second save reuses it.
        val copies = LocalWorkspace.get(AppSession.app).assets.filter { it.prompt == "保存原图" }
        assertEquals(1, copies.size)
        assertTrue(copies.single().generated)
    }

    @Test
    fun exportCopiesVideosAndUnmarkedPicturesAsTheyAre() = runBlocking {
        // No sign-in here: saveAssetToGallery is called directly on files written to the cache
        // directory.
        val store = DeviceMediaStore.install()
        val app = AppSession.app
        val png = Placeholder.png(8, 8, 0x112233)
        val image = File(app.cacheDir, "plain.png").apply { writeBytes(png) }
        val video = File(app.cacheDir, "clip.mp4").apply { writeBytes(ByteArray(100) { it.toByte() }) }
        // The picture call passes false where the video call passes true, and the picture is then
        // saved byte for byte as the PNG it was.
        saveAssetToGallery(app, LocalAsset(1, Uri.fromFile(image).toString(), "图"), false, null, false, null to null) {}
        saveAssetToGallery(app, LocalAsset(2, Uri.fromFile(video).toString(), "视频", video = true), true, null, false, null to null) {}
        val (picture, movie) = store.items.values.toList()
        assertTrue(picture.bytes.contentEquals(png))
        // A video is never marked, even when the membership rule asks for the watermark.
        assertTrue(movie.bytes.contentEquals(video.readBytes()))
        // Videos go under Movies/AltaNex rather than Pictures.
        assertEquals("Movies/AltaNex", movie.values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))
    }

    @Test
    fun favouritesAddedInManageModeShowInTheFavouritesTab() {
        val screen = signedIn()
        val saved = seedResult("收藏的画")
        val other = seedResult("另一张")
        screen.openLibrary()
        assertTrue(screen.until { screen.hasTag("library-cloud-$saved") })
        screen.tap("library-manage")
        screen.tap("library-cloud-$saved")
        screen.tap("library-favorite-selected")
        assertTrue(screen.until { media(saved).favorite })
        // library-manage is tapped again before the favourites tab is chosen. Only the media
        // favourited in manage mode should be listed there.
        screen.tap("library-manage")
        screen.tap("收藏夹")
        assertTrue(screen.until { screen.hasTag("library-cloud-$saved") && !screen.hasTag("library-cloud-$other") })
    }

    @Test
    fun publishAPictureFromTheInAppGalleryPicker() {
        val store = DeviceMediaStore.install()
        // addImage returns the id used in the gallery-media tag, so each picture can be picked by
        // its tag.
        val pictures = listOf("camera.png", "second.png").map { store.addImage(it, Placeholder.png(320, 400, 0xCC8844)) }
        // The media read permissions are granted up front, before the app is launched.
        shadowOf(AppSession.app).grantPermissions(
            android.Manifest.permission.READ_MEDIA_IMAGES,
            android.Manifest.permission.READ_MEDIA_VIDEO,
            android.Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED,
        )
        // A local work added before launch gives the library a tile whose own publish form is
        // opened first.
        val local = LocalWorkspace.get(AppSession.app).addMedia("file:///sdcard/Pictures/harbour.png", video = false, title = "港口黄昏").id
        val screen = signedIn()
        fun myPosts() = synchronized(backend.store) { backend.store.posts.values.filter { it.authorId == profileId } }
        // A local work's own publish form, seen first, leaves the profile tile's publish a new one.
        screen.openLibrary()
        assertTrue(screen.until { screen.hasTag("library-asset-$local") })
        screen.tap("library-asset-$local")
        screen.tap("发布作品")
        assertTrue(screen.until { screen.hasText("港口黄昏") && screen.hasText("公开发布") })
        // Two back presses leave the work's publish form before the profile tile is used.
        screen.back()
        screen.back()
        // Each publish from the tile, the second in the same run too, opens a fresh form.
        for ((published, picture) in pictures.withIndex()) {
            assertTrue(screen.until { screen.hasTag("main-tab-profile") })
            screen.tap("main-tab-profile")
            assertTrue(screen.until { screen.hasTag("profile-publish-tile") })
            screen.tap("profile-publish-tile")
            assertTrue(screen.until { screen.hasText("选择图片或视频") })
            screen.tap("选择图片或视频")
            assertTrue(screen.until { screen.hasTag("gallery-media-$picture") })
            screen.tap("gallery-media-$picture")
            screen.tap("gallery-confirm")
            // The pick is copied into the app and becomes the work to publish.
            assertTrue(screen.until { !screen.hasTag("gallery-picker") && !screen.hasText("选择图片或视频") })
            screen.tap("公开发布")
            assertTrue(screen.until { myPosts().size == published + 1 })
        }
        // The first post's backend media keeps the picked file's PNG type.
        assertEquals("image/png", media(myPosts().first().mediaId).type)
    }

    @Test
    fun libraryRules() {
        // libraryItems takes plain JSON tasks and media, one local asset, an empty map and the
        // filter label last. No backend or screen is involved.
        val task = JSONObject().put("id", "t1").put("state", "SUCCEEDED")
        val running = JSONObject().put("id", "t2").put("state", "RUNNING").put("mode", "TEXT_VIDEO")
        val image = JSONObject().put("id", "m1").put("mime_type", "image/png")
        val video = JSONObject().put("id", "m2").put("mime_type", "video/mp4").put("favorite", true)
        val local = LocalAsset(7, "file:///x.png", "本机", favorite = false)
        val all = libraryItems(listOf(task, running), listOf(image, video), listOf(local), emptyMap(), "全部")
        // Finished tasks appear as their media, not as tiles.
        assertEquals(setOf("task:t2", "cloud:m1", "cloud:m2", "local:7"), all.map(CreationLibraryItem::key).toSet())
        // With the video filter only m2 (video/mp4) remains. The running TEXT_VIDEO task and the
        // local picture are left out.
        assertEquals(listOf("cloud:m2"), libraryItems(listOf(running), listOf(image, video), listOf(local), emptyMap(), "视频").map { it.key })
        // With the favourites filter only m2, the media marked favorite, remains. The local asset
        // was made with favorite false.
        assertEquals(listOf("cloud:m2"), libraryItems(listOf(running), listOf(image, video), listOf(local), emptyMap(), "收藏夹").map { it.key })
        // formatBytes steps by 1024: 512 stays in bytes, 1536 / 1024 gives 1.5 KB, and 2 × 1024³
        // gives 2.0 GB, always with one decimal above bytes.
        assertEquals("512 B", formatBytes(512))
        assertEquals("1.5 KB", formatBytes(1536))
        assertEquals("2.0 GB", formatBytes(2L * 1024 * 1024 * 1024))
    }
}
