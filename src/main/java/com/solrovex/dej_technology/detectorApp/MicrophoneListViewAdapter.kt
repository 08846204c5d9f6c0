/*
 * Adapts MicrophoneListViewElement items to rows of activity_main_list_view_element. getView
 * reuses the recycled row when one is passed and inflates only when there is none. It then fills
 * in the label and icon and shows exactly one of the granted or rejected images, chosen by
 * isMicrophoneGranted.
 */
package com.solrovex.dej_technology.detectorApp

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView

class MicrophoneListViewAdapter : ArrayAdapter<MicrophoneListViewElement> {
    private val TAG = "MicListViewAdapter";


    constructor(context: Context, textViewResourceId: Int) : super(context, textViewResourceId) {}
    constructor(context: Context, textViewResourceId: Int, items: List<MicrophoneListViewElement>) : super(context, textViewResourceId, items) {}

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
        // Switching between views
        var convertView: View? = convertView
        if (convertView == null) {
            val vi = LayoutInflater.from(context)
            // Inflated with no parent, so the layout parameters on the row's root in the XML are
            // not applied.
            convertView = vi.inflate(R.layout.activity_main_list_view_element, null)
        }
        //Localize the elements
        val elem = getItem(position)
        if (elem != null && convertView != null) {
            val txtAppName: TextView = convertView.findViewById(R.id.txtApplicationName)
            val imageIsMicrophoneGranted: ImageView = convertView.findViewById(R.id.imageIsMicrophoneGranted)
            val imageIsMicrophoneRejected: ImageView = convertView.findViewById(R.id.imageIsMicrophoneRejected)
            val imageAppIcon: ImageView = convertView.findViewById(R.id.imageApplicationIcon)
            // set app name
            if (txtAppName != null) {
                txtAppName.setText(elem.applicationName)
            }

            //set microphone accesslevel
            if (elem.isMicrophoneGranted) {
                imageIsMicrophoneGranted.setVisibility(View.VISIBLE)
                imageIsMicrophoneRejected.setVisibility(View.INVISIBLE)
            } else {
                imageIsMicrophoneRejected.setVisibility(View.VISIBLE)
                imageIsMicrophoneGranted.setVisibility(View.INVISIBLE)
            }

            // set app icon
            imageAppIcon.setImageDrawable(elem.applicationIcon)
        }
        return convertView
    }
}
