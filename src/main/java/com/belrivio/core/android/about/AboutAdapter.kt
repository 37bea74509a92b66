/*
 * Turns a list of component infos into rows of the about_item layout, each showing a name, a
 * version string and a build date. The adapter keeps its own copy of the list, so later changes to
 * the caller's list appear only after updateInfos, which replaces the copy and notifies the list
 * view. getView reuses recycled rows by keeping a ViewHolder in each row's tag.
 */
package com.belrivio.core.android.about

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.belrivio.core.shared.platform.ComponentRegistry.ComponentInfo
import com.belrivio.core.android.R
import com.soywiz.klock.jvm.toDate
import java.text.SimpleDateFormat
import java.util.LinkedList

class AboutAdapter(context: Context, aboutInfoData: List<ComponentInfo>) :
    BaseAdapter() {
    private val inflater: LayoutInflater =
        context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    /**
     * This is the adapter's private copy of the data. It is filled from the constructor argument
     * and replaced whole by updateInfos.
     */
    private val infos = LinkedList<ComponentInfo>()

    init {
        infos.addAll(aboutInfoData)
        notifyDataSetChanged()
    }

    /**
     * Replaces the content rather than adding to it: the list passed in becomes the full set of
     * rows.
     */
    fun updateInfos(newInfos: List<ComponentInfo>) {
        infos.clear()
        infos.addAll(newInfos)
        notifyDataSetChanged()
    }

    override fun getCount(): Int {
        return infos.size
    }

    override fun getItem(i: Int): Any {
        return infos[i]
    }

    /**
     * The row id is simply the position, so ids are not stable when the list content changes.
     */
    override fun getItemId(i: Int): Long {
        return i.toLong()
    }

    override fun getView(i: Int, convertView: View?, viewGroup: ViewGroup): View? {
        var view = convertView
        val holder: ViewHolder

        // A new row looks up its three text views once and stores them in the tag. A recycled row
        // reads them back from the tag instead.
        if (view == null) {
            view = inflater.inflate(R.layout.about_item, null)
            holder = ViewHolder()
            holder.titleView = view!!.findViewById(R.id.about_item_title)
            holder.subtitleView = view.findViewById(R.id.about_item_subtitle)
            holder.dateView = view.findViewById(R.id.about_item_date)
            view.tag = holder
        } else {
            holder = view.tag as ViewHolder
        }

        val info = infos[i]

        holder.titleView?.text = info.name
        holder.subtitleView?.text = info.versionString

        val buildDate = info.buildDate
        // Rows without a build date get empty text, so a recycled row does not keep the previous
        // row's date.
        if (buildDate != null) {
            // Formats the date with the default locale's date-time style, after converting the
            // klock value to a java.util.Date.
            holder.dateView?.text = SimpleDateFormat
                .getDateTimeInstance()
                .format(buildDate.toDate())
        } else {
            holder.dateView?.text = ""
        }

        return view
    }

    /**
     * The view holder saves the three views for some easy modification of the individual views
     * in the [getView] callback method.
     */
    class ViewHolder {
        var titleView: TextView? = null
        var subtitleView: TextView? = null
        var dateView: TextView? = null
    }
}
