package ru.jalnezo.simedpatientcommon.notifications.ui

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.util.Log
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.core.content.ContextCompat
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import ru.jalnezo.simedpatientcommon.StaticMethods
import ru.jalnezo.simedpatientcommon.core.api.requests.DeleteMessagesRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.GetMessageRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.MarkMessagesAsReadedRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.OnGoToRecordFromMessageRequest
import ru.jalnezo.simedpatientcommon.core.entities.NotificationApp
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel
import ru.jalnezo.simedpatientcommon.core.models.BaseViewModel
import ru.jalnezo.simedpatientcommon.core.repository.NotificationsRepository

// ViewModel для управления состоянием экрана уведомлений
class NotificationsViewModel(
    application: Application
) : BaseViewModel(application) {
    private val TAG = "NotificationsViewModel"

    // StateFlow для отзывчивого управления состоянием
    private val _isLoading = MutableStateFlow(true)
    private val _error = MutableStateFlow<String?>(null)
    private val _notifications = MutableStateFlow<List<NotificationApp>>(emptyList())

    // Добавляем репозиторий
    private val _repository = NotificationsRepository(application)

    // Добавляем StateFlow для количества непрочитанных уведомлений
    private val _unreadCount = MutableStateFlow(
        try {
            // This runs synchronously while the ViewModel is being built. Any database failure
            // falls back to 0 unread.
            db.getUnreadNotificationsCount()
        } catch (e: Exception) {
            0
        }
    )

    // Слушатель для обновления всех уведомлений (перезагрузки)
    private val updatesReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // При получении сигнала перезагружаем уведомления из БД
            reloadNotifications()
        }
    }

    val notifications: StateFlow<List<NotificationApp>> = _notifications.asStateFlow()
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()
    val error: StateFlow<String?> = _error.asStateFlow()

    // Публичный StateFlow для доступа к количеству непрочитанных уведомлений
    val unreadCount: StateFlow<Int> = _unreadCount.asStateFlow()

    init {
        // Подписываемся на сигнал о новых уведомлениях
        val context = getApplication<Application>()
        // RECEIVER_NOT_EXPORTED lets only broadcasts from inside this app reach the receiver. The
        // action string must match the one used by the sender.
        ContextCompat.registerReceiver(
            context,
            updatesReceiver,
            IntentFilter("NOTIFICATION_RECEIVED"),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
        // Первая загрузка (isLoading уже true): локальные уведомления, затем сервер
        loadAllNotifications()
    }

    override fun onCleared() {
        // Отписываемся от сигнала о новых уведомлениях
        getApplication<Application>().unregisterReceiver(updatesReceiver)
        super.onCleared()
    }

    private fun fetchNotifications(updateOnly: Boolean) {
        _isLoading.value = true
        scope.launch {
            try {
                // Быстро загрузим локальные для UI, если это не только обновление
                if(!updateOnly) {
                    // On a full load, cached rows are shown straight away, before the server
                    // answers.
                    _notifications.value = db.ReadAllNotifications()
                        .sortedByDescending { it.datetimeStartMillis }
                }
                val changed = _repository.fetchAll(updateOnly)
                // If nothing changed, the list and the unread count are left as they are.
                if(changed) {
                    _notifications.value = db.ReadAllNotifications()
                        .sortedByDescending { it.datetimeStartMillis }
                    _unreadCount.value = db.getUnreadNotificationsCount()
                }
                _error.value = null
            } catch (e: Exception) {
                // The message can be null, and then the exception's text is shown.
                _error.value = e.message ?: e.toString()
            } finally {
                _isLoading.value = false
            }
        }
    }

    fun loadAllNotifications() {
        // Полная загрузка: сначала локальные уведомления, затем сервер
        fetchNotifications(false)
    }

    fun updateAllNotifications() {
        // isLoading starts as true, so calls made before the first load has finished are dropped
        // rather than queued.
        if(_isLoading.value)
            return
        // Только обновление с сервера
        fetchNotifications(true)
    }

    fun reloadNotifications() {
        // Setting isLoading here also blocks updateAllNotifications and updateNotifications until
        // the reload ends.
        _isLoading.value = true
        // Загрузим локальные для UI
        scope.launch {
            reloadFromDB()
            _isLoading.value = false
        }
    }

    fun updateNotifications(user: UserDataModel) {
        if(_isLoading.value)
            return
        _isLoading.value = true
        // Запросим уведомления пользователя на сервере
        scope.launch {
            try {
                // The database is re-read only when the server returned at least one message.
                val fetched = _repository.fetchForUser(user, true) // если что-то получено, перезагрузим записи из БД
                if(fetched.isNotEmpty())
                    reloadFromDB()
                _error.value = null
            } catch (e: Exception) {
                _error.value = e.message ?: e.toString()
            }
            finally {
                _isLoading.value = false
            }
        }
    }

    fun readRemoteNotification(remoteId: Int, barcode: String) {
        scope.launch {
            try {
                // Перечитаем уведомления для пользователя
                _repository.fetchForUser(barcode, true)
                // Теперь нужно отметить уведомление как прочитанное
                db.setNotificationIsShownByRemoteId(remoteId, true)
                // reloadNotifications starts its own coroutine, so the server call below does not
                // wait for the reload to finish.
                reloadNotifications()
                // Теперь отметим на сервере
                val request = MarkMessagesAsReadedRequest(
                    medorgId = medorgId,
                    barcode = barcode,
                    phone = db.getMainUser().Phone!!,
                    messageId = listOf(remoteId)
                )
                service.markNotificationAsRead(request)
            } catch (e: Exception) {
                Log.e(TAG, "Failed to mark messages as read: $e")
            }
        }
    }

    fun readLocalNotification(id: Int, barcode: String?) {
        // Отметим локальные данные и потом на сервер
        scope.launch {
            try {
                val n = db.ReadNotification(id) // Получим уведомление, чтобы узнать его ID на сервере
                db.EditNotificationIsShown(id, true)
                reloadNotifications()
                // Теперь отметим на сервере, если оно удаленное
                if(n.remoteMessageId > 0 && barcode != null) {
                    val request = MarkMessagesAsReadedRequest(
                        medorgId = medorgId,
                        barcode = barcode,
                        phone = db.getMainUser().Phone,
                        messageId = listOf(n.remoteMessageId)
                    )
                    service.markNotificationAsRead(request)
                }
            } catch (e: Exception) {
                Log.e(TAG, "Failed to mark messages as read: $e")
            }
        }
    }

    // Отмечает одно уведомление как прочитанное
    fun readNotification(id: Int) {
        readNotifications(listOf(id))
    }

    // Отмечает уведомления как прочитанные локально и на сервере
    fun readNotifications(ids: List<Int>) {
        // Удаленные уведомления, сгруппированные по штрихкоду пользователя
        val toServer: MutableMap<String, MutableList<Int>> = mutableMapOf<String, MutableList<Int>>()
        // Отметим все уведомления как прочтенные
        val idsClone = ids.toList()
        // The objects are changed in place (isShown = true), and the list still holds the same
        // instances. The server batch is collected here, on the caller's thread, before the
        // coroutine starts.
        _notifications.value = _notifications.value.map { n ->
            if (ids.find { it == n.notificationId } != null) {
                n.isShown = true
                if(n.userBarcode != null && n.remoteMessageId != 0)
                    // Only items with both a barcode and a non-zero remote id go to the server.
                    // They are grouped by barcode, so each barcode gets one request.
                    toServer.getOrPut(n.userBarcode!!) { mutableListOf() }.add(n.remoteMessageId)
            }
            n
        }
        // Теперь отметим на сервере, если оно удаленное
        scope.launch {
            try {
                // Обновим в БД
                for(id in idsClone)
                    db.EditNotificationIsShown(id, true)
                // The list and the count are read back from the database after all the edits, so
                // the rows show as read (the in-place isShown change alone emits no new list).
                reloadFromDB()
                val phone = db.getMainUser().Phone
                // Отправляем данные на сервер
                for(p in toServer) {
                    val request = MarkMessagesAsReadedRequest(
                        medorgId = medorgId,
                        barcode = p.key,
                        phone = phone!!,
                        messageId = p.value
                    )
                    service.markNotificationAsRead(request)
                }
            } catch (e: Exception) {
                Log.e(TAG, "Failed to mark messages as read: $e")
            }
        }
    }

    // Удаляет уведомления локально и на сервере
    fun deleteNotifications(ids: List<Int>) {
        // Удаленные уведомления, сгруппированные по штрихкоду пользователя
        val toServer: MutableMap<String, MutableList<Int>> = mutableMapOf<String, MutableList<Int>>()
        // Удаляем все выбранные уведомления
        val idsClone = ids.toList()
        // A single pass drops the selected items and collects their server batches. Items that are
        // not selected are kept.
        _notifications.value =
            _notifications.value.filter { n ->
                val r = ids.find { it == n.notificationId } != null
                if (r) {
                    if(n.userBarcode != null && n.remoteMessageId != 0)
                        toServer.getOrPut(n.userBarcode!!) { mutableListOf() }.add(n.remoteMessageId)
                }
                !r
            }

        scope.launch {
            try {
                // Обновим в БД
                for(id in idsClone)
                    // Rows are deleted by local id, and the server is then sent remote ids grouped
                    // by barcode.
                    db.DeleteNotification(id)
                _unreadCount.value = db.getUnreadNotificationsCount()
                val phone = db.getMainUser().Phone
                // Отправляем данные на сервер
                for(p in toServer) {
                    val request = DeleteMessagesRequest(
                        medorgId = medorgId,
                        barcode = p.key,
                        phone = phone!!,
                        messageId = p.value.toList()
                    )
                    service.deleteNotifications(request)
                }
            } catch (e: Exception) {
                Log.e(TAG, "Failed to delete messages: $e")
            }
        }
    }

    fun onStartRecord(user: UserDataModel, id: Int) {
        // Отправим статистику на сервер
        scope.launch {
            try {
                val request = OnGoToRecordFromMessageRequest(
                    medorgId = medorgId,
                    barcode = getUserBarcode(user.PatientId),
                    phone = user.Phone,
                    messageId = id
                )
                service.onGoToRecordFromMessage(request)
            } catch (e: Exception) {
                Log.e(TAG, "Failed to send promotion statistics request: $e")
            }
        }
    }

    // Функция для загрузки конкретного уведомления (при необходимости)
    fun preloadNotification(notificationId: Int, barcode: String, callback: (NotificationApp?) -> Unit) {
        scope.launch {
            try {
                val request = GetMessageRequest(
                    medorgId = medorgId,
                    barcode = barcode,
                    phone = db.getMainUser().Phone,
                    messageId = notificationId
                )
                val rsp = service.getNotification(request)
                // The callback gets the built notification on success, or null on any exception.
                callback(NotificationApp.fromMessage(rsp, medorgId, barcode))
            } catch (e: Exception) {
                callback(null)
            }
        }
    }

    // Кеш изображений уведомлений по notificationId
    private var _imageCache = ConcurrentHashMap<Int, ImageBitmap>()
    private fun getNotificationImage(notificationId: Int): ImageBitmap? {
        return try { _imageCache[notificationId] } catch (err: Exception) { null }
    }

    // Функция для загрузки изображения уведомления
    suspend fun loadNotificationImage(notificationId: Int): ImageBitmap? {
        // Сначала смотрим в кеше
        getNotificationImage(notificationId)?.let { return it }
        try {
            val notification = _notifications.value.find { n -> n.notificationId == notificationId }

            // Returns null without calling the network when the notification is not in the loaded
            // list, has no barcode, or has no image flag.
            if(notification?.userBarcode == null || !notification.isImageExist)
                return null

            val request = GetMessageRequest(
                medorgId = medorgId,
                barcode = notification.userBarcode,
                phone = db.getMainUser().Phone,
                messageId = notification.remoteMessageId
            )
            val rsp = service.getNotification(request)
            val image = if(rsp.imageExists && !rsp.image.isNullOrEmpty()) {
                StaticMethods.getLogo(null, rsp.image)?.asImageBitmap()
            } else null
            // Failed or empty results are not cached, so the next call will try again.
            if (image != null) {
                // Кешируем только успешно полученные изображения
                _imageCache[notificationId] = image
            }
            return image
        }
        catch (err: Exception) {
            return null
        }
    }

    // Загрузить уведомления из БД снова - без вызовов API
    private fun reloadFromDB() {
        try {
            _notifications.value = db.ReadAllNotifications()
                .sortedByDescending { it.datetimeStartMillis }
            _unreadCount.value = db.getUnreadNotificationsCount()
        } catch (e: Exception) {
            // Errors are only logged. The callers still reset isLoading afterwards.
            Log.e(TAG, "Failed to reload notifications: $e")
        }
    }
}
