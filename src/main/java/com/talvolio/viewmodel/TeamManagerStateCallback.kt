/*
 * Handles the team-manager query for HomeViewModel. It reads the data field as an integer, ignores
 * errorCode, persists the result through MyUtils and posts it to teamManagerFlag.
 */
package com.talvolio.viewmodel

import android.content.Context
import com.alibaba.fastjson.JSONObject
import com.talvolio.entity.HttpResponseEntity
import com.talvolio.utils.MyUtils
import ke.http.MyHttpCallBack

internal class TeamManagerStateCallback(private val tag: Context, private val viewModel: HomeViewModel) : MyHttpCallBack() {

    override fun onSuccess(response: String?) {
        try {
            val httpResponse = JSONObject.parseObject(response, HttpResponseEntity::class.java)
            // Data "1" gives true, while "0" or "2" give false. Null or non-numeric data makes
            // parseInt throw and ends in the catch.
            if (java.lang.Integer.parseInt(httpResponse.data) == 1) {
                MyUtils.updateTeamManagerState(tag, true)
                viewModel.teamManagerFlag.value = true
            } else {
                MyUtils.updateTeamManagerState(tag, false)
                viewModel.teamManagerFlag.value = false
            }
        } catch (e: Exception) {
            if (e.message != null) {
                viewModel.errorInfo = e.message!!
            }
            // Posts false but, unlike onFailure, leaves the persisted state unchanged.
            viewModel.teamManagerFlag.value = false
        }

    }

    override fun onFailure(response: String?) {
        MyUtils.updateTeamManagerState(tag, false)
        viewModel.teamManagerFlag.value = false
    }
}
