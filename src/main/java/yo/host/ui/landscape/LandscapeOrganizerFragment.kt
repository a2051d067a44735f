package yo.host.ui.landscape

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ListView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import app.locale.ErrorMessages
import app.main.MainFragment
import bundleutils.bundleToMap
import catalog.CategoryItem
import catalog.CategoryViewItem
import landscapeargs.OrganizerArgs
import organizer.LandscapeOrganizerHostFragment
import organizer.LandscapeOrganizerViewModel
import rs.core.event.ObservableValue
import yo.app.R
import yo.lib.mp.model.ui.LandscapeOrganizerResult

/**
 * The landscape organizer: the list of landscapes to choose from, and a container for the full
 * list of a category (LandscapeCategoriesFragment). Its host binds the view model and takes the
 * result.
 */
open class LandscapeOrganizerFragment : Fragment() {
    /** Dispatched with this fragment when it is attached to its host. */
    val resultEvent = ObservableValue<Fragment>()

    /** Dispatched with this fragment when it is detached from its host. */
    val moreClickEvent = ObservableValue<Fragment>()

    /** Dispatched before the organizer opens another activity, and after that activity closes. */
    val beforeOpenSignal = ObservableValue<Any?>()
    val afterCloseSignal = ObservableValue<Any?>()

    private lateinit var viewModel: LandscapeOrganizerViewModel
    private lateinit var adapter: ArrayAdapter<String>
    private lateinit var listView: ListView

    /** The list's rows: a category's title (a CategoryViewItem) or a landscape (a CategoryItem). */
    var rows: List<Any> = emptyList()
        private set
    private val itemsListener: () -> Unit = { showItems() }
    private val commentsListener: () -> Unit = { showComments() }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        resultEvent.dispatch(this)
    }

    override fun onDetach() {
        super.onDetach()
        moreClickEvent.dispatch(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.landscape_organizer_fragment, container, false)
        viewModel = ViewModelProvider(this, LandscapeViewModelFactory.get()).get(LandscapeOrganizerViewModel::class.java)
        listView = view.findViewById<ListView>(R.id.landscape_list)!!
        adapter = ArrayAdapter(inflater.context, android.R.layout.simple_list_item_single_choice, ArrayList<String>())
        listView.adapter = adapter
        listView.choiceMode = ListView.CHOICE_MODE_SINGLE
        listView.setOnItemClickListener { _, _, position, _ ->
            (rows[position] as? CategoryItem)?.let { viewModel.clickItem(it) }
        }
        // A long press on one of the user's landscapes (or an imported one) offers its actions.
        listView.setOnItemLongClickListener { _, _, position, _ ->
            val item = rows[position] as? CategoryItem
            if (item != null && item.deletable) showActions(item)
            item != null
        }
        val moreButton = view.findViewById<Button>(R.id.more_button)!!
        moreButton.text = ErrorMessages.getString("More")
        moreButton.setOnClickListener { viewModel.openMore() }
        // A new landscape from a photo: the organizer closes and the main screen's picker or camera starts.
        val photoButton = view.findViewById<Button>(R.id.photo_button)!!
        photoButton.text = ErrorMessages.getString("Photo")
        photoButton.setOnClickListener { closeFor { it.pickPhoto() } }
        val cameraButton = view.findViewById<Button>(R.id.camera_button)!!
        cameraButton.text = ErrorMessages.getString("Camera")
        cameraButton.setOnClickListener { closeFor { it.takePicture() } }
        viewModel.onItemsChange.add(itemsListener)
        viewModel.onCommentsChange.add(commentsListener)
        viewModel.updateArgs(LandscapeOrganizerViewModel.createState(OrganizerArgs(bundleToMap(arguments ?: Bundle.EMPTY))))
        return view
    }

    private fun closeFor(start: (MainFragment) -> Unit) {
        val main = parentFragment as? MainFragment ?: return
        viewModel.resultCallback?.invoke(LandscapeOrganizerResult())
        start(main)
    }

    private fun showActions(item: CategoryItem) {
        val actions = viewModel.actionsOf(item)
        AlertDialog.Builder(requireContext())
            .setTitle(item.title)
            .setItems(actions.map { ErrorMessages.getString(it.second) }.toTypedArray()) { _, which -> viewModel.runAction(item, actions[which].first) }
            .show()
    }

    override fun onDestroyView() {
        viewModel.onItemsChange.remove(itemsListener)
        viewModel.onCommentsChange.remove(commentsListener)
        super.onDestroyView()
    }

    /**
     * Back closes the organizer with nothing picked: its host takes that result (the organizer
     * hides, the main screen stays).
     * @return true when the press is handled here
     */
    fun onBackPressed(): Boolean {
        viewModel.resultCallback?.invoke(LandscapeOrganizerResult()) ?: return false
        return true
    }

    @Suppress("DEPRECATION", "OVERRIDE_DEPRECATION")
    override fun startActivityForResult(intent: Intent, requestCode: Int) {
        beforeOpenSignal.dispatch(intent)
        super.startActivityForResult(intent, requestCode)
    }

    @Suppress("DEPRECATION", "OVERRIDE_DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        afterCloseSignal.dispatch(data)
    }

    companion object {
        /**
         * Opens the organizer on the landscape at [landscapeUri] (selected) over [fragment]'s
         * screen, in its organizer container and on its back stack; the choice comes back to
         * [fragment]'s onActivityResult with [requestCode].
         */
        fun open(fragment: Fragment, landscapeUri: Uri, requestCode: Int, args: Bundle) {
            val host = LandscapeOrganizerHostFragment()
            host.arguments = Bundle(args).apply {
                putString(LandscapeOrganizerViewModel.SELECTED_LANDSCAPE_ID, landscapeUri.toString())
                putInt(LandscapeOrganizerHostFragment.ARG_REQUEST_CODE, requestCode)
            }
            fragment.childFragmentManager.beginTransaction()
                .replace(R.id.landscape_organizer_container, host)
                .addToBackStack(null)
                .commit()
        }
    }

    /** A comments link's comments, "name: text" each, the linked one checked. */
    private fun showComments() {
        val list = requireView().findViewById<ListView>(R.id.comments_list)!!
        val page = viewModel.comments
        list.visibility = if (page == null) View.GONE else View.VISIBLE
        if (page == null) return
        list.choiceMode = ListView.CHOICE_MODE_SINGLE
        list.adapter = ArrayAdapter(requireContext(), android.R.layout.simple_list_item_single_choice, page.comments.map { comment ->
            (page.commenters[comment.commenterHex]?.name ?: "") + ": " + comment.markdown
        })
        val linked = page.comments.indexOfFirst { it.commentHex == viewModel.linkedCommentId }
        if (linked != -1) {
            list.setItemChecked(linked, true)
            list.setSelection(linked)
        }
    }

    private fun showItems() {
        val rows = ArrayList<Any>()
        for (category in viewModel.categories) {
            if (category.items.isEmpty() && !category.isPlaceholder) continue
            if (category.showTitle && category.title != null) rows.add(category)
            rows.addAll(category.items)
        }
        this.rows = rows
        adapter.clear()
        adapter.addAll(rows.map { row ->
            when (row) {
                is CategoryViewItem -> "— " + row.title + " —"
                is CategoryItem -> if (row.isPlaceholder) "…" else row.title ?: row.id
                else -> row.toString()
            }
        })
        val selected = rows.indexOfFirst { it is CategoryItem && it.selected }
        if (selected != -1) {
            listView.setItemChecked(selected, true)
            listView.setSelection(selected)
        }
    }
}
