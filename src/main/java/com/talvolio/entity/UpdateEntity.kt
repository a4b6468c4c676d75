/*
 * Holds update details, and its companion keeps one shared instance: getInstance makes an empty
 * one when none is stored, setUpdateEntity replaces it, and getUpdateEntity may return null.
 */
package com.talvolio.entity

class UpdateEntity{
    var id: Int = 0
    var vername: String = ""
    var vercode: String = ""
    var appType: Int = 0
    var verinfo: String = ""
    var appUrl: String = ""
    var forceFlag: Int = 0
    var forceVercode: String = ""
    var createDate: String = ""
    var updateDate: String = ""
    var appFullUrl: String = ""

    companion object {
        /**
         * The JvmName renames keep the property's generated accessors from clashing with the
         * explicit getUpdateEntity and setUpdateEntity on the JVM.
         */
        @get:JvmName("updateEntityValue") @set:JvmName("updateEntityValue") var updateEntity: UpdateEntity? = null
        fun getInstance(): UpdateEntity {
            if (updateEntity == null) {
                updateEntity = UpdateEntity()
            }
            return updateEntity!!
        }

        fun getUpdateEntity(): UpdateEntity? {
            return updateEntity
        }

        fun setUpdateEntity(mUpdateEntity: UpdateEntity) {
            updateEntity = mUpdateEntity
        }
    }
}
