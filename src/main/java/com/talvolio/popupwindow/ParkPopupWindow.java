package com.talvolio.popupwindow;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.talvolio.R;
import com.talvolio.utils.MyUtils;

/**
 * Shown before a charge payment when a parking bill is unpaid. It shows the parking order, the
 * unpaid parking fee and the amount about to be paid; payFlag is true only after "确认支付".
 * Java, because callers read both getPayFlag() and the property payFlag.
 */
public class ParkPopupWindow extends PopupWindow implements View.OnClickListener {
    private boolean payFlag = false;

    /**
     * @param amount      本次支付金额（分）
     * @param orderSerial 停车订单号
     * @param parkMoney   欠缴停车费（元）
     */
    @SuppressLint("InflateParams")
    public ParkPopupWindow(Activity mContext, int amount, String orderSerial, String parkMoney) {
        super(mContext);
        View view = ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.popup_park, null);
        setContentView(view);
        setWidth(mContext.getWindowManager().getDefaultDisplay().getWidth());
        setHeight(mContext.getWindowManager().getDefaultDisplay().getHeight());
        setFocusable(true);
        setBackgroundDrawable(new ColorDrawable(0x00000000));

        ((TextView) view.findViewById(R.id.popup_park_order_tv)).setText(orderSerial);
        ((TextView) view.findViewById(R.id.popup_park_money_tv)).setText(parkMoney + "元");
        ((TextView) view.findViewById(R.id.popup_park_amount_tv)).setText(MyUtils.getDF2DotString(amount / 100.0) + "元");
        view.findViewById(R.id.popup_park_cancel_tv).setOnClickListener(this);
        view.findViewById(R.id.popup_park_confirm_tv).setOnClickListener(this);
    }

    public boolean getPayFlag() {
        return payFlag;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.popup_park_confirm_tv) {
            payFlag = true;
            dismiss();
        } else if (id == R.id.popup_park_cancel_tv) {
            payFlag = false;
            dismiss();
        }
    }
}
