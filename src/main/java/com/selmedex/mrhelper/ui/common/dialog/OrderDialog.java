/*
 * Shows one order's details from a JSON object passed at construction, in a dialog that does not
 * close on an outside touch, and offers two buttons that each report a boolean to the caller and
 * then close it. The constructor only stores the context, data and listener. onCreate inflates the
 * layout, binds the views and then fills them from the JSON, so the data must be given before the
 * dialog is shown.
 */
package com.selmedex.mrhelper.ui.common.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.selmedex.mrhelper.R;
import com.selmedex.mrhelper.common.network.UrlConstants;
import com.selmedex.mrhelper.common.utils.ImageLoadUtil;

import org.json.JSONObject;

/**
 * 显示订单的dialog
 */
public class OrderDialog extends Dialog implements View.OnClickListener {

    private ImageView mAvatar;
    private TextView mName;
    private TextView mType;
    private TextView mCourseName;
    private TextView mDate;
    private TextView mOrderNO;
    private TextView mTimes;

    private Button mCommit;
    private Button mClose;

    private Context mContext;
    private OnCommitListener onCommitListener;
    /**
     * Each field of the order data is read with optString, which yields an empty string for a
     * missing key, so absent fields show as blank text instead of throwing.
     */
    private JSONObject obj;

    public OrderDialog(Context context, JSONObject obj, OnCommitListener listener) {
        super(context, R.style.CommonDialog);
        mContext = context;
        this.obj = obj;
        this.onCommitListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_order);
        setCanceledOnTouchOutside(false);

        mAvatar = (ImageView) findViewById(R.id.avatar);
        mName = (TextView) findViewById(R.id.name);
        mType = (TextView) findViewById(R.id.type);
        mCourseName = (TextView) findViewById(R.id.courseName);
        mDate = (TextView) findViewById(R.id.date);
        mOrderNO = (TextView) findViewById(R.id.orderNo);
        mTimes = (TextView) findViewById(R.id.times);

        mCommit = (Button) findViewById(R.id.commit);
        mCommit.setOnClickListener(this);
        mClose = (Button) findViewById(R.id.btn_close);
        mClose.setOnClickListener(this);

        initData();
    }

    private void initData() {
        ImageLoadUtil.displayCircleImage(UrlConstants.getImageThumbUrl(obj.optString("avatar")), mAvatar);
        mName.setText(obj.optString("name"));
        // The gender icon is drawn to the right of the name. Only the exact value "M" picks the
        // male icon; any other value, including a missing one, picks the other icon.
        mName.setCompoundDrawablesWithIntrinsicBounds(null, null, mContext.getResources().getDrawable
                (obj.optString("sexy").equals("M") ? R.drawable.ic_male : R.drawable.ic_famale), null);
        mName.setCompoundDrawablePadding(4);
        // The trailing " - " separates the type from the course name shown in the next view.
        mType.setText(obj.optString("type") + " - ");
        mCourseName.setText(obj.optString("courseName"));
        mDate.setText("购买时间： " + obj.optString("date"));
        mOrderNO.setText("订单号： " + obj.optString("orderNO"));
        mTimes.setText("剩余课时： " + obj.optString("remain"));
    }

    @Override
    public void onClick(View v) {
        // Commit reports true and the close button reports false. In both cases the dialog is
        // dismissed after the listener returns.
        switch (v.getId()) {
            case R.id.commit:
                onCommitListener.commit(true);
                break;
            case R.id.btn_close:
                onCommitListener.commit(false);
                break;
        }
        dismiss();
    }

    public interface OnCommitListener {
        public void commit(boolean type);
    }

}
