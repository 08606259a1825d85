package ru.jalnezo.simedpatientcommon.profile.dms

import androidx.activity.ComponentActivity
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.Crossfade
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalMinimumInteractiveComponentSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.ImageBitmapConfig
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.constants.ActionStatus
import ru.jalnezo.simedpatientcommon.core.entities.InsuranceOrganization
import ru.jalnezo.simedpatientcommon.core.repository.InsuranceOrganizationsRepository
import ru.jalnezo.simedpatientcommon.profile.FormRow
import ru.jalnezo.simedpatientcommon.ui.ExtendedDropdownMenu
import ru.jalnezo.simedpatientcommon.ui.FullScreenLoadingIndicator
import ru.jalnezo.simedpatientcommon.ui.Header
import ru.jalnezo.simedpatientcommon.ui.PrimaryButton
import ru.jalnezo.simedpatientcommon.ui.PrimaryTextError
import ru.jalnezo.simedpatientcommon.ui.TextEdit
import ru.jalnezo.simedpatientcommon.ui.TextH1
import ru.jalnezo.simedpatientcommon.ui.TextH3

/**
 * Form for the current insurance policy. Fields are filled from model.currentInsurancePolicy
 * whenever it is non-null, and saving goes through handleSave.
 */
@Composable
fun DMSEdit(
    model: DMSViewModel,
    companiesRepository: InsuranceOrganizationsRepository,
    onBackClick: () -> Unit,
) {
    // Company and the validation flags use plain remember, so they reset after recreation. Number,
    // dates and photo use rememberSaveable and survive it. When a policy exists, all of them are
    // refilled from it anyway.
    var selectedCompany by remember { mutableStateOf<InsuranceOrganization?>(null) }
    var isCompanyInvalid by remember { mutableStateOf(false) }
    var number by rememberSaveable { mutableStateOf("") }
    var isNumberInvalid by remember { mutableStateOf(false) }
    var startDate by rememberSaveable { mutableStateOf("") }
    var isStartDateInvalid by remember { mutableStateOf(false) }
    var endDate by rememberSaveable { mutableStateOf("") }
    var isEndDateInvalid by remember { mutableStateOf(false) }
    var selectedPhoto: String? by rememberSaveable { mutableStateOf(null) }
    var readOnly by remember { mutableStateOf(false) }
    var showSelectImageDialog by remember { mutableStateOf(false) }

    val currentPolicy by model.currentInsurancePolicy.observeAsState()
    val isSendingData by model.isNewActionDataSending.observeAsState(false)
    var isDataSent by remember { mutableStateOf(false) }

    // Copies the observed policy into the form state. With no policy it does nothing, so text the
    // user has already typed is kept. With a policy it overwrites any local edits each time it
    // runs.
    fun setCorrectStateByModelCondition() {
        if (currentPolicy != null) {
            // currentPolicy is a delegated property, so Kotlin cannot smart-cast it after the null
            // check. Each access re-reads the state and needs !!.
            selectedCompany = InsuranceOrganization(currentPolicy!!.insuranceOrganizationName, currentPolicy!!.insuranceOrganizationKPP.toString())
            number = currentPolicy!!.number.toString()
            startDate = currentPolicy!!.startDate.toString()
            endDate = currentPolicy!!.endDate.toString()
            selectedPhoto = currentPolicy?.photoURI
            isDataSent = true
        }
    }

    // Runs once each time the screen enters composition. The model is reset before the fetch is
    // started. The sync right after it only sees whatever value the LiveData already holds. The
    // fetched result arrives later through the LaunchedEffect below.
    DisposableEffect(Unit) {
        model.resetFields()
        model.fetchCurrentPolicy()
        setCorrectStateByModelCondition()
        // Error keys are cleared when the screen leaves, so they do not show up on the next visit.
        onDispose {
            model.clearErrorKeys()
        }
    }
    // Keyed on the policy, so this reruns on every distinct emission, including the first
    // composition. Each run replaces the form contents with the policy's values.
    LaunchedEffect(currentPolicy) {
        setCorrectStateByModelCondition()
    }

    val currentUser = CurrentUser.current
    val showDeleteDMSDialog = remember { mutableStateOf(false) }

    // The dialog also needs a loaded policy. If the policy turns null while the flag is still
    // true, the dialog disappears but the flag stays set.
    if (showDeleteDMSDialog.value) {
        currentPolicy?.let {
            DeleteDocumentWithText(
                documentName = "полис ДМС",
                onDeleteClick = { model.deleteDMS(it) },
                onDismiss = { showDeleteDMSDialog.value = false }
            )
        }
    }

    // The cast throws ClassCastException if the local context is not a ComponentActivity, for
    // example when it is a wrapped context.
    val context = LocalContext.current as ComponentActivity
    val keyboardController = LocalSoftwareKeyboardController.current
    val focusManager = LocalFocusManager.current
    val headerText = "Страховой полис ДМС"

    Page {
        Header {
            TextH1(
                headerText,
                Modifier.weight(0.9f),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Row(modifier = Modifier.padding(top = 7.dp)) {
                // Кнопка удаления полиса. Отображается только при ошибке обработки полиса
                if (currentPolicy?.status == ActionStatus.Error || currentPolicy?.status == ActionStatus.InternalError) {
                    IconButton(onClick = { showDeleteDMSDialog.value = true }) {
                        ElevatedCardWithIcon(
                            icon = Icons.TrashCan,
                            contentDescription = "Кнопка удаления",
                            contentDescriptionDetail = "Удалить документ",
                            iconColor = OnPrimaryGreen,
                            tintIcon = true,
                            backgroundColor = PaleSlate,
                            paddings = PaddingValues(5.dp),
                            customWidthDp = 30
                        )
                    }
                }
            }
        }
        Column(
            modifier = Modifier.padding(top = 10.dp),
            verticalArrangement = Arrangement.spacedBy(7.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            AnimatedVisibility(visible = currentPolicy?.status == ActionStatus.Sent) {
                PrimaryTextMuted("Заявка отправлена на модерацию в медицинский центр.\nНеобходимо дождаться ответа.")
            }
            // Shown when there is any error text, or on InternalError even without text. The
            // rejection prefix is added only for Error. With a null error the text falls back to
            // unknown_error. For example, InternalError with no message shows just the
            // unknown-error string.
            AnimatedVisibility(visible = currentPolicy?.error != null || currentPolicy?.status == ActionStatus.InternalError) {
                PrimaryTextError(
                    text = (if (currentPolicy?.status == ActionStatus.Error) "Запрос на передачу данных полиса ДМС отклонен медицинским центром.\n" else "") +
                            (currentPolicy?.error
                                ?: stringResource(R.string.unknown_error)),
                    modifier = Modifier.fillMaxWidth(),
                    align = TextAlign.Center
                )
            }
            // This must stay the union of the two AnimatedVisibility conditions above. Otherwise
            // the divider appears without a banner, or is missing under one. It is not animated,
            // so it appears and disappears at once.
            if (currentPolicy?.status == ActionStatus.Sent || currentPolicy?.error != null || currentPolicy?.status == ActionStatus.InternalError) {
                HorizontalDivider()
                Spacer(modifier = Modifier.height(7.dp))
            }
        }

        Box {
            Column(
                modifier = Modifier,
                verticalArrangement = Arrangement.spacedBy(7.dp)
            ) {
                Column {
                    TextH3(
                        text = "Страховая компания",
                    )
                    val companies = companiesRepository.companies
                    val error = companiesRepository.error
                    val isLoading = companiesRepository.isLoading
                    // Picking a company clears its error mark. The field is shown invalid again
                    // only after the next save attempt.
                    ExtendedDropdownMenu(companies,
                        error,
                        isLoading,
                        selectedCompany?.name,
                        getLabel = { it.name },
                        { selectedCompany = it; isCompanyInvalid = false },
                        modifier = Modifier
                            .padding(top = 7.dp)
                            .height(32.dp),
                        label = "Выберите страховую компанию",
                        isError = isCompanyInvalid,
                        enabled = !readOnly,
                        placeholder = "Нет доступных страховых компаний",
                        errorMessage = "Не удалось загрузить список компаний",
                        backgroundColor = Color.LightGray,
                        useScrollColumn = true,
                    )
                }

                FormRow {
                    Text("Номер", modifier = Modifier.weight(0.4f))
                    TextEdit(
                        text = number,
                        onTextChanged = {
                            val processedText = it.filter { character -> character.isLetterOrDigit() }
                            number = processedText
                            isNumberInvalid = false
                        },
                        modifier = Modifier.weight(0.6f),
                        isError = isNumberInvalid,
                        enabled = !readOnly,
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
                        trailingIcon = if (!readOnly) {
                            { ClearButton(onClick = { number = "" }) }
                        } else {
                            null
                        },
                    )
                }
                FormRow {
                    Text("Дата начала", modifier = Modifier.weight(0.4f))
                    DateInput(
                        value = startDate,
                        onValueChange = { startDate = it; isStartDateInvalid = false },
                        modifier = Modifier.weight(0.6f),
                        isError = isStartDateInvalid,
                        enabled = !readOnly,
                        imeAction = ImeAction.Next,
                    )
                }
                FormRow {
                    Text("Дата окончания", modifier = Modifier.weight(0.4f))
                    DateInput(
                        value = endDate,
                        onValueChange = { endDate = it; isEndDateInvalid = false },
                        modifier = Modifier.weight(0.6f),
                        isError = isEndDateInvalid,
                        enabled = !readOnly,
                        imeAction = ImeAction.Done,
                    )
                }

                // The photo section exists only while the policy has no status. Its weight(1f)
                // pushes the save button to the bottom of the column.
                AnimatedVisibility(
                    visible = currentPolicy?.status == null,
                    modifier = Modifier.weight(1f),
                ) {
                    Column(
                        modifier = Modifier,
                    ) {
                        HorizontalDivider()
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.SpaceBetween,
                        ) {
                            TextH3(
                                text = "Прикрепить фотографию полиса",
                                modifier = Modifier
                                    .weight(0.9f)
                                    .padding(end = 7.dp)
                            )
                            // Dp.Unspecified switches off the enforced minimum touch target, so
                            // the button is only as large as its 30 dp card instead of being
                            // padded out.
                            CompositionLocalProvider(LocalMinimumInteractiveComponentSize provides Dp.Unspecified) {
                                if (!readOnly) {
                                    IconButton(
                                        onClick = {
                                            keyboardController?.hide()
                                            focusManager.clearFocus()
                                            showSelectImageDialog = true
                                        },
                                        modifier = Modifier.then(
                                            if (selectedPhoto.isNullOrBlank())
                                                Modifier.clip(RoundedCornerShape(DEFAULT_CORNER_SIZE_DP))
                                            else
                                                Modifier
                                        )
                                    ) {
                                        ElevatedCardWithIcon(
                                            icon = Icons.FileExport,
                                            contentDescription = "Кнопка добавления фото",
                                            backgroundColor = PaleSlate,
                                            iconColor = OnPrimaryGreen,
                                            tintIcon = true,
                                            paddings = PaddingValues(5.dp),
                                            customWidthDp = 30,
                                        )
                                    }
                                }
                            }
                        }
                        Row(
                            verticalAlignment = Alignment.Top,
                            horizontalArrangement = Arrangement.SpaceBetween,
                            modifier = Modifier.fillMaxWidth()
                        ) {
                            // Crossfade is keyed on the photo value, so choosing or clearing a
                            // photo animates between previews. A null photo is passed on as an
                            // empty string.
                            Crossfade(selectedPhoto, label = "") { photo ->
                                PhotoBox(
                                    url = photo ?: "",
                                    contentDescription = "Просмотр добавленной фотографии полиса",
                                    placeholder = {
                                        ElevatedCardWithIcon(
                                            icon = Icons.FileImageOutline,
                                            contentDescription = "Кнопка добавления фото",
                                            backgroundColor = Color.Transparent,
                                            iconColor = PaleSlate,
                                            paddings = PaddingValues(7.dp),
                                            customWidthDp = 100,
                                        )
                                    },
                                    fallback = {
                                        ElevatedCardWithIcon(
                                            icon = Icons.FileImageOutline,
                                            contentDescription = "Кнопка добавления фото",
                                            backgroundColor = Color.Transparent,
                                            iconColor = PaleSlate,
                                            paddings = PaddingValues(7.dp),
                                            customWidthDp = 100,
                                        )
                                    },
                                    error = {
                                        ElevatedCardWithIcon(
                                            icon = Icons.FileImageOutline,
                                            contentDescription = "Кнопка добавления фото",
                                            backgroundColor = Color.Transparent,
                                            iconColor = PaleSlate,
                                            paddings = PaddingValues(7.dp),
                                            customWidthDp = 100,
                                        )
                                    },
                                    configure = {
                                        placeholder(BitmapPainter(ImageBitmap(width = 50, height = 50, config = ImageBitmapConfig.Argb8888)))
                                        crossfade(1000)
                                    },
                                    modifier = Modifier
                                        .then(
                                            if (photo.isNullOrBlank())
                                                Modifier.clip(RoundedCornerShape(DEFAULT_CORNER_SIZE_DP))
                                            else
                                                Modifier
                                        )
                                        .fillMaxWidth(0.6f)
                                        .padding(top = 7.dp),
                                    contentScale = ContentScale.FillWidth,
                                )
                            }
                        }
                    }
                }

                // When the photo section is hidden, this spacer takes its weight, so the save
                // button stays at the bottom.
                if (currentPolicy?.status != null) {
                    Spacer(modifier = Modifier.weight(1f))
                }

                // handleSave gets setter lambdas so its validation can write values and invalid
                // flags back into this screen's state. The company list holds only the selected
                // company, or is empty if none is chosen.
                PrimaryButton(
                    text = "Сохранить",
                    onPress = {
                        handleSave(
                            companyName = selectedCompany?.name.orEmpty(),
                            insuranceOrganizationKPP = selectedCompany?.kpp.orEmpty(),
                            number = number,
                            startDateDMS = startDate,
                            endDateDMS = endDate,
                            base64Photo = selectedPhoto,
                            companies = selectedCompany?.let { listOf(it) } ?: listOf(),
                            keyboardController = keyboardController,
                            focusManager = focusManager,
                            context = context,
                            selectedCompanyHandler = {
                                selectedCompany = it
                            },
                            isCompanyInvalid = {
                                isCompanyInvalid = it
                            },
                            numberHandler = {
                                number = it
                            },
                            isNumberInvalid = {
                                isNumberInvalid = it
                            },
                            startDateHandler = {
                                startDate = it
                            },
                            isStartDateInvalid = {
                                isStartDateInvalid = it
                            },
                            endDateHandler = {
                                endDate = it
                            },
                            isEndDateInvalid = {
                                isEndDateInvalid = it
                            },
                            currentUser = currentUser,
                            model = model,
                            isDataSent = { isDataSent = true }
                        )
                    },
                    enabled = !readOnly,
                    modifier = Modifier.fillMaxWidth(),
                    isLoading = isSendingData,
                )
            }

            // The later child of the Box is drawn on top. While the policy is Sent, the indicator
            // covers the whole form.
            if (currentPolicy?.status == ActionStatus.Sent) {
                FullScreenLoadingIndicator()
            }
        }
    }
}
