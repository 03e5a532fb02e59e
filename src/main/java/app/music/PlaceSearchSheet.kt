/*
 * Presents a near full-height bottom sheet that turns typed text into place autocomplete
 * suggestions and reports a tapped suggestion to a listener. Each edit cancels any pending search
 * and schedules a new one 1.5 seconds later on a Timer thread. That search fills the predictions
 * list shared with the adapter. Clearing the text empties the list, and dismissing cancels the
 * timer and notifies the listener. onCreateDialog must run before onStart, since it sets the
 * binding and behavior that later steps use.
 */
package app.music

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.res.Resources
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.LinearLayout
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import app.R
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.maps.model.LatLng
import com.google.android.libraries.places.api.Places
import com.google.android.libraries.places.api.model.AutocompletePrediction
import com.google.android.libraries.places.api.model.AutocompleteSessionToken
import com.google.android.libraries.places.api.model.RectangularBounds
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import ui.adapters.PlacePredictionAdapter
import ui.binding.SearchSheetBinding
import java.util.Timer
import java.util.TimerTask

class PlaceSearchSheet(private val mContext: Context, private val listener: PlaceSelectionListener) :
    BottomSheetDialogFragment() , ui.adapters.PlacePredictionAdapter.PredictionClickListener {

    /** Behavior object */
    private lateinit var behavior: BottomSheetBehavior<*>
    private lateinit var binding: SearchSheetBinding
    var resultsAdapter: ui.adapters.PlacePredictionAdapter? = null
      private set

    /**
     * Owned here and passed by reference to the adapter, so it is changed in place and followed by
     * notifyDataSetChanged rather than replaced.
     */
    val predictions: ArrayList<AutocompletePrediction> = arrayListOf()

    /** Runs the pending search; cancelled when the sheet is dismissed. */
    private var timer = Timer()

    /** Callback listener to pass back result */
    interface PlaceSelectionListener {

        fun onPlaceSelected(prediction: AutocompletePrediction)

        fun onSelectionDismissed()
    }

    companion object {
        fun screenHeight(): Int = Resources.getSystem().displayMetrics.heightPixels
    }

    /**
     * Reports the pick first, then dismisses, which also runs onDismiss, so onSelectionDismissed
     * follows onPlaceSelected.
     */
    override fun onPredictionClick(prediction: AutocompletePrediction) {
        listener.onPlaceSelected(prediction)
        this.dismiss()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NORMAL, R.style.dialogTheme)
    }

    override fun onDismiss(dialog: DialogInterface) {
        // Stops a queued search so it cannot run after the sheet closes, then toggles the keyboard
        // and tells the listener before the base class finishes the dismissal.
        timer.cancel()
        showKeyboard()
        listener.onSelectionDismissed()
        super.onDismiss(dialog)
    }

    override fun onStart() {
        super.onStart()
        // behavior is assigned in onCreateDialog, which runs before onStart, so it is initialized
        // here; expanding shows the whole sheet at once.
        behavior.state = BottomSheetBehavior.STATE_EXPANDED
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState) as BottomSheetDialog
        binding = SearchSheetBinding.inflate(layoutInflater).also {
            val params = it.sheetContainer.layoutParams as LinearLayout.LayoutParams
            // Leaves 200 pixels uncovered; on a display 2000 pixels high the container becomes
            // 1800 pixels high.
            params.height = screenHeight()-200
            it.sheetContainer.layoutParams = params
        }


        dialog.setContentView(binding.root)
        // The root only has a parent after setContentView, and BottomSheetBehavior is taken from
        // that parent container.
        val parent = binding.root.parent as View
        behavior = BottomSheetBehavior.from(parent)
        setupRecycler()
        setupViews()
        return dialog
    }

    private fun setupViews() {
        binding.searchInput.requestFocus()
        hideKeyboard()
        binding.searchInput.addTextChangedListener(object : TextWatcher {
            // Debounce interval in milliseconds: a pause in typing shorter than this reschedules
            // the search instead of letting it run.
            private val delay = 1500L

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(query: Editable?) {
                if(query.toString().isEmpty()) {
                    // Drop a search still pending for the previous text
                    timer.cancel()
                    predictions.clear()
                    resultsAdapter?.notifyDataSetChanged()
                    binding.clearButton.visibility = View.GONE
                    binding.progressBar.visibility = View.GONE
                } else {
                    binding.clearButton.visibility = View.VISIBLE
                    try {
                        // A cancelled Timer cannot schedule again, so a fresh one replaces it each
                        // time; this also keeps at most one search pending.
                        timer.cancel()
                        timer = Timer()
                        timer.schedule(SearchTask(query), delay)
                    } catch (e: Exception) {
                        // Scheduling failures are ignored
                    }
                }
            }

        })

        binding.closeButton.setOnClickListener {
            this@PlaceSearchSheet.dismiss()
        }

        binding.clearButton.setOnClickListener {
            // Setting empty text fires afterTextChanged, whose empty branch cancels the timer and
            // clears the list.
            binding.searchInput.setText("")
        }
    }

    /**
     * Holds the Editable itself rather than a copy of its text, so the search reads whatever the
     * field contains when the timer fires.
     */
    inner class SearchTask(private val query: Editable?) : TimerTask() {
        override fun run() {
            searchPlaces(query)
        }
    }


    /**
     * Runs on the timer's background thread, so the progress bar is shown through post; the Task
     * listeners below are delivered on the main thread, where they touch views directly.
     */
    private fun searchPlaces(query: Editable?) {
        try {
            binding.progressBar.post { binding.progressBar.visibility = View.VISIBLE }
            // A new client and session token are made for every search, and the fixed rectangle
            // only biases results toward that area without excluding others.
            val placesClient = Places.createClient(mContext)
            val token = AutocompleteSessionToken.newInstance()
            val bounds: RectangularBounds = RectangularBounds.newInstance(
                LatLng(23.63936, 68.14712),
                LatLng(28.20453, 97.34466)
            )
            val request = FindAutocompletePredictionsRequest.builder()
                .setLocationBias(bounds)
                .setSessionToken(token)
                .setQuery(query.toString())
                .build()

            val task = placesClient.findAutocompletePredictions(request)
            task.addOnSuccessListener {
                binding.progressBar.visibility = View.GONE
                // A result that arrives after the text was cleared is dropped.
                if (binding.searchInput.text.isNullOrEmpty()) return@addOnSuccessListener
                predictions.clear()
                predictions.addAll(it.autocompletePredictions)
                resultsAdapter?.notifyDataSetChanged()
            }
                .addOnFailureListener { exception ->
                    val isApiException = exception is ApiException
                    binding.progressBar.visibility = View.GONE
                    Toast.makeText(mContext, R.string.generic_error, Toast.LENGTH_SHORT).show()
                }
        } catch (e: Exception) {
            // Search failures are ignored
        }
    }

    private fun setupRecycler() {
        binding.recyclerView.layoutManager = LinearLayoutManager(mContext)
        resultsAdapter = ui.adapters.PlacePredictionAdapter(mContext, predictions, this)
        binding.recyclerView.adapter = resultsAdapter
    }

    fun showKeyboard() {
        // toggleSoftInput flips the keyboard's current visibility, so the result depends on
        // whether it was already showing; the flag only sets how it is shown.
        val imm = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0)
    }

    fun hideKeyboard() {
        val imm = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)
    }

}
