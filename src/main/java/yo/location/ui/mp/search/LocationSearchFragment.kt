/*
 * Binds a location search view model to a query field and two lists. Each edit of the query goes
 * to setQuery. A tap picks a suggestion's geoname id or a recent id, and a long press on a recent
 * opens its properties. The model's onChange redraws everything through refresh(). The model is
 * made lazily from the arguments and outlives the view: onDestroyView drops the change listener
 * and onDestroy disposes the model. onStart and onStop dispatch onOpened and onClosed.
 */
package yo.location.ui.mp.search

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import app.locale.ErrorMessages
import rs.core.event.Signal
import yo.app.R

/**
 * The location search panel over the main screen (or, opened for a result, a location picker's
 * content): a query field whose text runs the search, the suggestions found, the recent locations
 * while there is no query (a long press opens a location's properties), and "use my location".
 * It tells its host when it opens and closes; back closes it.
 */
class LocationSearchFragment : androidx.fragment.app.Fragment() {
    val onRecreate = Signal()

    private var viewModel: LocationSearchViewModel? = null
    private lateinit var queryView: EditText
    private lateinit var suggestionsView: ListView
    private lateinit var recentsView: ListView
    /**
     * Held in a field so that the same lambda instance can be removed in onDestroyView.
     */
    private val changeListener: () -> Unit = { refresh() }

    fun viewModel(): LocationSearchViewModel {
        // Built on first call from the initialHome argument, so the arguments set by create() must
        // be present; requireArguments throws otherwise.
        return viewModel ?: LocationSearchViewModel(requireArguments().getBoolean(ARG_INITIAL_HOME)).also { viewModel = it }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.location_search, container, false)
        val model = viewModel()
        queryView = view.findViewById(R.id.query)
        queryView.hint = ErrorMessages["Search"]
        // Set before the watcher is added, so the initial text does not call setQuery.
        queryView.setText(model.query)
        queryView.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable) {
                model.setQuery(s.toString())
            }
        })
        val myLocation = view.findViewById<Button>(R.id.use_my_location)
        myLocation.text = ErrorMessages["Use my location"]
        myLocation.setOnClickListener { model.useMyLocation() }
        suggestionsView = view.findViewById(R.id.suggestions)
        // The position indexes the model's list at tap time, which matches the adapter built in
        // the last refresh() only while the list is unchanged.
        suggestionsView.setOnItemClickListener { _, _, position, _ -> model.pick(model.suggestions[position].geonameId) }
        recentsView = view.findViewById(R.id.recents)
        recentsView.setOnItemClickListener { _, _, position, _ -> model.pick(model.recentIds[position]) }
        recentsView.setOnItemLongClickListener { _, _, position, _ ->
            model.openProperties(model.recentIds[position])
            // Returning true consumes the long press, so no item click follows it.
            true
        }
        model.onChange.add(changeListener)
        refresh()
        return view
    }

    /**
     * Shows the view model's query, suggestions and recent locations.
     */
    private fun refresh() {
        val model = viewModel()
        // Compared first because setText would fire the watcher again, call setQuery once more and
        // move the cursor.
        if (queryView.text.toString() != model.query) queryView.setText(model.query)
        val context = requireContext()
        // The adapters are rebuilt from scratch on every change.
        suggestionsView.adapter = ArrayAdapter(context, android.R.layout.simple_list_item_1, model.suggestions.map { it.value })
        recentsView.adapter = ArrayAdapter(context, android.R.layout.simple_list_item_1, model.recentIds.map { model.recentName(it) })
        // Recents show only while the query is empty; for example, typing "a" hides them.
        recentsView.visibility = if (model.query.isEmpty()) View.VISIBLE else View.GONE
    }

    override fun onStart() {
        super.onStart()
        viewModel().onOpened.dispatch()
    }

    override fun onStop() {
        viewModel().onClosed.dispatch()
        super.onStop()
    }

    override fun onDestroyView() {
        viewModel().onChange.remove(changeListener)
        super.onDestroyView()
    }

    override fun onDestroy() {
        // Disposed only here, since the model lives on across view recreation.
        viewModel().dispose()
        super.onDestroy()
    }

    fun handleBackPressed(): Boolean {
        // Back is always consumed: it asks the host through onHide with true.
        viewModel().onHide.dispatch(true)
        return true
    }

    companion object {
        private const val ARG_INITIAL_HOME = "initialHome"
        private const val ARG_FOR_RESULT = "forResult"

        /**
         * The arguments are fixed here, and viewModel() later reads initialHome from them.
         */
        @JvmStatic
        fun create(isInitialHome: Boolean, forResult: Boolean): LocationSearchFragment {
            val fragment = LocationSearchFragment()
            val args = Bundle()
            args.putBoolean(ARG_INITIAL_HOME, isInitialHome)
            args.putBoolean(ARG_FOR_RESULT, forResult)
            fragment.arguments = args
            return fragment
        }

        /**
         * The location properties screen's result extras.
         */
        @JvmStatic
        fun readPropertiesResult(extras: Bundle): Bundle = extras
    }
}
