/*
 * Binds each VpnModel to a server row that shows its name, the flag for its country code, a
 * checked or unchecked icon from isConnected, and a colored delay label. The adapter reads the
 * list instance it was given.
 */
package smart

import android.content.Context
import android.view.View
import com.app.smartvpn.R
import com.app.smartvpn.databinding.ItemServerBinding
import utils.LocaleUtils

class ServerAdapter(context: Context, list: ArrayList<VpnModel>) :
    BaseAdapter<ItemServerBinding, VpnModel>(context, list) {
    override fun convert(v: ItemServerBinding, t: VpnModel, position: Int) {
        v.tvCountry.text = t.serverName
        val delay = t.delay
        // A delay of 0 is treated as not measured, so the label is hidden; INVISIBLE keeps the row
        // layout from shifting when a value arrives.
        if(delay ==0L)
        v.tvDelay.visibility = View.INVISIBLE
        else
        {
            v.tvDelay.visibility = View.VISIBLE
            // Delays up to 600 ms show green and anything longer shows grey.
            if(delay<=600){
                v.tvDelay.setTextColor(App.context.getColorStateList(R.color.Green))
            }else{
                v.tvDelay.setTextColor(App.context.getColorStateList(R.color.Grey400))
            }
            v.tvDelay.text = "${t.delay}ms"
        }
        v.ivCountry.setImageResource(LocaleUtils.getNationalFlag(t.countryCode))
        v.ivChecked.setImageResource(if (t.isConnected) R.mipmap.ic_checked else R.mipmap.ic_un_checked)
    }

}
