/*
 * Handles the team-state query for HomeViewModel. errorCode 0 yields true and anything else false,
 * the data field is ignored, and the result is persisted through MyUtils and posted to teamFlag.
 */
package com.talvolio.viewmodel

import android.content.Context
import com.alibaba.fastjson.JSONObject
import com.talvolio.entity.HttpResponseEntity
import com.talvolio.utils.MyUtils
import ke.http.MyHttpCallBack

internal class TeamStateCallback(private val tag: Context, private val viewModel: HomeViewModel) : MyHttpCallBack() {

    override fun onSuccess(response: String?) {
        try {
            val httpResponse = JSONObject.parseObject(response, HttpResponseEntity::class.java)
            if (httpResponse.errorCode == 0) {
                MyUtils.updateTeamState(tag, true)
                viewModel.teamFlag.value = true
            } else {
                MyUtils.updateTeamState(tag, false)
                viewModel.teamFlag.value = false
            }
        } catch (e: Exception) {
            if (e.message != null) {
                viewModel.errorInfo = e.message!!
            }
            // A parse exception posts false and records its message but, unlike onFailure, leaves
            // the persisted team state unchanged.
            viewModel.teamFlag.value = false
        }

    }

    override fun onFailure(response: String?) {
        MyUtils.updateTeamState(tag, false)
        viewModel.teamFlag.value = false
    }
}
