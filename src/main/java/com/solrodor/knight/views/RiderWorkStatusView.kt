package com.solrodor.knight.views

import com.solrodor.knight.managers.RiderManager
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.solrodor.knight.R
import com.solrodor.knight.ResourceIds

/**
 * 骑士工作状态，在岗，离岗，小休三个状态
 */
class RiderWorkStatusView @JvmOverloads constructor(context: Context, attributeSet: AttributeSet? = null, defStyleAttr: Int = 0) : LinearLayout(context, attributeSet, defStyleAttr) {
    init {
        inflateLayout()
    }
    private fun inflateLayout() {
        // Inflates into this LinearLayout. The status text and flag views used below must exist in
        // layout_view_rider_status.
        View.inflate(context, R.layout.layout_view_rider_status, this)
    }
    /**
     * 1 is on duty, 2 is off duty and 3 is a short break. Any other code leaves the text and flag
     * unchanged.
     */
    fun setWorkStatus(workStatusCode:Int){
        if(workStatusCode == RiderManager.WORKING){//在岗
            this.findViewById<TextView>(ResourceIds.ViewIds.homeUserWorkStatusTextTv).setText("在岗")
            this.findViewById<View>(ResourceIds.ViewIds.homeUserWorkStatusFlagView).setBackgroundResource(R.drawable.shape_knight_work_status_zaigang_flag)
        }else if(workStatusCode == RiderManager.OFFLINE){//离岗
            this.findViewById<TextView>(ResourceIds.ViewIds.homeUserWorkStatusTextTv).setText("离岗")
            this.findViewById<View>(ResourceIds.ViewIds.homeUserWorkStatusFlagView).setBackgroundResource(R.drawable.shape_knight_work_status_ligang_flag)
        }else if(workStatusCode == RiderManager.LITTLEREST){//小休
            this.findViewById<TextView>(ResourceIds.ViewIds.homeUserWorkStatusTextTv).setText("小休")
            this.findViewById<View>(ResourceIds.ViewIds.homeUserWorkStatusFlagView).setBackgroundResource(R.drawable.shape_knight_work_status_xiaoxiu_flag)
        }
    }
}
