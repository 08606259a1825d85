package ru.jalnezo.simedpatientcommon.core.models

/**
 * Обновляет отправку в ЕГИСЗ для пользователя и перезагружает данные,
 * если это текущий или активный пользователь
 */
suspend fun UserDataViewModel.onContractReceived(userId: Int){
    // This runs for every userId. The reloads follow only when it matches the current or active
    // patient.
    this.updateSendToEGISZForUser(userId)

    if(userId == this.currentUser.value?.PatientId){
        this.reloadUserData()
        this.reloadActiveUser()
    }
    else if(userId == this.activeUser.value?.PatientId){
        this.reloadUserData()
        this.reloadActiveUser()
    }
}
