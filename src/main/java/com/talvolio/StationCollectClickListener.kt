/*
 * For a logged-in user, toggles a station's favourite: storeFlag 0 calls insertMemberStore, any
 * other value calls deleteMemberStore, both with the row's collection view. Users not logged in
 * are sent to login.
 */
package com.talvolio

import android.view.View

import com.talvolio.entity.SubstEntity
import com.talvolio.utils.MyUtils

class StationCollectClickListener(private var activity:MainActivity, private var local:SubstEntity,
                                  private var holder:MainActivity.MyViewHolder) :View.OnClickListener {
    override fun onClick(v: View?) {
        if(MyUtils.obtainLoginState(activity)){
            if(local.storeFlag==0){
                activity.insertMemberStore(local, holder.collection!!)
            }else{
                activity.deleteMemberStore(local, holder.collection!!)
            }
        }else{
            activity.openActivity(LoginActivity::class.java)
        }
    }

}
