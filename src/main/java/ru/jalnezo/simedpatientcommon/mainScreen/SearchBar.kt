/*
 * Shows a search field for the main screen that searches the local database for workers, doctors
 * and services as the user types, and lists the matches in up to three sections under the field.
 * Typed text goes into a state flow, and a debounced collector runs the three database searches
 * and stores the lists in Compose state, which drives the results panel. Each result row bolds the
 * parts of its text that match the query and, when tapped, calls one of the navigation callbacks
 * passed to SearchBar. Focus changes go to the caller together with the field's top edge in root
 * coordinates.
 */
package ru.jalnezo.simedpatientcommon.mainScreen

import android.os.Build
import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivity
import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusEvent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.debounce
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.ApplicationDataManager
import ru.jalnezo.simedpatientcommon.core.entities.DoctorModel
import ru.jalnezo.simedpatientcommon.core.entities.ServiceSearchModel
import ru.jalnezo.simedpatientcommon.core.entities.WorkerDataModel
import ru.jalnezo.simedpatientcommon.ui.LoadingIndicator
import java.util.Locale

/**
 * Returns the text with every case-insensitive occurrence of the pattern set in bold. For example,
 * text "Ivanov" and pattern "iv" give one match at 0..1, so characters 0 until 2 are bold.
 */
private fun highlightMatches(text: String, pattern: String): AnnotatedString = buildAnnotatedString {
    append(text)
    // The pattern is escaped, so characters the user types such as "." or "(" match literally and
    // cannot make the regex invalid.
    val regex = Regex(Regex.escape(pattern), RegexOption.IGNORE_CASE)
    regex.findAll(text).forEach {
        // Match ranges are inclusive while addStyle takes an exclusive end, hence last + 1. An
        // empty pattern matches at every position with empty ranges, so start equals end and
        // nothing is bolded.
        addStyle(
            style = SpanStyle(fontWeight = FontWeight.Bold),
            start = it.range.first,
            end = it.range.last + 1
        )
    }
}

/**
 * Full-width grey header with bold 18 sp text and a 1 dp line underneath.
 */
@Composable
internal fun SectionHeader(text: String) {
    Column(modifier = Modifier
        .background(colorResource(R.color.colorBackgroundGray))
        .fillMaxWidth()) {
        Text(
            modifier = Modifier.padding(horizontal = 15.dp, vertical = 10.dp),
            text = text,
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold
        )
        HorizontalDivider(thickness = 1.dp, color = colorResource(R.color.colorLine))
    }
}

/**
 * Result row for a worker: a round 48 dp logo, the full name, and the worker's doctor names, each
 * with the query highlighted.
 */
@Composable
private fun WorkerSearchResult(worker: WorkerDataModel, query: String, onClick: () -> Unit){
    val context = LocalContext.current
    // Keyed on workerId, so the logo bitmap is built once per worker rather than on every
    // recomposition, and is rebuilt if the row is reused for another worker.
    val image = remember(worker.workerId) {
        worker.GetLogo(context, false).asImageBitmap()
    }
    Row(
        modifier = Modifier
            .clickable(onClick=onClick)
            .fillMaxWidth()
            .padding(horizontal = 15.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Image(
            image,
            null,
            modifier = Modifier
                .size(48.dp)
                .clip(CircleShape)
                .border(
                    1.dp,
                    colorResource(R.color.cardview_shadow_start_color),
                    CircleShape
                )
        )
        Column {
            Text(
                highlightMatches(worker.GetFIO(), query),
                fontSize = 15.sp
            )
            Spacer(modifier = Modifier.height(5.dp))
            // The doctor names are joined with ", ", with the first capitalized and the rest
            // lowercased. For example, ["surgeon", "Therapist"] becomes "Surgeon, therapist".
            Text(
                highlightMatches(worker.doctors.mapIndexed { i, v ->
                    if (i == 0) capitalize(v.name) else v.name.lowercase()
                }.joinToString(", "), query),
                fontSize = 12.sp
            )
        }
    }
}

/**
 * Result row with only the doctor's name, padded the same way as the worker row.
 */
@Composable
private fun DoctorSearchResult(doctor: DoctorModel, query: String, onClick: () -> Unit){
    Row(
        modifier = Modifier
            .clickable(onClick=onClick)
            .fillMaxWidth()
            .padding(horizontal = 15.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Text(
            highlightMatches(doctor.name, query),
            fontSize = 15.sp
        )
    }
}

/**
 * Uppercases only the first character, using title case under Locale.ROOT and only when it is
 * lowercase. "dentist" becomes "Dentist", "X-ray" stays as is, and an empty string is returned
 * unchanged.
 */
private fun capitalize(s: String): String {
    return if (s.isNotEmpty()) {
        (if(s[0].isLowerCase()) s[0].titlecase(Locale.ROOT) else s[0].toString()) + s.substring(1)
    } else {
        s
    }
}

/**
 * Result row with only the service name, padded the same way as the other rows.
 */
@Composable
private fun ServiceSearchResult(service: ServiceSearchModel, query: String, onClick: () -> Unit){
    Row(
        modifier = Modifier
            .clickable(onClick=onClick)
            .fillMaxWidth()
            .padding(horizontal = 15.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Text(
            highlightMatches(service.serviceName, query),
            fontSize = 15.sp
        )
    }
}

/**
 * The results panel shows while the field has focus or the query has at least three characters, so
 * a longer query keeps its results visible after the keyboard is dismissed.
 */
@Composable
fun SearchBar(navigateToDoctorServices: (DoctorModel) -> Unit,
              navigateToService: (Int, Int) -> Unit,
              navigateToWorker: (Int, Int) -> Unit,
              onFocusChanged: (Boolean, Float) -> Unit){
    // The cast requires the composable to be hosted in a ComponentActivity. It throws otherwise.
    val activity = LocalActivity.current as ComponentActivity
    val keyboard = LocalSoftwareKeyboardController.current
    val focusManager = LocalFocusManager.current

    // The database handle is looked up once and reused across recompositions.
    val db = remember { ApplicationDataManager.getInstance(activity).database }

    val interactionSource = remember { MutableInteractionSource() }
    val isFocused by interactionSource.collectIsFocusedAsState()

    // Holds the field's top in root coordinates, updated on each layout, and stays 0 until the
    // first positioning. It is passed to onFocusChanged.
    var textFieldTop by remember { mutableFloatStateOf(0f) }

    // The flow holds exactly what the field shows, so typing updates the text at once while
    // searching waits on the debounced collector below.
    val queryFlow = remember { MutableStateFlow("") }
    val query by queryFlow.collectAsState()

    var loading by remember { mutableStateOf(false) }
    var workerSearchResults by remember { mutableStateOf<List<WorkerDataModel>>(emptyList()) }
    var doctorSearchResults by remember { mutableStateOf<List<DoctorModel>>(emptyList()) }
    var serviceSearchResults by remember { mutableStateOf<List<ServiceSearchModel>>(emptyList()) }

    // On older Android versions the text field is enabled only after a short delay
    var textFieldEnabled by remember { mutableStateOf(false) }
    // Restarts each time the flag changes. When the close button sets it to false, this waits 100
    // ms and turns it back on.
    LaunchedEffect(textFieldEnabled) {
        delay(100)
        if(!textFieldEnabled) textFieldEnabled = true
    }

    // Started once for the life of the composable and cancelled when it leaves composition.
    // debounce passes on only a value that stays unchanged for 500 ms, so fast typing triggers one
    // search for the final text.
    LaunchedEffect(Unit){
        queryFlow
            .debounce(500)
            .collect {
                // The loading indicator stays on while the three searches run one after another.
                // The lists are replaced only after each search returns.
                loading = true
                // An empty query finds nothing, so the panel shows "nothing found".
                workerSearchResults = if (it.isBlank()) emptyList() else db.searchWorkers(it)
                doctorSearchResults = if (it.isBlank()) emptyList() else db.searchDoctors(it)
                serviceSearchResults = if (it.isBlank()) emptyList() else db.searchServices(it)
                loading = false
            }
    }

    // The card grows and shrinks with animation when the results panel appears or disappears.
    val shape = RoundedCornerShape(10.dp)
    ElevatedCard(
        modifier = Modifier
            .padding(horizontal = 15.dp)
            .fillMaxWidth()
            .animateContentSize(),
        shape = shape,
        colors = CardDefaults.elevatedCardColors(containerColor = colorResource(R.color.colorWhite))
    ) {
        // On Android 10 (Q) and later the field is always enabled, so textFieldEnabled only
        // matters on older devices. The container stays white in every state, including disabled,
        // and the transparent indicator colours remove the underline.
        TextField(
            modifier = Modifier
                .fillMaxWidth()
                .onGloballyPositioned { textFieldTop = it.boundsInRoot().top }
                .onFocusEvent { onFocusChanged(it.isFocused, textFieldTop) },
            value = query,
            onValueChange = { queryFlow.value = it },
            enabled = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) true else textFieldEnabled,
            textStyle = TextStyle(fontSize = 18.sp),
            placeholder = ComposableSingletonsSearchBarKt.searchPlaceholder,
            trailingIcon = { Row(verticalAlignment = Alignment.CenterVertically) {
                // The spinner sits beside the close button while the debounced search is running.
                if(loading) LoadingIndicator()
                // Clearing the query, dropping focus and disabling the field together close the
                // panel. Setting "" when the query is already empty emits nothing, because a state
                // flow skips equal values.
                IconButton(onClick = {
                    queryFlow.value = ""
                    focusManager.clearFocus()
                    textFieldEnabled=false
                }, content = ComposableSingletonsSearchBarKt.closeIcon)
            } },
            singleLine = false,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            keyboardActions = KeyboardActions(onSearch = {
                keyboard?.hide()
                focusManager.clearFocus()
            }),
            interactionSource = interactionSource,
            colors = TextFieldDefaults.colors(
                focusedContainerColor = Color.White,
                unfocusedContainerColor = Color.White,
                disabledContainerColor = Color.White,
                focusedIndicatorColor = Color.Transparent,
                unfocusedIndicatorColor = Color.Transparent,
            )
        )
        // Three or more characters keep the panel open without focus. For example, "ab" unfocused
        // hides it, and "abc" unfocused keeps it.
        if(isFocused || query.length > 2){
            HorizontalDivider(thickness = 1.dp, color = colorResource(R.color.colorLine))
            // Also taken before the first search finishes and during the debounce window, when the
            // lists still hold the previous query's results.
            if(workerSearchResults.isEmpty() && doctorSearchResults.isEmpty() && serviceSearchResults.isEmpty()){
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top,
                    modifier = Modifier
                        .height(300.dp)
                        .padding(horizontal = 15.dp, vertical = 10.dp)
                ){
                    Row(
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Icon(
                            painterResource(R.drawable.ic_search), null,
                            modifier = Modifier
                                .size(32.dp)
                                .padding(end = 10.dp),
                            tint = colorResource(R.color.colorTextThird)
                        )
                        Text("По Вашему запросу ничего не найдено",
                            color = colorResource(R.color.colorTextThird))
                    }
                }
            } else {
                // Both branches are 300 dp tall, so switching between the empty message and the
                // list keeps the card height the same.
                LazyColumn(
                    modifier = Modifier
                        .height(300.dp)
                ) {
                    // Sections appear in a fixed order of workers, doctors and services, and a
                    // section and its header appear only when it has results.
                    if(workerSearchResults.isNotEmpty()) {
                        item(content = ComposableSingletonsSearchBarKt.doctorsHeader)
                        // Lazy list keys must be unique across the whole LazyColumn, so each
                        // section prefixes its ids.
                        items(
                            items = workerSearchResults,
                            key = {v -> "worker_${v.workerId}"}
                        ) { worker ->
                            WorkerSearchResult(worker, query) {
                                // Passes 0 as the second argument for every worker tap.
                                navigateToWorker(worker.workerId, 0)
                            }
                        }
                    }
                    if(doctorSearchResults.isNotEmpty()) {
                        item(content = ComposableSingletonsSearchBarKt.specialitiesHeader)
                        items(
                            items = doctorSearchResults,
                            key = { doctor -> "doctor_${doctor.id}" }
                        ) { doctor ->
                            DoctorSearchResult(doctor, query){
                                navigateToDoctorServices(doctor)
                            }
                        }
                    }
                    // A service result carries both its own id and a doctor id, and both go to the
                    // navigation callback.
                    if(serviceSearchResults.isNotEmpty()) {
                        item(content = ComposableSingletonsSearchBarKt.servicesHeader)
                        items(
                            items = serviceSearchResults,
                            key = { service -> "service_${service.serviceId}" }
                        ) { service ->
                            ServiceSearchResult(service, query){
                                navigateToService(service.serviceId, service.doctorId)
                            }
                        }
                    }
                }
            }
        }
    }
}
