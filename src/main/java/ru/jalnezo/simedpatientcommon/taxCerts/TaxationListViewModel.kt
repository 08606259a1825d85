/*
 * Keeps a user's tax certificates and exposes only those of the selected year, sorted by id, along
 * with a loading flag and the years to choose from. setUser loads the certificates and years in a
 * coroutine. It then picks a year: the year of a certificate requested earlier through
 * setCurrentCert, else the year already selected, else the latest available year. setYear rebuilds
 * the visible list from the full list, and updateDocStatus patches entries in the full list and
 * then calls it.
 */
package ru.jalnezo.simedpatientcommon.taxCerts

import android.app.Application
import java.util.Calendar
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import ru.jalnezo.simedpatientcommon.core.ApplicationDataManager
import ru.jalnezo.simedpatientcommon.core.database.ReceptionRecordDocumentsDBHelper
import ru.jalnezo.simedpatientcommon.core.entities.TaxCertificate
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel
import ru.jalnezo.simedpatientcommon.core.models.BaseViewModel

/**
 * Класс, предоставляющий списко оценочных справок пользователя и фильтрованные по текущему году
 */
class TaxationListViewModel(application: Application) : BaseViewModel(application) {
    private val docDb: ReceptionRecordDocumentsDBHelper = ApplicationDataManager.getInstance(application).docsDatabase

    //region Support variables
    private val _taxation: MutableStateFlow<List<TaxCertificate>> = MutableStateFlow(emptyList())
    private val _filteredTaxation: MutableStateFlow<List<TaxCertificate>> = MutableStateFlow(emptyList())

    private val _currentCert: MutableStateFlow<String?> = MutableStateFlow(null)
    private val _isLoading = MutableStateFlow(true)

    private val _year = MutableStateFlow(Calendar.getInstance().get(Calendar.YEAR))
    /**
     * The current year and the three before it, newest first: Y, Y-1, Y-2, Y-3.
     */
    private val certYears = List(4) { Calendar.getInstance().get(Calendar.YEAR) - it }
    private val _availableYears = MutableStateFlow(certYears)

    //endregion Support variables

    //region Public variables
    val isLoading = _isLoading.asStateFlow()
    val taxation = _filteredTaxation.asStateFlow()
    val year = _year.asStateFlow()
    val availableYears = _availableYears.asStateFlow()

    //endregion Public variables

    //region Functions
    /**
     * Загрузить данные пользователя
     */
    fun setUser(user: UserDataModel) {
        _isLoading.value = true
        // Starts from the year already selected; a pending certificate found below replaces it.
        var year = _year.value
        scope.launch {
            try {
                _taxation.value = db.getTaxationForUser(user.PatientId)

                // The set removes years that appear both in the database and in the default four;
                // sorting ascending makes last() the latest year.
                val y = mutableSetOf<Int>()
                y.addAll(db.getTaxationYearsForUser(user.PatientId))
                y.addAll(certYears)
                _availableYears.value = y.toList().sorted()

                // The pending guid is cleared only if it matches a loaded certificate; otherwise
                // it stays for a later setUser.
                _currentCert.value?.let { c ->
                    _taxation.value.find { it.guid == c }?.let {
                        year = it.year
                        _currentCert.value = null
                    }
                }

                // The default years are always added, so the list is never empty and last() cannot
                // fail.
                setYear(if (_availableYears.value.contains(year)) year else _availableYears.value.last())
            } finally {
                // The flag is cleared even when loading throws.
                _isLoading.value = false
            }
        }
    }

    /**
     * Задать текущий год для фильтрации списка справок
     */
    fun setYear(year: Int) {
        // The year is not checked against availableYears; a year with no certificates gives an
        // empty list.
        _year.value = year
        _filteredTaxation.value = _taxation.value
            .filter { it.year == year }
            .sortedBy { it.id }
    }

    /**
     * Задать текущую справку, чтобы автоматически переключиться на год, в котором она распологается
     */
    fun setCurrentCert(guid: String?) {
        _currentCert.value = guid
    }

    fun updateDocStatus(docGUID: String) {
        try {
            _taxation.value = _taxation.value.map {
                // Each certificate whose file has this GUID is rebuilt from the first document of
                // its reception record. If no document is found, the read throws before the
                // assignment, so the list stays as it was.
                if (it.file?.documentGUID == docGUID) it.clone(docDb.readAllDocumentsAtReceptionRecordGUID(it.guid)[0]) else it
            }
            // Refilters so the visible list shows the rebuilt entries.
            setYear(_year.value)
        } catch (_: Exception) { }
    }

    //endregion Functions
}
