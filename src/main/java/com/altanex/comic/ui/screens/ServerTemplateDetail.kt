/*
 * Shows one server catalog template, works out whether it can be generated and at what quality and
 * cost, and builds the spec that is handed on. Most state is keyed by the owner string (server,
 * account id, cache epoch), so a change of account or server resets it. Async image loads check
 * the owner again before they write. A reference template runs from the upload guide to the
 * gallery to uploadReferenceImage, then finish() checks everything and either calls onUse or
 * stores the spec text for TemplateSubmitHint.
 */
package com.altanex.comic.ui.screens

import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.altanex.comic.data.ServerSession
import com.altanex.comic.media.GalleryPickerConfig
import com.altanex.comic.media.GallerySelection
import com.altanex.comic.model.CreationMode
import com.altanex.comic.model.GenerationPricePolicy
import com.altanex.comic.model.GenerationSpec
import com.altanex.comic.model.ImageModelCapability
import com.altanex.comic.model.LocalAsset
import com.altanex.comic.model.LocalWorkspace
import com.altanex.comic.model.VideoModelCapability
import com.altanex.comic.model.hasVideoMembership
import com.altanex.comic.model.preferredVideoQuality
import com.altanex.comic.ui.components.DetailTopBar
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID
import kotlin.coroutines.cancellation.CancellationException

@Composable
internal fun ServerTemplateDetail(entries: List<JSONObject>,initialId:String,onBack:()->Unit,onUse:(JSONObject)->Unit,initialReference:String="",onSubmitted:((String)->Unit)?=null){
    val ctx=LocalContext.current
    val session=ServerSession.get(ctx)
    val scope=rememberCoroutineScope()
    val loader=LocalTemplateReferenceLoader.current
    val owner=currentOwner(session)
    // Keyed on initialId as well, so opening the screen with a different initial template starts
    // from that template.
    var selected by rememberSaveable(owner,initialId){mutableStateOf(initialId)}
    // Upload mode starts on only when a reference image was passed in.
    var uploadMode by rememberSaveable(owner){mutableStateOf(initialReference.isNotBlank())}
    var showGuide by rememberSaveable(owner){mutableStateOf(false)}
    var showGallery by rememberSaveable(owner){mutableStateOf(false)}
    var reference by rememberSaveable(owner){mutableStateOf(initialReference)}
    // The bitmap is kept with remember, not saved, so it is lost when the activity is recreated;
    // the effect below reloads it from the saved reference URI.
    var preview:Bitmap? by remember(owner){mutableStateOf<Bitmap?>(null)}
    var checking by remember(owner){mutableStateOf(false)}
    var error by remember(owner){mutableStateOf("")}
    // The State object itself is kept so TemplateSubmitHint can read and clear the pending spec.
    val submittingSpecState=rememberSaveable(owner){mutableStateOf("")}
    var submittingSpec by submittingSpecState
    val entry=entries.firstOrNull{it.optString("id")==selected}
    val spec=entry?.let{catalogSpec(it)}
    val modeName=spec?.optString("mode").orEmpty()
    val mode=CreationMode.entries.firstOrNull{it.name==modeName}
    val generationAvailability=rememberCreationEntryAvailability(false)
    // Templates in these modes need an uploaded reference image before they can be submitted.
    val referenceMode=modeName in setOf("IMAGE_VIDEO","IMAGE_IMAGE","STYLE_REDRAW")
    // A model matches only if its provider and id equal the spec's and it supports the mode; an
    // unknown model gives null, which leaves no qualities and so makes the template unavailable.
    val videoModel=VideoModelCapability.read(session.capabilities).firstOrNull{it.provider==spec?.optString("provider")&&it.id==spec?.optString("model")&&mode in it.modes}
    val imageModel=ImageModelCapability.read(session.capabilities).firstOrNull{it.provider==spec?.optString("provider")&&it.id==spec?.optString("model")&&mode in it.modes}
    val availability=mode?.let{generationAvailability.status(it)}?:CreationAvailability.UNAVAILABLE
    val qualities=if(mode?.isVideo()==true){
        templateVideoQualities(spec,videoModel,hasVideoMembership(session.profile?.optString("tier")))
    }else{
        imageModel?.qualities.orEmpty()
    }
    val qualitiesAvailable=qualities.isNotEmpty()
    // The checks run in order. FRAME_VIDEO is always blocked, then any non-AVAILABLE base status
    // such as UNKNOWN is kept, then an empty quality list blocks. For example, a base status of
    // AVAILABLE with no qualities gives UNAVAILABLE.
    val effectiveAvailability=when{mode==CreationMode.FRAME_VIDEO->CreationAvailability.UNAVAILABLE;availability!=CreationAvailability.AVAILABLE->availability;!qualitiesAvailable->CreationAvailability.UNAVAILABLE;else->CreationAvailability.AVAILABLE}
    val available=effectiveAvailability==CreationAvailability.AVAILABLE
    // Keyed on selected, so switching templates resets the choice to that template's catalog
    // quality.
    var quality by rememberSaveable(owner,selected){mutableStateOf(spec?.optString("quality").orEmpty())}
    // For images the chosen quality is kept only if it is still offered. For example, "hd" against
    // ["sd","4k"] falls back to "sd", and an empty list gives "".
    val effectiveQuality=when(mode?.isVideo()==true){
        true->preferredVideoQuality(quality,qualities)
        else->quality.takeIf{it in qualities}?:qualities.firstOrNull().orEmpty()
    }
    // The price is built from the catalog spec's duration, audio and count, using the effective
    // quality rather than the stored one. toInt drops any fraction, and the result is null when no
    // template spec exists.
    val cost=spec?.let{templateSpec->
        val spec=GenerationSpec.read(templateSpec)
        if(spec.mode.isVideo()){
            GenerationPricePolicy.video(videoModel?.baseCreditsPerSecond,spec.duration,effectiveQuality,spec.audio,false,spec.count,videoModel?.quality720Multiplier)
        }else{
            GenerationPricePolicy.image(imageModel?.baseCreditsPerImage,effectiveQuality,spec.count)
        }
    }?.toInt()
    // Closes the guide and the gallery if the template stops being available while they are open.
    LaunchedEffect(available){if(!available){showGuide=false;showGallery=false}}
    // Reloads the preview after recreation, when the reference URI survived but the bitmap did
    // not. It is skipped when no reference is set or a preview already exists.
    LaunchedEffect(owner,reference){val source=reference
        if(source.isBlank()||preview!=null)return@LaunchedEffect
        checking=true
        try{val bitmap=loader.load(ctx,Uri.parse(source))
            // Discard the bitmap if the account or server changed while loading.
            if(owner==currentOwner(session)){
                preview=bitmap
            }else{
                // The bitmap is recycled because it will never be shown.
                bitmap.recycle()
            }
        }catch(e:CancellationException){
            // Cancellation is rethrown so that leaving the composition is not reported as a read
            // failure.
            throw e
        }catch(e:Exception){
            // Clearing the reference stops this effect from retrying a URI that can no longer be
            // read.
            reference=""
            error="图片读取权限已失效，请重新选择"
        }finally{checking=false}
    }
    // Switching to a template without a reference mode also leaves upload mode.
    LaunchedEffect(selected){if(!referenceMode)uploadMode=false}
    // Back closes the innermost layer first: the gallery, then the guide, and only then the
    // screen.
    BackHandler{
        when{
        showGallery->showGallery=false
        showGuide->showGuide=false
        else->onBack()
    }}
    // A missing entry shows a placeholder and returns early, so nothing below runs without an
    // entry.
    if(entry==null){Column(Modifier.padding(12.dp)){DetailTopBar("模版暂不可用",onBack);Text("此模版已下架或不可见，请选择其他模版");TextButton(onClick=onBack){Text("返回")}};return}
    fun finish(){
        // Calls are ignored while an image is loading or a submission is pending, which blocks
        // double submission.
        if(checking||spec==null||submittingSpec.isNotBlank())return
        if(!available)return
        // The session must still match the owner the state was built for, or the spec could go to
        // another account.
        if(!session.loggedIn||owner!=currentOwner(session)){
            error="登录状态已变化，请返回后重试"
            return
        }
        // A missing reference opens the upload guide instead of submitting.
        if(referenceMode&&(reference.isBlank()||preview==null)){
            showGuide=true
            return
        }
        // The spec is copied through its text form, so the catalog JSON is never changed.
        val submittedSpec=JSONObject(spec.toString())
            .put("references",if(referenceMode)JSONArray().put(reference) else JSONArray())
        if(effectiveQuality.isNotBlank())submittedSpec.put("quality",effectiveQuality)
        // A blank quality, or one the model no longer offers, stops here with an error.
        if(effectiveQuality !in qualities){
            error="此模版的生成模型或画质已不可用，请选择其他模版"
            return
        }
        // A video ratio the model does not list is replaced by the model's first supported ratio.
        if(mode!=null&&mode.isVideo()&&videoModel!=null){
            val ratios=videoModel.ratiosFor(mode)
            if(submittedSpec.optString("ratio")!in ratios){
                submittedSpec.put("ratio",ratios.first())
            }
        }
        // An unknown price is sent as 0.
        submittedSpec.put("cost",cost?:0)
        // With onSubmitted set, the spec text is stored and the hint composable takes over the
        // submission; otherwise onUse gets the spec directly.
        if(onSubmitted!=null){
            // A fresh attempt id per submission gives its dialog its own state (TemplateSubmitHint).
            submittingSpec=submittedSpec.put("attempt",UUID.randomUUID().toString()).toString()
        }else{
            onUse(submittedSpec)
        }
    }
    val title=entry.optString("title")
    Box(Modifier.fillMaxSize().testTag("server-template-detail")){
        Box(Modifier.fillMaxSize().templateGuideBlur(showGuide).blur(if(showGallery)10.dp else 0.dp)){
            // Picking another template clears the reference, preview, guide and error. The video
            // preview is shown only when the preview id has UUID shape, and create, quality and
            // generate actions are ignored while a submission is pending.
            TemplateDetailPresentation(
                title=title,
                titles=entries.map{it.optString("title")},
                index=entries.indexOfFirst{it.optString("id")==selected},
                showPreview=uploadMode,
                selectedBitmap=if(uploadMode)preview else null,
                quality=effectiveQuality.ifBlank{"待选择"},
                qualities=qualities,
                onBack=onBack,
                onSelect={val id=entries[it].getString("id");if(id!=selected){selected=id;reference="";preview=null;showGuide=false;error=""}},
                onCreate={if(available&&submittingSpec.isBlank())showGuide=true},
                onQuality={if(submittingSpec.isBlank())quality=it},
                onUse={finish()},
                onGenerate={if(available){if(referenceMode){uploadMode=true;showGuide=true}else finish()}},
                cost=cost,
                notice=when(effectiveAvailability){
                    CreationAvailability.AVAILABLE->null
                    // When the base status is AVAILABLE, the template can only be blocked by
                    // having no qualities, so the message blames the model.
                    CreationAvailability.UNAVAILABLE->when{
                        mode==CreationMode.FRAME_VIDEO->"此模版需要首尾两张参考图，请前往首尾帧创作"
                        availability==CreationAvailability.AVAILABLE->"此模版的生成模型暂不可用，请选择其他模版"
                        else->creationUnavailableMessage(mode)
                    }
                    // UNKNOWN means the check is still running, unless it has failed, in which
                    // case the user is asked to retry.
                    CreationAvailability.UNKNOWN->if(generationAvailability.failed)"生成能力暂未确认，请重试" else "正在确认生成能力"
                },
                noticeActionText=when(effectiveAvailability){
                    // Only a failed check offers a retry action; every other status shows a label
                    // with no action.
                    CreationAvailability.UNKNOWN->if(generationAvailability.failed)"重新确认"else"正在确认"
                    else->"暂未开放"
                },
                onNoticeAction=if(effectiveAvailability==CreationAvailability.UNKNOWN && generationAvailability.failed)generationAvailability.retry else null,
                descriptionText=catalogConfig(entry).optString("description"),
                coverCaption=catalogConfig(entry).optString("coverCaption"),
                submissionHint=if(submittingSpec.isNotBlank()&&onSubmitted!=null)({TemplateSubmitHint(submittingSpecState,onSubmitted)})else null,
                videoPreview=catalogConfig(entry).optString("previewVideoId").takeIf{it.matches(Regex("[a-fA-F0-9]{8}(?:-[a-fA-F0-9]{4}){3}-[a-fA-F0-9]{12}"))}?.let{videoId->@Composable{modifier:Modifier->TemplateVideoPreview(videoId,modifier)}},
                cover={index,modifier->CatalogCover(entries[index],modifier)}
            )
        }
        // The overlay's first action only clears the error; the second also reopens the guide when
        // the template is available.
        if(checking||error.isNotBlank())TemplateCheckOverlay(checking,error,{error=""},{error="";if(available)showGuide=true})
    }
    // Upload swaps the guide for the gallery.
    if(showGuide&&available)TemplateUploadGuide(onClose={showGuide=false},onImport={showGuide=false;if(available)showGallery=true})
    if(showGallery&&available){
        val config=GalleryPickerConfig()
        // Only non-video history assets are offered as references.
        val galleryAssets=LocalWorkspace.get(ctx).historyAssets.filterNot(LocalAsset::video)
        val galleryItems=galleryAssets.map(LocalAsset::toGalleryMedia)
        GalleryPickerScreen(
            config=config,
            onClose={showGallery=false},
            onPicked={selections->
                showGallery=false
                selections.firstOrNull()?.let{selection->
                    val selectedTemplate=selected
                    // Setting checking before the launch blocks finish() until the upload ends.
                    checking=true
                    error=""
                    // The coroutine writes results back through setter lambdas, and selected is
                    // read through a lambda so the current value is compared after loading.
                    scope.launch{
                        uploadReferenceImage(
                            loader=loader,
                            ctx=ctx,
                            selection=selection,
                            selectedTemplate=selectedTemplate,
                            owner=owner,
                            selected={selected},
                            session=session,
                            reference={reference=it},
                            preview={preview=it},
                            uploadMode={uploadMode=it},
                            error={error=it},
                            checking={checking=it}
                        )
                    }
                }
            },
            history=galleryItems
        )
    }
}

/**
 * Loads the chosen image and shows it only if the owner and template are unchanged. nextBitmap
 * holds the bitmap until preview receives it, so finally recycles it only when it was never handed
 * over. Every failure, including a stale result, shows one generic error, and checking is always
 * reset.
 */
private suspend fun uploadReferenceImage(
    loader:TemplateReferenceLoader,
    ctx:android.content.Context,
    selection:GallerySelection,
    selectedTemplate:String,
    owner:String,
    selected:()->String,
    session:ServerSession,
    reference:(String)->Unit,
    preview:(Bitmap?)->Unit,
    uploadMode:(Boolean)->Unit,
    error:(String)->Unit,
    checking:(Boolean)->Unit
){
    var nextBitmap:Bitmap?=null
    try{
        val loaded=loader.load(ctx,selection.uri)
        nextBitmap=loaded
        // check throws IllegalStateException when the account or template changed during loading;
        // the catch below reports it as an upload failure and finally recycles the bitmap.
        check(owner==currentOwner(session)&&selectedTemplate==selected())
        reference(selection.uri.toString())
        val displayed=nextBitmap
        // Clearing the local reference before handing the bitmap on keeps finally from recycling a
        // bitmap that is now on screen.
        nextBitmap=null
        preview(displayed)
        uploadMode(true)
    }catch(e:CancellationException){
        throw e
    }catch(e:Exception){
        error("上传失败，请重新选择或检查通知权限设置")
    }finally{nextBitmap?.recycle();checking(false)}
}

// Identifies the server, account and cache generation that the screen state belongs to.
internal fun currentOwner(session:ServerSession)="${session.baseUrl}|${session.profile?.optString("id").orEmpty()}|${session.readCacheEpoch}"
