/*
 * Shows a popup holding a text field prefilled with a card name, with the cursor placed at the
 * end. Cancel only dismisses and leaves mCardName at its original value. Confirm copies the
 * field's text into mCardName and then dismisses, so mCardName differs from the constructor
 * argument only after confirm.
 */
package com.talvolio.popupwindow

import android.app.Activity
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.PopupWindow
import android.widget.TextView
import com.talvolio.R

class BindCardPopupWindow(mContext: Activity, cardName: String) : PopupWindow(mContext),View.OnClickListener {
     var input:EditText? = null
    var mCardName  = ""

    init {
        val inflater = mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)as LayoutInflater
        val view = inflater.inflate(R.layout.popup_bind_card,null)
        // Sizes the popup to the activity display's pixel height and width at construction time,
        // instead of using MATCH_PARENT as the sibling popups do.
        val popupHeight = mContext.windowManager.defaultDisplay.height
        val popupWidth = mContext.windowManager.defaultDisplay.width
        contentView = view

        width = popupWidth
        height = popupHeight
        isFocusable = true
        setBackgroundDrawable(ColorDrawable(0))
        input = contentView.findViewById<EditText>(R.id.popup_bind_card_et)
        contentView.findViewById<TextView>(R.id.popup_bind_card_cancel_btn).setOnClickListener(this)
        contentView.findViewById<TextView>(R.id.popup_bind_card_comfire_brn).setOnClickListener(this)
        mCardName = cardName
        input!!.setText(mCardName)
        input!!.setSelection(mCardName.length)//将光标移至文字末尾
    }


    override fun onClick(v: View?) {
        when(v!!.id){
            R.id.popup_bind_card_cancel_btn->{
                dismiss()
            }
            R.id.popup_bind_card_comfire_brn->{
                // The text is taken as typed, with no check, so an empty name is accepted.
                mCardName = input!!.text.toString()
                dismiss()
            }

        }
    }
}
