package ru.jalnezo.simedpatientcommon.profile.dms

import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.entities.InsuranceOrganization
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel
import ru.jalnezo.simedpatientcommon.utils.DateUtils

// Button that adds a photo when none is selected and removes the selected one otherwise
@Composable
private fun photoButtonContent(keyboardController: SoftwareKeyboardController?, focusManager: FocusManager, readOnly: MutableState<Boolean>, selectedPhoto: MutableState<ImageBitmap?>, showSelectImageDialog: MutableState<Boolean>) {
    IconButton(
        onClick = {
            onPhotoButtonClick(keyboardController, focusManager, selectedPhoto, showSelectImageDialog)
        },
        enabled = !getReadOnly(readOnly),
        colors = IconButtonDefaults.iconButtonColors(
            contentColor = colorResource(R.color.colorPrimary),
            disabledContentColor = Color.LightGray
        )
    ) {
        Icon(
            painter = painterResource(if (getSelectedPhoto(selectedPhoto) == null) R.drawable.ic_plus else R.drawable.ic_delete),
            contentDescription = null,
            modifier = Modifier.size(24.dp)
        )
    }
}

private fun onPhotoButtonClick(keyboardController: SoftwareKeyboardController?, focusManager: FocusManager, selectedPhoto: MutableState<ImageBitmap?>, showSelectImageDialog: MutableState<Boolean>) {
    if (getSelectedPhoto(selectedPhoto) == null) {
        setShowSelectImageDialog(showSelectImageDialog,true)
    } else {
        setSelectedPhoto(selectedPhoto, null)
    }
    keyboardController?.hide()
    // Passing true clears focus even if the focused field would otherwise keep it.
    focusManager.clearFocus(true)
}

// Validates the form and sends the DMS data, or shows an error toast
private fun onSendClick(keyboardController: SoftwareKeyboardController?, focusManager: FocusManager,
                 context: ComponentActivity, selectedCompany: MutableState<InsuranceOrganization?>,
                 isCompanyInvalid: MutableState<Boolean>, selectedPhoto: MutableState<ImageBitmap?>,
                 number: MutableState<String>, isNumberInvalid: MutableState<Boolean>,
                 startDate: MutableState<String>, isStartDateInvalid: MutableState<Boolean>,
                 endDate: MutableState<String>, isEndDateInvalid: MutableState<Boolean>,
                 currentUser: State<UserDataModel?>, model: DMSViewModel, isDataSent: MutableState<Boolean>
) {
    keyboardController?.hide()
    focusManager.clearFocus(true)

    setIsCompanyInvalid(isCompanyInvalid, getSelectedCompany(selectedCompany) == null)
    // A photo can stand in for the number, so the number only counts as missing when there is
    // neither a photo nor a typed number.
    setIsNumberInvalid(isNumberInvalid, (getSelectedPhoto(selectedPhoto) == null) && (getNumber(number).isBlank()))


    // A blank date is not validated and is sent as null. A filled date is sent in the form
    // returned by validateDate, not as typed.
    var _startDate: String? = null
    if (getStartDate(startDate).isNotBlank()) {
        _startDate = DateUtils.validateDate(getStartDate(startDate), "yyyy-MM-dd", false)
        // A null result from validateDate marks the date invalid.
        setIsStartDateInvalid(isStartDateInvalid, _startDate == null)
    }

    var _endDate: String? = null
    if (getEndDate(endDate).isNotBlank()) {
        _endDate = DateUtils.validateDate(getEndDate(endDate), "yyyy-MM-dd", true)
        setIsEndDateInvalid(isEndDateInvalid, _endDate == null)
    }


    // Reads the flags back after setting them, so the date flags must be set before this check.
    if (!getIsCompanyInvalid(isCompanyInvalid) &&
        !getIsNumberInvalid(isNumberInvalid) &&
        !getIsStartDateInvalid(isStartDateInvalid) &&
        !getIsEndDateInvalid(isEndDateInvalid)
    ) {
        // With no current user, nothing is sent and no toast is shown, so isDataSent stays false.
        getCurrentUser(currentUser)?.let {
            // The company flag was checked above, so the selected company is non-null here.
            model.sendDMS(
                it,
                getSelectedCompany(selectedCompany)!!,
                getNumber(number),
                _startDate,
                _endDate,
                getSelectedPhoto(selectedPhoto)
            )
            // Set only after sendDMS has been called.
            setIsDataSent(isDataSent,true)
        }

    } else {
        // The toast is posted through the activity's UI thread.
        context.runOnUiThread { Toast.makeText(context, "Проверьте корректность введенных данных", Toast.LENGTH_LONG).show() }
    }
}
