/*
 * Serializable list of invoice items with start and end dates; the list starts as null.
 */
package com.talvolio.entity

import java.io.Serializable

class InvoicingListEntity: Serializable{
    var list: MutableList<InvoicingItemEntity>? = null
    var sYmd = ""//开始时间
    var eYmd = ""//结束时间
}
