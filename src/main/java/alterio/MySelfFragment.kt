/*
 * Fills the profile tab's layout with the installed version, prefixed with "V".
 */
package alterio

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.aliyun.iot.demo.R

import alterio.util.BaseVolume

/**
 * "我的" tab: the installed app version (account actions are in MainActivity's drawer).
 */
class MySelfFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.alterio_fragment_my_self, container, false)
        // The version is read through the inflater's context, e.g. "1.2" becomes "V1.2".
        view.findViewById<TextView>(R.id.tvMyVersion).text = "V" + BaseVolume.getVersion(inflater.context)
        return view
    }
}
