/*
 * Keeps five recharge strings, money included, in private properties copied from the constructor;
 * the class itself defines no accessors.
 */
package com.talvolio.entity

class RechargeEntity constructor(company: String,serialNum: String,chargedata: String,money: String,chargeway: String){
    private var company: String = company
    private var serialNum: String = serialNum
    private var chargedata: String = chargedata
    private var money: String = money
    private var chargeway: String = chargeway
}
