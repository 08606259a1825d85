/*
 * Shows the waiting screen after an authorization request is sent to a clinic, using the clinic
 * record from ClinicRepository and the auth and error flows of ClinicAuthViewModel. A spinner
 * stays up until the request counts as finished or an error is to be shown. Then it gives way to a
 * result block with the operator message, any error text, and restart and remove buttons when
 * authorization did not succeed. dialogMode decides whether errors alone open that block and which
 * label the second button carries.
 */
package ru.jalnezo.simedpatientcommon.clinics.authentication

import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivity
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.repository.ClinicRepository
import ru.jalnezo.simedpatientcommon.ui.AppLogo
import ru.jalnezo.simedpatientcommon.ui.LinkifyText
import ru.jalnezo.simedpatientcommon.ui.LoadingIndicator
import ru.jalnezo.simedpatientcommon.ui.PrimaryButton

@Composable
fun ClinicWaitingAuthInfo(
    clinicId: Int,
    patientId: Int,
    modifier: Modifier = Modifier,
    onAuthRestart: () -> Unit,
    onUserRemove: () -> Unit,
    dialogMode: Boolean = true
) {
    // The cast requires the host to be a ComponentActivity, so the activity-scoped viewModel call
    // returns one ClinicAuthViewModel for every composable in that activity.
    val context = LocalActivity.current as ComponentActivity
    val authViewModel = viewModel<ClinicAuthViewModel>(viewModelStoreOwner = context)

    // remember has no key, so the clinic is read once while this stays in composition, and a later
    // clinicId change is not picked up; a null clinic leaves the name blank.
    val clinic = remember { ClinicRepository.getInstance(context).getClinic(clinicId) }
    val auth = authViewModel.auth.collectAsState().value
    val authError = authViewModel.error.collectAsState().value
    // Either flag counts as finished: auth null gives false, and auth with isFinished false but
    // message "X" gives true.
    val finished = auth?.isFinished == true || !auth?.message.isNullOrEmpty()
    // In dialog mode an error never opens the result block by itself; otherwise any non-null error
    // does, even while auth is still null.
    val show_error = !dialogMode && authError != null

    Column(
        modifier = modifier
            .padding(horizontal = 15.dp, vertical = 20.dp),
        verticalArrangement = Arrangement.spacedBy(dimensionResource(R.dimen.default_padding)),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        AppLogo()

        Text(
            modifier = Modifier.padding(top = 12.dp),
            text = "Запрос на авторизацию отправлен в медицинский центр ${clinic?.name ?: ""}.",
            textAlign = TextAlign.Center,
        )

        // Its condition is the negation of the one on the result block, so the spinner and the
        // result block never show at the same time.
        AnimatedVisibility(visible = !finished && !show_error) {
            LoadingIndicator(Modifier.size(30.dp))
        }

        Text(
            text = "Работа в приложении будет возможна только после проверки Ваших данных операторами медицинского учреждения. \n Обработка запроса может занять несколько минут. \n Уточнить состояние Вашей заявки можно по телефону:",
            textAlign = TextAlign.Center
        )

        // The phones from the resource string are used when the clinic is missing or its phone
        // text is empty.
        LinkifyText(clinic?.phones.orEmpty().ifEmpty { stringResource(R.string.clinic_phones) })

        AnimatedVisibility(visible = finished || show_error) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 12.dp),
                verticalArrangement = Arrangement.spacedBy(dimensionResource(R.dimen.default_padding)),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Inside the result block this branch is reached only when finished came from a
                // non-empty message, so the message is shown as an interim reply with a note that
                // an operator will call.
                if(auth?.isFinished != true && !show_error){
                    if(!auth?.message.isNullOrEmpty()) {
                        Text(
                            text = auth!!.message,
                            fontWeight = FontWeight.Bold,
                            textAlign = TextAlign.Center
                        )
                        if (auth.message.isNotEmpty()) {
                            Text(
                                text = "Для завершения авторизации оператор медицинского центра свяжется с Вами в ближайшее время для уточнения всей необходимой информации",
                                textAlign = TextAlign.Center
                            )
                        }
                    }
                }
                else {
                    // The newline puts the operator message under the completion line, and nothing
                    // is appended when the message is empty.
                    val message = if (!auth?.message.isNullOrEmpty()) "\n" + auth?.message else ""
                    Text(
                        text = "Процесс авторизации завершен." + message,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center
                    )
                    // This runs in dialog mode too, so an error appears here whenever auth has
                    // finished and an error is set.
                    if (authError != null) {
                        Text(
                            text = "Ошибка: $authError. Попробуйте повторить позднее.",
                            color = colorResource(R.color.colorWarning),
                            textAlign = TextAlign.Center
                        )
                    }
                    // Example: dialogMode true, auth finished with isSuccess false, and no error
                    // gives both buttons, the second labelled for removing the patient.
                    if((auth != null && !auth.isSuccess) || show_error) {
                        PrimaryButton(
                            text = "Начать регистрацию заново",
                            modifier = Modifier.fillMaxWidth(),
                            onClick = onAuthRestart
                        )
                        // Only the label depends on dialogMode; both modes call onUserRemove.
                        PrimaryButton(
                            text = if (dialogMode) "Удалить пациента" else "Ввести другой номер телефона",
                            modifier = Modifier.fillMaxWidth(),
                            onClick = onUserRemove
                        )
                    }
                }
            }
        }
    }
}
