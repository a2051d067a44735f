/*
 * Builds the category screen in onCreateView. A view model scoped to this fragment loads the
 * category from the arguments. The list shows each item's title, or its id when the title is null,
 * and is built from the items as they are at that moment. Clicks, long clicks and search text are
 * all passed on to the view model.
 */
package landscapecategories

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ListView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import categoriesmodel.CategoriesViewModel
import yo.app.R

/**
 * The full list of an organizer category with a search field. The category comes in the
 * arguments ("categoryItem": a JSON array of landscape ids).
 */
class LandscapeCategoriesFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.landscape_categories_fragment, container, false)
        val viewModel = ViewModelProvider(this).get(CategoriesViewModel::class.java)
        // When the argument is missing, the view model is given an empty JSON array.
        viewModel.load(arguments?.getString("categoryItem") ?: "[]")
        val listView = view.findViewById<ListView>(R.id.category_list)!!
        listView.adapter = ArrayAdapter(inflater.context, android.R.layout.simple_list_item_1, viewModel.items.map { it.title ?: it.id })
        // The position indexes viewModel.items, which has the same order the adapter was built
        // from.
        listView.setOnItemClickListener { _, _, position, _ -> viewModel.onItemClick(viewModel.items[position]) }
        listView.setOnItemLongClickListener { _, _, position, _ ->
            viewModel.onItemLongClick(viewModel.items[position])
            // Returning true consumes the long press, so no click follows it.
            true
        }
        val searchText = view.findViewById<EditText>(R.id.search_text)!!
        searchText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                viewModel.onSearchTextChange(s.toString())
            }
        })
        return view
    }
}
