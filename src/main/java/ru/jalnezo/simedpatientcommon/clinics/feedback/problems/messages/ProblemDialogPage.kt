/*
 * Shows one problem's header (its message, category name and state name), its message thread, and
 * a composer that sends either text or one picked image. All three view models are scoped to the
 * hosting ComponentActivity, so the problems list, categories and active user are shared with
 * other screens of that activity. Once an active user is known, the categories and the problem are
 * loaded; the loaded problem then refreshes the header, and each new message list scrolls to its
 * end. Sending goes through ProblemDialogViewModel.sendMessage, and its isMessageSending and
 * sendError flows drive the delayed progress indicator, the error toast and the clearing of the
 * draft.
 */
package ru.jalnezo.simedpatientcommon.clinics.feedback.problems.messages

import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.delay
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.clinics.feedback.problems.list.ProblemsListViewModel
import ru.jalnezo.simedpatientcommon.clinics.feedback.problems.models.MessageContentType
import ru.jalnezo.simedpatientcommon.core.entities.ShortProblemInfo
import ru.jalnezo.simedpatientcommon.core.helpers.ImageHelper
import ru.jalnezo.simedpatientcommon.core.models.UserDataViewModel
import ru.jalnezo.simedpatientcommon.profile.dms.getBitmapFromUri
import ru.jalnezo.simedpatientcommon.ui.FullScreenLoadingIndicator
import ru.jalnezo.simedpatientcommon.ui.LoadingIndicator
import ru.jalnezo.simedpatientcommon.ui.PlaceholderText
import ru.jalnezo.simedpatientcommon.ui.TextEdit
import ru.jalnezo.simedpatientcommon.ui.TextH1

@Composable
fun ProblemDialogPage(problemId: Long) {
    // The cast fails if the composition is not hosted by a ComponentActivity, so this page can
    // only be placed inside one.
    val parentActivity = (LocalActivity.current) as ComponentActivity
    // Passing the activity as the owner gives every screen of this activity the same instances,
    // instead of fresh models per navigation entry.
    val problemsModel = viewModel<ProblemsListViewModel>(viewModelStoreOwner = parentActivity)
    val model = viewModel<ProblemDialogViewModel>(viewModelStoreOwner = parentActivity)
    val userModel = viewModel<UserDataViewModel>(viewModelStoreOwner = parentActivity)
    // Seeded from the already loaded problems list so the header can appear before loadProblem
    // finishes. The remember key is problemId, so opening a different id searches again. If the id
    // is not in that list, the value is null until the loaded problem arrives.
    var problemInfo by remember(problemId) {
        mutableStateOf(problemsModel.problems.value.find { it.problemId == problemId })
    }
    val user by userModel.activeUser.collectAsState()
    val problemCategories by problemsModel.categories.collectAsState()
    val isProblemCategoriesLoading by problemsModel.isCategoriesLoading.collectAsState()
    val problem by model.problem.collectAsState()
    val isLoading by model.isLoading.collectAsState()
    val problemMessages by model.problemMessages.collectAsState()
    val isMessageSending by model.isMessageSending.collectAsState()
    val sendMessageError by model.sendError.collectAsState()
    // This runs again whenever the active user changes. While the user is null nothing is
    // requested, and the page can stay on the full-screen indicator.
    LaunchedEffect(user) {
        user?.let {
            problemsModel.loadCategories()
            model.loadProblem(it.PatientId, problemId)
        }
    }
    LaunchedEffect(problem) {
        problem?.let {
            // The shared model may still hold a problem from a dialog opened earlier. This id
            // check keeps such a stale problem from replacing this page's header.
            if (it.problemId == problemId) {
                problemInfo = ShortProblemInfo.createFromProblemInfo(it)
            }
        }
    }
    val messagesListState = rememberLazyListState()
    // The key is the list value, so every new list scrolls to its last index; for example, with 5
    // messages it scrolls to index 4. An empty list is skipped because size - 1 would be -1.
    LaunchedEffect(problemMessages) {
        if (problemMessages.isNotEmpty())
            messagesListState.animateScrollToItem(problemMessages.size - 1)
    }
    var newMessageText by remember {
        mutableStateOf("")
    }
    var isMessageSendingTextVisible by remember {
        mutableStateOf(false)
    }
    var selectedImage by remember {
        mutableStateOf<ImageBitmap?>(null)
    }
    // The sending indicator appears only if a send lasts more than 250 ms. A quicker send cancels
    // this effect before the flag is set. Whenever isMessageSending becomes false without a send
    // error, including on first composition, the picked image is cleared, or the draft text if no
    // image is picked.
    LaunchedEffect(isMessageSending) {
        if (isMessageSending) {
            delay(250)
            isMessageSendingTextVisible = true
        } else {
            if (sendMessageError == null) {
                if (selectedImage != null) selectedImage = null else newMessageText = ""
            }
            isMessageSendingTextVisible = false
        }
    }
    // Rebuilt for each user and null while there is none. The same instance is handed to every
    // message row.
    val imageLoader = remember(user) {
        user?.let { ProblemDialogPageImageLoader(model, user = it) }
    }
    // A null uri means the picker was dismissed, and the current selection is kept. A new pick
    // replaces the previous image outright.
    val selectPictureLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.PickVisualMedia(),
        onResult = { uri ->
            uri?.let {
                val bitmap = parentActivity.getBitmapFromUri(uri)
                selectedImage = bitmap
            }
        }
    )
    // The key is the error value itself, so a toast appears once per change to a new non-null
    // error. An equal error reported again does not show another toast.
    LaunchedEffect(sendMessageError) {
        if (sendMessageError != null) {
            val errorText = "Не удалось отправить сообщение"
            Toast.makeText(parentActivity, errorText, Toast.LENGTH_LONG).show()
        }
    }

    val shownProblemInfo = problemInfo
    // Both the header data and the loaded categories are required. Without the categories, the
    // category name would briefly show the fallback text.
    if (shownProblemInfo != null && !isProblemCategoriesLoading) {
        Column(
            modifier = Modifier
                .background(colorResource(R.color.colorDialogBackground))
                .fillMaxSize()
        ) {
            Column(
                modifier = Modifier
                    .background(colorResource(R.color.colorWhite))
                    .padding(start = 15.dp, end = 15.dp, top = 5.dp, bottom = 10.dp)
                    .fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                TextH1(shownProblemInfo.message)
                Row(
                    modifier = Modifier
                        .fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    // An id that is not among the loaded categories, including a null categoryId,
                    // falls back to a fixed placeholder string.
                    val category = problemCategories.find { it.id == shownProblemInfo.categoryId }
                    val categoryName = category?.name ?: "Нет данных"
                    Text(
                        text = categoryName,
                        color = colorResource(R.color.colorTextSecondary)
                    )
                    Text(
                        text = shownProblemInfo.state.stateName,
                        color = colorResource(R.color.colorTextSecondary)
                    )
                }
            }
            val chatElementsSpacing = 10.dp
            // Both the indicator column and the list carry weight(0.9f). Each is the only weighted
            // child of its column, so it takes all the height left by the header and the composer.
            if (isLoading) {
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .weight(0.9f),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    LoadingIndicator(
                        modifier = Modifier
                            .size(40.dp)
                    )
                }
            } else {
                LazyColumn(
                    modifier = Modifier
                        .weight(0.9f),
                    state = messagesListState,
                    contentPadding = PaddingValues(vertical = chatElementsSpacing, horizontal = 15.dp),
                    verticalArrangement = Arrangement.spacedBy(chatElementsSpacing),
                ) {
                    // Rows are keyed by messageId, so a message keeps its row state when new
                    // messages are appended. Duplicate ids in problemMessages would make
                    // LazyColumn throw.
                    items(problemMessages, key = { it.messageId }) {
                        ProblemDialogMessage(
                            message = it,
                            imageLoader = imageLoader,
                            user = user,
                            model = model,
                        )
                    }
                }
            }
            // The max height stops a long multi-line draft from pushing the message list off
            // screen.
            Row(
                modifier = Modifier
                    .background(colorResource(R.color.colorWhite))
                    .padding(horizontal = 5.dp, vertical = 15.dp)
                    .fillMaxWidth()
                    .heightIn(max = 250.dp),
                horizontalArrangement = Arrangement.spacedBy(5.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                val addPictureButtonIconSize = 24.dp
                // While an image is picked, this button shows it as a 24 dp thumbnail in place of
                // the plus icon. Tapping it again opens the picker to replace that image.
                IconButton(
                    onClick = {
                        selectPictureLauncher.launch(
                            PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
                        )
                    },
                    enabled = isLoading == false
                ) {
                    if (selectedImage != null) {
                        Image(
                            bitmap = selectedImage!!,
                            contentDescription = null,
                            modifier = Modifier
                                .size(addPictureButtonIconSize),
                            contentScale = ContentScale.Fit
                        )
                    } else {
                        Icon(
                            painter = painterResource(R.drawable.ic_plus),
                            contentDescription = null,
                            modifier = Modifier
                                .size(addPictureButtonIconSize),
                            tint = colorResource(
                                if (isLoading)
                                    R.color.colorDisabled
                                else
                                    R.color.colorPrimary
                            )
                        )
                    }
                }
                // While an image is picked, the field shows empty text and is disabled, but
                // newMessageText is not cleared. The typed draft comes back once the image is
                // cancelled. The extra click modifier only launches the picker again.
                TextEdit(
                    value = if (selectedImage == null) newMessageText else "",
                    onValueChange = { newMessageText = it },
                    modifier = Modifier
                        .weight(0.9f)
                        .then(
                            if (selectedImage != null)
                                Modifier.clickable {
                                    selectPictureLauncher.launch(
                                        PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
                                    )
                                }
                            else Modifier
                        ),
                    singleLine = false,
                    enabled = (isLoading == false) && (isMessageSending == false) && (selectedImage == null),
                    backgroundColor = Color.Transparent,
                    placeholder = {
                        PlaceholderText(
                            text = if (selectedImage == null) "Введите текст сообщения" else "Прикреплено изображение"
                        )
                    },
                    trailingIcon =
                        if (sendMessageError != null)
                            errorIcon
                        else if (isMessageSendingTextVisible)
                            loadingIndicator
                        else null,
                )
                // Cancelling drops only the image, which makes the text field editable again with
                // its earlier draft.
                if (selectedImage != null) {
                    IconButton(
                        onClick = {
                            selectedImage = null
                        },
                        content = {
                            Text(
                                text = "Отменить",
                                color = colorResource(R.color.colorTextSecondary)
                            )
                        }
                    )
                }
                // Nothing is sent without an active user. A picked image always wins over typed
                // text.
                IconButton(
                    onClick = {
                        user?.let {
                            if (selectedImage != null) {
                                // The bitmap is turned into bytes and then Base64 before it goes
                                // to sendMessage with MessageContentType.Image. The text draft is
                                // left alone, so after a successful send only the image is
                                // cleared.
                                val imageBytes = ImageHelper.BitmapToByteArray(selectedImage!!.asAndroidBitmap())
                                val imageBase64 = ImageHelper.BytesToBase64(imageBytes)
                                model.sendMessage(it.PatientId, imageBase64, MessageContentType.Image)
                            } else {
                                // Text is sent without an explicit content type, so sendMessage's
                                // default for that parameter applies.
                                model.sendMessage(it.PatientId, newMessageText)
                            }
                        }
                    },
                    enabled = (newMessageText.isNotEmpty() || selectedImage != null) && !isMessageSending
                ) {
                    Icon(
                        painter = painterResource(R.drawable.ic_menu_send),
                        contentDescription = null,
                        tint = colorResource(
                            if ((newMessageText.isEmpty() && selectedImage == null))
                                R.color.colorDisabled
                            else
                                R.color.colorPrimary
                        )
                    )
                }
            }
        }
    } else {
        // Shown until header info exists and the categories have loaded, which includes the case
        // of a null user with the problem absent from the shared list.
        FullScreenLoadingIndicator()
    }
}
