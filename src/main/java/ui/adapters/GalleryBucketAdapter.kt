/*
 * An ArrayAdapter that writes each media bucket's name into the text1 TextView of item_bucket, for
 * both the closed view and the drop-down list. Both methods reuse convertView when one is given
 * and inflate a new view otherwise.
 */
package ui.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import com.example.purestatusapp.model.GalleryMediaBucketModel
import res.LayoutIds

class GalleryBucketAdapter(
    context: Context,
    resource: Int,
    private var items: List<GalleryMediaBucketModel>
) : ArrayAdapter<GalleryMediaBucketModel>(
    context, resource, items
) {
    private val inflater: LayoutInflater = LayoutInflater.from(context)

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        var convertView = convertView
        if (convertView == null) {
            convertView = inflater.inflate(LayoutIds.item_bucket, parent, false)
        }
        // The item_bucket layout must contain a TextView with id android.R.id.text1, or the !!
        // throws NullPointerException.
        val textView = convertView!!.findViewById<TextView>(android.R.id.text1)!!
        val bucket: GalleryMediaBucketModel? = getItem(position)
        // getItem reads from the list passed to the constructor, and a null entry fails here.
        textView.setText(bucket!!.name)
        return convertView
    }

    override fun getView(position: Int, convertView: View?, container: ViewGroup): View {
        var convertView = convertView
        if (convertView == null) {
            convertView = inflater.inflate(LayoutIds.item_bucket, container, false)
        }
        val textView = convertView!!.findViewById<TextView>(android.R.id.text1)!!
        val bucket: GalleryMediaBucketModel? = getItem(position)
        textView.setText(bucket!!.name)
        return convertView
    }
}
